package com.valsalia.sql;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * The transaction branch work behind an XaResourceAdapter; the adapter checks the xid and the
 * flags and passes each XA call on here.
 */
public interface XaBackend {

    public void start(Xid xid, int flags) throws XAException;

    public void end(Xid xid, int flags) throws XAException;

    /**
     * Returns the XA vote, XA_OK or XA_RDONLY.
     */
    public int prepare(Xid xid) throws XAException;

    /**
     * With onePhase true, the branch commits without an earlier prepare.
     */
    public void commit(Xid xid, boolean onePhase) throws XAException;

    public void rollback(Xid xid) throws XAException;

    public void forget(Xid xid) throws XAException;

    /**
     * Returns the branches that are prepared but not yet committed or rolled back.
     */
    public Xid[] recover() throws XAException;
}
