/*
 * Gives each cancel handle a process-wide short id, and lets release() ask its ServerLink to
 * remove it.
 */
package com.valsalia.sql.server;

import com.valsalia.global.CalendarFactory;

/**
 * A numbered handle owned by a ServerLink, which removes it on release.
 */
class CancelHandle {
    private final static transient Object idLock=new Object();
    private static transient short next_cancel_id=(short)((int)CalendarFactory.currentTime()&0x7FFF);
    private short id;
    private static short allocateId(){
        synchronized (idLock){
            // Ids run 1..32767: at Short.MAX_VALUE the counter wraps to 0 before the increment, so
            // it never turns negative.
            if (next_cancel_id==Short.MAX_VALUE) next_cancel_id=0;
            return ++next_cancel_id;
        }
    }
    public short getId(){
        return id;
    }
    private ServerLink link;
    protected CancelHandle(ServerLink link){
        id=allocateId();
        this.link=link;
    }
    public void release(){
        link.removeResponse(this);
    }
}
