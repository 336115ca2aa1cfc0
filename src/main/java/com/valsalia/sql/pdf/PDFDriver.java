/*
 * Loading the class registers a new PDFDriver with HxttDriver; the class also offers a static
 * cleanup call, a name string and a main that prints a banner.
 */
package com.valsalia.sql.pdf;

import com.valsalia.sql.HxttDriver;

/**
 * 代表一种Java JDBC驱动程序。
 *
 * <p>加载该类时会创建一个实例并交给HxttDriver注册。</p>
 */
public class PDFDriver extends HxttDriver {

    private static final String VERSION = "2.0.275";
    
    static {
        HxttDriver.a(new PDFDriver());
    }
    
    public PDFDriver() {
        super(17);
    }

    
    /**
     * Calls d.dt and j.cA, then asks the JVM to run pending finalizers and collect garbage, both
     * of which are only requests.
     */
    public static final void releaseAll(){
        d.dt();
        j.cA();
        System.runFinalization();
        System.gc();
    }
    
    public String toString() {
    	
	return "HXTT PDF " + VERSION;
    }
    
    private static final String evaluationBanner(){
    	return "HXTT PDF JDBC4.0 Driver (Version 2.0.275) For Evaluation Purpose. Compiled: July 13, 2026\r\nCopyright: Jane Doe";
    }

    public static void main(String[] args){
        System.out.println(evaluationBanner());
    }
}
