/*
 * Driver subclass that passes 15 to its parent and prints a version banner when run directly.
 */
package com.valsalia.sql.cobol;

import com.valsalia.sql.HxttDriver;

public class CobolDriver extends HxttDriver {

	private static final String VERSION = "5.0.252";

	static {
		// Runs once at class load, so loading this class by name hands a fresh instance to
		// HxttDriver.a.
		HxttDriver.a(new CobolDriver());
	}

	public CobolDriver() {
		super(15);
	}

	public static final void releaseAll() {
		q.dJ();
	}

	public String toString() {
		return "HXTT Cobol " + VERSION;
	}

	private static final String banner() {
		return "HXTT Cobol JDBC3.0 Driver (Version " + VERSION + ") For Evaluation Purpose. Compiled: April 21, 2024\r\n" +
				"Copyright: Alex Example";
	}

	public static void main(String[] args) {
		System.out.println(banner());
	}

}
