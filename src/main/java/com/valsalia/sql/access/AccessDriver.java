/*
 * Declares a driver subclass that registers one instance with the parent driver's registry when
 * the class loads. It also offers a static call that clears the shared table cache and connection
 * pool.
 */
package com.valsalia.sql.access;

import com.valsalia.sql.HxttDriver;

/**
 * AccessDriver - JDBC driver for Access Database.
 */
public class AccessDriver
    extends HxttDriver {

  static {
    // Runs once, when the class is first loaded, so loading the class is enough to register the
    // driver.
    HxttDriver.register(new AccessDriver());
  }

  public AccessDriver() {
    super(9);
  }

  public static final void releaseAll() {
    AccessTable.flushCache();
    AccessConnection.resetPool();
    // Finalization and collection run only after the cache and pool are reset, so the objects
    // those steps let go of can be reclaimed.
    System.runFinalization();
    System.gc();
  }

  private static final String getVersion(){
	  return "Acme Access JDBC4.0 Driver (Version 5.1.023) For Evaluation Purpose. Compiled: December 14, 2011";
  }

  public static void main(String[] args){
	  System.out.println(AccessDriver.getVersion());
  }
}
