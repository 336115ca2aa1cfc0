package com.valsalia.sql.excel;

import com.valsalia.sql.HxttDriver;

/**
 * Excel JDBC driver; registers itself with HxttDriver when the class is loaded.
 */
public class ExcelDriver extends com.valsalia.sql.HxttDriver {
	static {
		// Register itself here
		HxttDriver.a(new ExcelDriver());
	}

	public ExcelDriver() {
		super(11);
	}

	// Releases cached resources, then runs finalization and garbage collection.
	public static final void releaseAll() {
		cd.ds();
		aa.cM();
		Runtime runtime = Runtime.getRuntime();
		// Finalization runs before the collection so that pending finalizers can release native
		// resources. Both calls are only requests to the JVM.
		runtime.runFinalization();
		runtime.gc();
	}


	private final static String getBanner() {
		return
			"HXTT Excel JDBC3.0 Driver (Version 6.1.256) For Evaluation Purpose. Compiled: April 21, 2024\r\n"
				+ "Copyright: Mira Castell";
	}

	/**
	 * Running the class directly only prints the banner.
	 */
	public static void main(String argv[]) {
		System.out.println(ExcelDriver.getBanner());
	}
}
