/*
 * Guards a stream's operations with a per-file Semaphore and keeps the file name and a mode value.
 * beginOperation acquires the semaphore and endOperation releases it, so calls come in begin and
 * end pairs; a null lock marks the file as closed. checkLock maps a requested mode through the
 * same table as ArchiveFile.setMode and passes the result to setMode.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

public abstract class LockedFile extends BaseStream
{
    protected Object syncLock = new Object();
    /**
     * Created in the constructor as Semaphore(1, maxConn); when null, beginOperation reports the
     * file as closed.
     */
    protected Semaphore lock = null;

    protected String fileName = null;
    protected int mode=6;

    @Override
    public String toString(){return fileName;}
    
    protected LockedFile(String fileName, int mode, int maxConn)
    {
        this.fileName=fileName;
        this.mode=mode;
        lock = new Semaphore(1, maxConn);
    }

    @Override
    protected void beginOperation() throws SQLException
    {
        if(lock==null)
          throw(SQLState.SQLException("Failed to access file "+fileName+" for it has been closed.",393216));

        // An interrupt during the first wait is absorbed and the acquire retried once; a second
        // interrupt is reported as an SQLException.
        try{
          lock.acquire();
        }catch(InterruptedException ex){
         try{
           lock.acquire();       
         }catch(InterruptedException ex2){
           throw(SQLState.SQLException(ex2.getMessage(), 721152));
         } 
        }       
    }

    @Override
    protected void endOperation()
    {
        // After close clears lock, endOperation does nothing while beginOperation throws.
        if(lock!=null)
          lock.release();
    }
    
    @Override
    public boolean checkLock(int targetMode) throws SQLException
    {
        // Returns false when the table refuses the change or needs none. Otherwise the mapped mode
        // goes to setMode and true is returned; for example, a file in mode 6 asking for 0 is set
        // to 3.
        int newMode = targetMode;
        if(mode==newMode)
            return false;

        switch(mode)
        {
            case 0:
            case 2:
            {
                switch(newMode)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    {
                        return false;
                    }
                    case 5:
                    case 6:
                    {
                        newMode=3;
                        break;
                    }
                }
                break;
            }
            case 1:
            case 3:
            {
                return false;
            }
            default:
            {
                switch(newMode)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    {
                        newMode=3;
                        break;
                    }
                    case 5:
                    case 6:
                    {
                        return false;
                    }
                }
            }
        }

        if(mode==newMode)
            return false;
        setMode(newMode);
        return true;
    }
    
}
