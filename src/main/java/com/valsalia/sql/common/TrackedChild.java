package com.valsalia.sql.common;

/**
 * An object a session holds open and keeps among its children, found again by its id.
 */
public interface TrackedChild {

  /**
   * The id under which the owning session files this child and finds it again.
   */
  public int getChildId();

  public boolean isReleased();
}
