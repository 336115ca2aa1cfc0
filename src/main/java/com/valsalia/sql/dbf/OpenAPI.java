package com.valsalia.sql.dbf;

import com.valsalia.concurrent.a0;
import com.valsalia.concurrent.a1;
import com.valsalia.global.SQLState;

import java.io.File;
import java.sql.SQLException;

public class OpenAPI extends com.valsalia.sql.OpenAPI {
    /**
     * The private constructor prevents instances, so the class is used only through its static
     * methods.
     */
    private OpenAPI() {
        super();
    }

    /**
     * Registers index information for a dbf file.
     *
     * @param filepath : database filepath
     * @param filename : dbf filename
     * @param indexInfo : index informaion
     * @throws SQLException if the dbf file doesn't exist or isn't a file
     */
    static public void addIndexInfoToCGP(String filepath,String filename,String indexInfo) throws SQLException {
        a1 temp=new a0(new File(filepath)).a(filename,"DBF");
        // A missing file or a non-file path is rejected before any index information is recorded.
        if (temp.a() == false) {
            throw SQLState.SQLException(temp+" doesn't exist or isn't a file.", 212992);
       }
       DBFIndex.a(temp,new String[]{filepath,filename, indexInfo});
    }
}
