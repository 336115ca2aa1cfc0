/*
 * Registers an instance with the parent driver class when the class loads, offers a release
 * routine, and prints a banner when run as a program.
 */
package com.valsalia.sql.xml;

import com.valsalia.sql.HxttDriver;

public class XMLDriver extends HxttDriver {

	private static final String VERSION = "4.0.253";
	static{
		HxttDriver.a(new XMLDriver());
	}
	public XMLDriver() {
		super(13);
	}
	
	public static final  void releaseAll(){
		b.dw();
		e.cS();
	
		// Finalization and collection are only requested here, and the JVM may defer both.
		System.runFinalization();
		System.gc();	
	}
	
	public String toString() {
		return "HXTT XML 4.0.253";
	}

	private static final String banner() {
		return "HXTT XML JDBC3.0 Driver (Version 4.0.253) For Evaluation Purpose. Compiled: April 21, 2024"+
		"\r\nCopyright: Jane Sample";
	}

	public static void main(String[] args) {
		System.out.println(banner());
	}
}
