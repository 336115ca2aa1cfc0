/*
 * Adapts a backend to the XAResource interface. Each transaction call is synchronized on the
 * adapter, rejects a null Xid with XAER_INVAL, and otherwise passes its arguments to the backend
 * unchanged. Two adapters count as the same resource manager when their backends are equal. The
 * timeout is only stored and reported back, and setTransactionTimeout returns false, which under
 * the XA interface tells the caller the value was not set.
 */
package com.valsalia.sql;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XaResourceAdapter implements XAResource {
  private XaBackend backend;
  private int timeout;
  private boolean active = true;

  public XaResourceAdapter(XaBackend backend) {
    this.backend = backend;
  }

  @Override
  public int getTransactionTimeout() throws XAException {
    return timeout;
  }

  @Override
  public boolean setTransactionTimeout(int timeout) throws XAException {
    this.timeout = timeout;
    return false;
  }

  @Override
  public synchronized boolean isSameRM(XAResource resource) throws XAException {
    if (resource instanceof XaResourceAdapter) {
      return backend.equals( ( (XaResourceAdapter) resource).backend);
    }
    return false;
  }

  @Override
  public synchronized Xid[] recover(int flags) throws XAException {
    // Only the start-scan, end-scan, both combined and no-flags values are accepted. Any other
    // flag is rejected with XAER_INVAL.
    if (flags == XAResource.TMSTARTRSCAN || flags == XAResource.TMENDRSCAN ||
        flags == (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN) ||
        flags == XAResource.TMNOFLAGS) {
      return backend.recover();
    }
    else {
      throw new XAException(XAException.XAER_INVAL);
    }
  }

  @Override
  public synchronized int prepare(Xid xid) throws XAException {
    if (xid == null) {
      throw new XAException(XAException.XAER_INVAL);
    }
    return backend.prepare(xid);
  }

  @Override
  public synchronized void forget(Xid xid) throws XAException {
    if (xid == null) {
      throw new XAException(XAException.XAER_INVAL);
    }
    backend.forget(xid);
  }

  @Override
  public synchronized void rollback(Xid xid) throws XAException {
    if (xid == null) {
      throw new XAException(XAException.XAER_INVAL);
    }
    backend.rollback(xid);
  }

  /**
   * Unlike recover, the flags are passed on to the backend without any check here.
   */
  @Override
  public synchronized void end(Xid xid, int flags) throws XAException {
    if (xid == null) {
      throw new XAException(XAException.XAER_INVAL);
    }
    backend.end(xid, flags);
  }

  @Override
  public synchronized void start(Xid xid, int flags) throws XAException {
    if (xid == null) {
      throw new XAException(XAException.XAER_INVAL);
    }
    backend.start(xid, flags);
  }

  /**
   * onePhase is forwarded as is; choosing one-phase or two-phase completion is left to the
   * backend.
   */
  @Override
  public synchronized void commit(Xid xid, boolean onePhase) throws XAException {
    if (xid == null) {
      throw new XAException(XAException.XAER_INVAL);
    }
    backend.commit(xid, onePhase);
  }
}
