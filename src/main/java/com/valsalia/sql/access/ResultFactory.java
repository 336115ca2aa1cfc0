package com.valsalia.sql.access;

import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.FileFactory;
import com.valsalia.concurrent.FileOptions;

import java.sql.SQLException;

class ResultFactory
    implements FileFactory {
  /**
   * open
   *
   * @param path String
   * @param fileType int
   * @param context Object
   * @param options int
   * @param fileOptions FileOptions
   * @param attachment Object
   * @return Object
   */
  @Override
  public Object open(String path, int fileType, Object context, int options,
                     FileOptions fileOptions,
                     Object attachment) throws SQLException {
    // The context must be a DbFile or the cast throws ClassCastException; the attachment is not
    // used.
    return new AccessConnection(path, (DbFile) context, options, fileType,
                                fileOptions);
  }
}
