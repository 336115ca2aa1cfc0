/*
 * Registers a code-19 driver in the base class when the class loads, offers releaseAll to call
 * c.c9 and w.cx and then request finalization and garbage collection, and prints a version banner
 * from main.
 */
package com.valsalia.sql.word;

import com.valsalia.sql.HxttDriver;

public class WordDriver extends HxttDriver{
	static{
		HxttDriver.a(new WordDriver());
	}
	public WordDriver(){
		super(19);
	}
	
	public static final void releaseAll()
	{ 
		c.c9();
		w.cx(); 
		System.runFinalization();
		System.gc();
	}
	
    private static final String versionString()
    {
        return "HXTT Word JDBC4.2 Driver (Version 1.0.009) For Evaluation Purpose. Compiled: March 20, 2019";
    }

    
    public static void main(String args[])
    {
        System.out.println(versionString());
    }
}
