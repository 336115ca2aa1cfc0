/*
 * Parses DTD input into a grammar through pooled or freshly made XmlParser instances, and offers
 * static helpers over ElementInfo trees whose content field holds either nothing, a single child
 * ElementInfo, or an ObjectArrayList of children. findCandidates flattens an element's attributes
 * and children into an indexed list of ElementPath entries inside a MatchResult. The value helpers
 * (valuesFor, valueAt, store, putValue, takeValue and the put/remove variants) then read or write
 * tree values by position in that list, so a MatchResult is meant to be applied to elements of the
 * same shape it was built from. Writers turn a lone child into a two-entry list when a second
 * child is added, and every reader handles both shapes. Further helpers map encoding labels to
 * charset names, check relative system identifiers, build a one-element XML document and look up
 * children and attributes by name.
 */
package com.valsalia.dtd;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.LinkedObjectList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectHashTable;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.global.TextBuffer;
import java.sql.SQLException;

//创建节点树的核心类
public class NodeTree {
	 /**
	  * Static table from encoding labels to the charset names handed on by resolveCharsetAlias; it
	  * is filled once by the static block below and only read afterwards.
	  */
	 private static ObjectHashTable aliasMap = new ObjectHashTable(640, true);

	  static {
	    // Several labels share one target name; a later put with a key that is already present
	    // would replace the earlier mapping.
	    aliasMap.put("EBCDIC-CP-US", "Cp037");
	    aliasMap.put("EBCDIC-CP-CA", "Cp037");
	    aliasMap.put("EBCDIC-CP-NL", "Cp037");
	    aliasMap.put("EBCDIC-CP-WT", "Cp037");
	    aliasMap.put("EBCDIC-CP-DK", "Cp277");
	    aliasMap.put("EBCDIC-CP-NO", "Cp277");
	    aliasMap.put("EBCDIC-CP-FI", "Cp278");
	    aliasMap.put("EBCDIC-CP-SE", "Cp278");
	    aliasMap.put("EBCDIC-CP-IT", "Cp280");
	    aliasMap.put("EBCDIC-CP-ES", "Cp284");
	    aliasMap.put("EBCDIC-CP-GB", "Cp285");
	    aliasMap.put("EBCDIC-CP-FR", "Cp297");
	    aliasMap.put("EBCDIC-CP-AR1", "Cp420");
	    aliasMap.put("EBCDIC-CP-GR", "Cp423");
	    aliasMap.put("EBCDIC-CP-HE", "Cp424");
	    aliasMap.put("EBCDIC-CP-BE", "Cp500");
	    aliasMap.put("EBCDIC-CP-CH", "Cp500");
	    aliasMap.put("EBCDIC-CP-ROECE", "Cp870");
	    aliasMap.put("EBCDIC-CP-YU", "Cp870");
	    aliasMap.put("EBCDIC-CP-IS", "Cp871");
	    aliasMap.put("EBCDIC-CP-TR", "Cp905");
	    aliasMap.put("EBCDIC-CP-AR2", "Cp918");

	    aliasMap.put("UTF-16", "Unicode");
	    aliasMap.put("ISO-10646-UCS-2", "Unicode");

	    aliasMap.put("ANSI_X3.4-1986", "ASCII");
	    // Some labels map to themselves, so a lookup gives the same string whether or not the
	    // entry exists.
	    aliasMap.put("ASCII", "ASCII");
	    aliasMap.put("CP367", "ASCII");
	    aliasMap.put("CSASCII", "ASCII");
	    aliasMap.put("IBM-367", "ASCII");
	    aliasMap.put("IBM367", "ASCII");
	    aliasMap.put("ISO-IR-6", "ASCII");
	    aliasMap.put("ISO646-US","ASCII");
	    aliasMap.put("ISO_646.IRV:1991","ASCII");
	    aliasMap.put("US", "ASCII");
	    aliasMap.put("US-ASCII", "ASCII");
	    aliasMap.put("BIG5","BIG5");
	    aliasMap.put("CSBIG5","BIG5");
	    aliasMap.put("CP037","Cp037");
	    aliasMap.put("CSIBM037","Cp037");
	    aliasMap.put("IBM-37","Cp037");
	    aliasMap.put("IBM037","Cp037");
	    aliasMap.put("CP1026","Cp1026");
	    aliasMap.put("CSIBM1026","Cp1026");
	    aliasMap.put("IBM-1026","Cp1026");
	    aliasMap.put("IBM1026","Cp1026");
	    aliasMap.put("CP1047","Cp1047");
	    aliasMap.put("IBM-1047","Cp1047");
	    aliasMap.put("IBM1047","Cp1047");
	    aliasMap.put("CCSID01140", "Cp1140");
	    aliasMap.put("CP01140", "Cp1140");
	    aliasMap.put("IBM-1140", "Cp1140");
	    aliasMap.put("IBM01140", "Cp1140");
	    aliasMap.put("CCSID01141","Cp1141");
	    aliasMap.put("CP01141","Cp1141");
	    aliasMap.put("IBM-1141","Cp1141");
	    aliasMap.put("IBM01141","Cp1141");
	    aliasMap.put("CCSID01142", "Cp1142");
	    aliasMap.put("CP01142", "Cp1142");
	    aliasMap.put("IBM-1142", "Cp1142");
	    aliasMap.put("IBM01142", "Cp1142");
	    aliasMap.put("CCSID01143", "Cp1143");
	    aliasMap.put("CP01143", "Cp1143");
	    aliasMap.put("IBM-1143", "Cp1143");
	    aliasMap.put("IBM01143", "Cp1143");
	    aliasMap.put("CCSID01144", "Cp1144");
	    aliasMap.put("CP01144", "Cp1144");
	    aliasMap.put("IBM-1144", "Cp1144");
	    aliasMap.put("IBM01144", "Cp1144");
	    aliasMap.put("CCSID01145", "Cp1145");
	    aliasMap.put("CP01145", "Cp1145");
	    aliasMap.put("IBM-1145", "Cp1145");
	    aliasMap.put("IBM01145", "Cp1145");
	    aliasMap.put("CCSID01146", "Cp1146");
	    aliasMap.put("CP01146", "Cp1146");
	    aliasMap.put("IBM-1146", "Cp1146");
	    aliasMap.put("IBM01146", "Cp1146");
	    aliasMap.put("CCSID01147","Cp1147");
	    aliasMap.put("CP01147", "Cp1147");
	    aliasMap.put("IBM-1147", "Cp1147");
	    aliasMap.put("IBM01147", "Cp1147");
	    aliasMap.put("CCSID01148","Cp1148");
	    aliasMap.put("CP01148", "Cp1148");
	    aliasMap.put("IBM-1148", "Cp1148");
	    aliasMap.put("IBM01148", "Cp1148");
	    aliasMap.put("CCSID01149", "Cp1149");
	    aliasMap.put("CP01149", "Cp1149");
	    aliasMap.put("IBM-1149", "Cp1149");
	    aliasMap.put("IBM01149", "Cp1149");
	    aliasMap.put("WINDOWS-1250","Cp1250");
	    aliasMap.put("WINDOWS-1251","Cp1251");
	    aliasMap.put("WINDOWS-1252","Cp1252");
	    aliasMap.put("WINDOWS-1253","Cp1253");
	    aliasMap.put("WINDOWS-1254","Cp1254");
	    aliasMap.put("WINDOWS-1255","Cp1255");
	    aliasMap.put("WINDOWS-1256","Cp1256");
	    aliasMap.put("WINDOWS-1257","Cp1257");
	    aliasMap.put("WINDOWS-1258","Cp1258");
	    aliasMap.put("CP273","Cp273");
	    aliasMap.put("CSIBM273","Cp273");
	    aliasMap.put("IBM-273","Cp273");
	    aliasMap.put("IBM273","Cp273");
	    aliasMap.put("CP277","Cp277");
	    aliasMap.put("CSIBM277","Cp277");
	    aliasMap.put("IBM-277","Cp277");
	    aliasMap.put("IBM277","Cp277");
	    aliasMap.put("CP278","Cp278");
	    aliasMap.put("CSIBM278","Cp278");
	    aliasMap.put("IBM-278","Cp278");
	    aliasMap.put("IBM278","Cp278");
	    aliasMap.put("CP280","Cp280");
	    aliasMap.put("CSIBM280","Cp280");
	    aliasMap.put("IBM-280","Cp280");
	    aliasMap.put("IBM280","Cp280");
	    aliasMap.put("CP284","Cp284");
	    aliasMap.put("CSIBM284","Cp284");
	    aliasMap.put("IBM-284","Cp284");
	    aliasMap.put("IBM284","Cp284");
	    aliasMap.put("CP285","Cp285");
	    aliasMap.put("CSIBM285","Cp285");
	    aliasMap.put("IBM-285","Cp285");
	    aliasMap.put("IBM285","Cp285");
	    aliasMap.put("CP290","Cp290");
	    aliasMap.put("CSIBM290","Cp290");
	    aliasMap.put("EBCDIC-JP-KANA","Cp290");
	    aliasMap.put("IBM-290","Cp290");
	    aliasMap.put("IBM290","Cp290");
	    aliasMap.put("CP297","Cp297");
	    aliasMap.put("CSIBM297","Cp297");
	    aliasMap.put("IBM-297","Cp297");
	    aliasMap.put("IBM297","Cp297");
	    aliasMap.put("CP420","Cp420");
	    aliasMap.put("CSIBM420","Cp420");
	    aliasMap.put("IBM-420","Cp420");
	    aliasMap.put("IBM420","Cp420");
	    aliasMap.put("CP424","Cp424");
	    aliasMap.put("CSIBM424","Cp424");
	    aliasMap.put("IBM-424","Cp424");
	    aliasMap.put("IBM424","Cp424");
	    aliasMap.put("437","Cp437");
	    aliasMap.put("CP437","Cp437");
	    aliasMap.put("CSPC8CODEPAGE437","Cp437");
	    aliasMap.put("IBM-437","Cp437");
	    aliasMap.put("IBM437","Cp437");
	    aliasMap.put("CP500","Cp500");
	    aliasMap.put("CSIBM500","Cp500");
	    aliasMap.put("IBM-500","Cp500");
	    aliasMap.put("IBM500","Cp500");
	    aliasMap.put("CP775","Cp775");
	    aliasMap.put("CSPC775BALTIC","Cp775");
	    aliasMap.put("IBM-775","Cp775");
	    aliasMap.put("IBM775","Cp775");
	    aliasMap.put("850","Cp850");
	    aliasMap.put("CP850","Cp850");
	    aliasMap.put("CSPC850MULTILINGUAL","Cp850");
	    aliasMap.put("IBM-850","Cp850");
	    aliasMap.put("IBM850","Cp850");
	    aliasMap.put("852","Cp852");
	    aliasMap.put("CP852","Cp852");
	    aliasMap.put("CSPCP852","Cp852");
	    aliasMap.put("IBM-852","Cp852");
	    aliasMap.put("IBM852","Cp852");
	    aliasMap.put("855","Cp855");
	    aliasMap.put("CP855","Cp855");
	    aliasMap.put("CSIBM855","Cp855");
	    aliasMap.put("IBM-855","Cp855");
	    aliasMap.put("IBM855","Cp855");
	    aliasMap.put("857","Cp857");
	    aliasMap.put("CP857","Cp857");
	    aliasMap.put("CSIBM857","Cp857");
	    aliasMap.put("IBM-857","Cp857");
	    aliasMap.put("IBM857","Cp857");
	    aliasMap.put("CCSID00858","Cp858");
	    aliasMap.put("CP00858","Cp858");
	    aliasMap.put("IBM-858","Cp858");
	    aliasMap.put("IBM00858","Cp858");
	    aliasMap.put("860","Cp860");
	    aliasMap.put("CP860","Cp860");
	    aliasMap.put("CSIBM860","Cp860");
	    aliasMap.put("IBM-860","Cp860");
	    aliasMap.put("IBM860","Cp860");
	    aliasMap.put("861","Cp861");
	    aliasMap.put("CP-IS","Cp861");
	    aliasMap.put("CP861","Cp861");
	    aliasMap.put("CSIBM861","Cp861");
	    aliasMap.put("IBM-861","Cp861");
	    aliasMap.put("IBM861","Cp861");
	    aliasMap.put("862","Cp862");
	    aliasMap.put("CP862","Cp862");
	    aliasMap.put("CSPC862LATINHEBREW","Cp862");
	    aliasMap.put("IBM-862","Cp862");
	    aliasMap.put("IBM862","Cp862");
	    aliasMap.put("863","Cp863");
	    aliasMap.put("CP863","Cp863");
	    aliasMap.put("CSIBM863","Cp863");
	    aliasMap.put("IBM-863","Cp863");
	    aliasMap.put("IBM863","Cp863");
	    aliasMap.put("CP864","Cp864");
	    aliasMap.put("CSIBM864","Cp864");
	    aliasMap.put("IBM-864","Cp864");
	    aliasMap.put("IBM864","Cp864");
	    aliasMap.put("865","Cp865");
	    aliasMap.put("CP865","Cp865");
	    aliasMap.put("CSIBM865","Cp865");
	    aliasMap.put("IBM-865","Cp865");
	    aliasMap.put("IBM865","Cp865");
	    aliasMap.put("866","Cp866");
	    aliasMap.put("CP866","Cp866");
	    aliasMap.put("CSIBM866","Cp866");
	    aliasMap.put("IBM-866","Cp866");
	    aliasMap.put("IBM866","Cp866");
	    aliasMap.put("CP-AR","Cp868");
	    aliasMap.put("CP868","Cp868");
	    aliasMap.put("CSIBM868","Cp868");
	    aliasMap.put("IBM-868","Cp868");
	    aliasMap.put("IBM868","Cp868");
	    aliasMap.put("CP-GR","Cp869");
	    aliasMap.put("CP869","Cp869");
	    aliasMap.put("CSIBM869","Cp869");
	    aliasMap.put("IBM-869","Cp869");
	    aliasMap.put("IBM869","Cp869");
	    aliasMap.put("CP870","Cp870");
	    aliasMap.put("CSIBM870","Cp870");
	    aliasMap.put("IBM-870","Cp870");
	    aliasMap.put("IBM870","Cp870");
	    aliasMap.put("CP871","Cp871");
	    aliasMap.put("CSIBM871","Cp871");
	    aliasMap.put("IBM-871","Cp871");
	    aliasMap.put("IBM871","Cp871");
	    aliasMap.put("CP918","Cp918");
	    aliasMap.put("CSIBM918","Cp918");
	    aliasMap.put("IBM-918","Cp918");
	    aliasMap.put("IBM918","Cp918");
	    aliasMap.put("CCSID00924","Cp924");
	    aliasMap.put("CP00924","Cp924");
	    aliasMap.put("EBCDIC-LATIN9--EURO","Cp924");
	    aliasMap.put("IBM-924","Cp924");
	    aliasMap.put("IBM00924","Cp924");
	    aliasMap.put("CSEUCPKDFMTJAPANESE","EUCJIS");
	    aliasMap.put("EUC-JP","EUCJIS");
	    aliasMap.put("EXTENDED_UNIX_CODE_PACKED_FORMAT_FOR_JAPANESE","EUCJIS");
	    aliasMap.put("GB18030","GB18030");
	    aliasMap.put("CSGB2312","GB2312");
	    aliasMap.put("GB2312","GB2312");
	    aliasMap.put("ISO-2022-CN","ISO2022CN");
	    aliasMap.put("CSISO2022KR","ISO2022KR");
	    aliasMap.put("ISO-2022-KR","ISO2022KR");
	    aliasMap.put("CP819","ISO8859_1");
	    aliasMap.put("CSISOLATIN1","ISO8859_1");
	    aliasMap.put("IBM-819","ISO8859_1");
	    aliasMap.put("IBM819","ISO8859_1");
	    aliasMap.put("ISO-8859-1","ISO8859_1");
	    aliasMap.put("ISO-IR-100","ISO8859_1");
	    aliasMap.put("ISO_8859-1","ISO8859_1");
	    aliasMap.put("L1","ISO8859_1");
	    aliasMap.put("LATIN1","ISO8859_1");
	    aliasMap.put("CSISOLATIN2","ISO8859_2");
	    aliasMap.put("ISO-8859-2","ISO8859_2");
	    aliasMap.put("ISO-IR-101","ISO8859_2");
	    aliasMap.put("ISO_8859-2","ISO8859_2");
	    aliasMap.put("L2","ISO8859_2");
	    aliasMap.put("LATIN2","ISO8859_2");
	    aliasMap.put("CSISOLATIN3","ISO8859_3");
	    aliasMap.put("ISO-8859-3","ISO8859_3");
	    aliasMap.put("ISO-IR-109","ISO8859_3");
	    aliasMap.put("ISO_8859-3","ISO8859_3");
	    aliasMap.put("L3","ISO8859_3");
	    aliasMap.put("LATIN3","ISO8859_3");
	    aliasMap.put("CSISOLATIN4","ISO8859_4");
	    aliasMap.put("ISO-8859-4","ISO8859_4");
	    aliasMap.put("ISO-IR-110","ISO8859_4");
	    aliasMap.put("ISO_8859-4","ISO8859_4");
	    aliasMap.put("L4","ISO8859_4");
	    aliasMap.put("LATIN4","ISO8859_4");
	    aliasMap.put("CSISOLATINCYRILLIC","ISO8859_5");
	    aliasMap.put("CYRILLIC","ISO8859_5");
	    aliasMap.put("ISO-8859-5","ISO8859_5");
	    aliasMap.put("ISO-IR-144","ISO8859_5");
	    aliasMap.put("ISO_8859-5","ISO8859_5");
	    aliasMap.put("ARABIC","ISO8859_6");
	    aliasMap.put("ASMO-708","ISO8859_6");
	    aliasMap.put("CSISOLATINARABIC","ISO8859_6");
	    aliasMap.put("ECMA-114","ISO8859_6");
	    aliasMap.put("ISO-8859-6","ISO8859_6");
	    aliasMap.put("ISO-IR-127","ISO8859_6");
	    aliasMap.put("ISO_8859-6","ISO8859_6");
	    aliasMap.put("CSISOLATINGREEK","ISO8859_7");
	    aliasMap.put("ECMA-118","ISO8859_7");
	    aliasMap.put("ELOT_928","ISO8859_7");
	    aliasMap.put("GREEK","ISO8859_7");
	    aliasMap.put("GREEK8","ISO8859_7");
	    aliasMap.put("ISO-8859-7","ISO8859_7");
	    aliasMap.put("ISO-IR-126","ISO8859_7");
	    aliasMap.put("ISO_8859-7","ISO8859_7");
	    aliasMap.put("CSISOLATINHEBREW","ISO8859_8");
	    aliasMap.put("HEBREW","ISO8859_8");
	    aliasMap.put("ISO-8859-8","ISO8859_8");
	    aliasMap.put("ISO-8859-8-I","ISO8859_8");
	    aliasMap.put("ISO-IR-138","ISO8859_8");
	    aliasMap.put("ISO_8859-8","ISO8859_8");
	    aliasMap.put("CSISOLATIN5","ISO8859_9");
	    aliasMap.put("ISO-8859-9","ISO8859_9");
	    aliasMap.put("ISO-IR-148","ISO8859_9");
	    aliasMap.put("ISO_8859-9","ISO8859_9");
	    aliasMap.put("L5","ISO8859_9");
	    aliasMap.put("LATIN5","ISO8859_9");
	    aliasMap.put("CSISO2022JP","JIS");
	    aliasMap.put("ISO-2022-JP","JIS");
	    aliasMap.put("CSISO13JISC6220JP","JIS0201");
	    aliasMap.put("X0201","JIS0201");
	    aliasMap.put("CSISO87JISX0208","JIS0208");
	    aliasMap.put("ISO-IR-87","JIS0208");
	    aliasMap.put("X0208","JIS0208");
	    aliasMap.put("X0208DBIJIS_X0208-1983","JIS0208");
	    aliasMap.put("CSISO159JISX02121990","JIS0212");
	    aliasMap.put("ISO-IR-159","JIS0212");
	    aliasMap.put("X0212","JIS0212");
	    aliasMap.put("CSKOI8R","KOI8_R");
	    aliasMap.put("KOI8-R","KOI8_R");
	    aliasMap.put("EUC-KR","KSC5601");
	    aliasMap.put("CSWINDOWS31J","MS932");
	    aliasMap.put("WINDOWS-31J","MS932");
	    aliasMap.put("CSSHIFTJIS","SJIS");
	    aliasMap.put("MS_KANJI","SJIS");
	    aliasMap.put("SHIFT_JIS","SJIS");
	    aliasMap.put("TIS-620","TIS620");
	    aliasMap.put("UTF-16BE","UTF-16BE");
	    aliasMap.put("UTF-16LE","UTF-16LE");
	    aliasMap.put("UTF-8","UTF8");
	  }
   
    /**
     * Returns the mapped name when the exact label is a key of aliasMap, otherwise the input
     * unchanged; null gives null. Example: "UTF-8" gives "UTF8", while a label with no entry comes
     * back as passed.
     */
    public static String resolveCharsetAlias(String name){
        if(name == null) return null;
        String mapped = (String)aliasMap.get(name);
        if(mapped != null) return mapped;
        return name;
    }
	/**
	 * Eight four-byte prefixes, parallel by index with utf32Encodings: entry i of this table pairs
	 * with encoding name i there.
	 */
	protected static final byte[][] utf32Signatures = {
		// See section F.1 Autodetection of UCS-4, subsection 1 of the XML spec. 
		  {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x3C}, // UCS-4, big-endian (1234)
		  {(byte)0x3C, (byte)0x00, (byte)0x00, (byte)0x00}, // UCS-4, little-endian (4321)
		  {(byte)0x00, (byte)0x00, (byte)0x3C, (byte)0x00}, // UCS-4, unusual 2143
		  {(byte)0x00, (byte)0x3C, (byte)0x00, (byte)0x00}, // UCS-4, unusual 3412
		// See section F.1 Autodetection of UCS-4, subsection 3 of the XML spec.
		  {(byte)0x00, (byte)0x3C, (byte)0x00, (byte)0x3F}, // UTF-16, big-endian 
		  {(byte)0x3C, (byte)0x00, (byte)0x3F, (byte)0x00}, // UTF-16, little-endian
		  {(byte)0x3C, (byte)0x3F, (byte)0x78, (byte)0x6D}, // UTF-8, ISO 646, ASCII, or similar
		// See section F.1 Autodetection of UCS-4, subsection 4 of the XML spec.
		  {(byte)0x4C, (byte)0x6F, (byte)0xA7, (byte)0x94}  // EBCDIC cp Cp037
		};
	   /**
	    * Encoding names paired by position with utf32Signatures; both arrays have eight entries,
	    * and reordering one without the other would break the pairing.
	    */
	   protected final static String[] utf32Encodings = {
   		  "ISO-10646-UCS-4",
		  "ISO-10646-UCS-4",
		  "ISO-10646-UCS-4",
		  "ISO-10646-UCS-4",
		  "UTF-16BE",
		  "UTF-16LE",
		  "UTF-8",
		  "Cp037"	
		  };
	/**
	 * Pool of idle XmlParser instances shared by every thread using this NodeTree; every access is
	 * guarded by synchronizing on the list itself.
	 */
	private   LinkedObjectList pool = new LinkedObjectList();
	/**
	 * Options handed to each XmlParser that acquireBuffer has to create.
	 */
	FileOptions context;
	/**
	 * Returns a parser to the pool; once 30 are held the parser is dropped, which caps the pool's
	 * size.
	 */
	private void releaseBuffer(XmlParser bufferUsed){
		synchronized (pool){
			if(pool.size() < 30){
				pool.addLast(bufferUsed);
			}
		}
	}
	/**
	 * Hands out the first pooled parser, or builds a new one from context when the pool is empty.
	 * The constructor call sits outside the lock so a new parser is never built while other
	 * threads wait on the pool.
	 */
	private XmlParser acquireBuffer(){
		synchronized(pool){
			if(pool.size() > 0){
				return (XmlParser)(pool.removeFirst());
			}
		}
		return new XmlParser(this.context);
	}
	//dtd的节点树的构建
	protected Object execute(DbFile baseFile, BaseStream byteSource) throws Exception {
		// Starting at null lets the finally block tell whether a parser was obtained before
		// anything failed.
		XmlParser bufferUsed = null;
		try{
			bufferUsed = acquireBuffer();
			bufferUsed.parse(baseFile,byteSource);
			// The result is read before the finally block runs, so it is taken before the parser
			// goes back to the pool where another thread may reuse it.
			return bufferUsed.result;
		}finally{
			// The parser is returned to the pool even when parse throws.
			if(bufferUsed != null)releaseBuffer(bufferUsed);
		}
	}
	/**
	 * Parses with a dedicated parser built for the given options and never pooled, so it does not
	 * depend on any NodeTree instance or its context.
	 */
	public static DtdGrammar parseGrammar(
		DbFile baseFile, BaseStream byteSource, FileOptions context
	) throws DtdParseException {
		XmlParser parser = new XmlParser(context);
		parser.parse(baseFile,byteSource);
		return parser.result;
	}
	/**
	 * The options are kept for every parser that acquireBuffer later creates.
	 */
	public NodeTree(FileOptions context ){
		this.context = context;
		
	}
         /**
          * Resolves an external identifier against the directory holding the file the reporter is
          * reading, and wraps any SQLException from the checks or the lookups in a
          * DtdParseException.
          */
         protected static ExternalSource resolveExternal(
          ErrorReporter reporter, String relativePath, String externalURI, String externalID, 
          FileOptions context
        ) throws DtdParseException {
          try {
            // A path failing isWithinBase is rejected before any file lookup, through the same
            // catch block that reports lookup failures.
            if(!isWithinBase(externalURI)){
              throw new SQLException("Invalid system identifier: " + externalURI);
            }
            // The identifier is resolved relative to the parent of reporter.baseFile, not relative
            // to the current working directory.
            DbFile baseDir = reporter.baseFile.getParent();
            DbFile file = baseDir.getChild(externalURI);
            return new ExternalSource(relativePath, externalURI, externalID, file, context);
          } catch (SQLException ex) {
            // The cause is kept, so the SQLException from a failed check or lookup stays attached
            // to the thrown DtdParseException.
            throw new DtdParseException(
              2,
              "3",
              "Invalid system identifier: " + externalURI,
              ex
            );
          }  
        }

        /**
         * Accepts a relative path only if walking its segments never climbs above the starting
         * directory. Example: "a/../b" gives depths 1, 0, 1 and passes, while "../x" drops to -1
         * and fails.
         */
        private static boolean isWithinBase(String relative){
          // A null identifier passes and is then handed unchanged to getChild.
          if(relative == null) return true;
          // Paths starting with a forward or back slash are rejected outright.
          if(relative.startsWith("/") || relative.startsWith("\\")) return false;
          // A colon as the second character, as in "c:x", is rejected as well.
          if(relative.length() > 1 && relative.charAt(1) == ':') return false;
          int depth = 0;
          // Both forward and back slashes split segments, so "a\\..\\.." fails just as "a/../.."
          // does.
          String[] segments = relative.split("[/\\\\]");
          for(int i = 0; i < segments.length; ++i){
            String seg = segments[i];
            // Empty segments from doubled separators and "." segments leave the depth unchanged.
            if(seg.length() == 0 || ".".equals(seg)) continue;
            if("..".equals(seg)){
              // Each ".." moves one level up; the first one that would take the depth below zero
              // fails the whole path.
              if(--depth < 0) return false;
            }else{
              ++depth;
            }
          }
          return true;
        }
       
       /**
        * Builds the bytes of a one-element XML document, for example the bytes of <?xml
        * version="1.0"?><r/> for root "r" with no properties and no encoding.
        */
       public static byte[] buildXmlDeclaration(String root, FileOptions context ) 
              throws SQLException {
          TextBuffer xmlsrcbufsb = new TextBuffer();
    
          xmlsrcbufsb.append("<?xml version=\"");
          // Version 1.0 is the default; only the property versionNumber equal to exactly "1.1"
          // switches to 11.
          int v = 10;
         if(( context.properties != null )&& "1.1".equals( context.properties.getProperty("versionNumber") )){
              v = 11;
          }
        
         
          switch(v){
              case 10:
                xmlsrcbufsb.append("1.0");
                break;
              case 11:
                xmlsrcbufsb.append("1.1");
                break;
            }

          xmlsrcbufsb.append("\"");
         
           // The encoding attribute is written only when context.encoding is set.
           String e =  context.encoding;
          
          if(e != null){
              xmlsrcbufsb.append(" encoding=\"");
              xmlsrcbufsb.append(e);
              xmlsrcbufsb.append("\"");
          }        
          xmlsrcbufsb.append("?>");
          xmlsrcbufsb.append("<");
          xmlsrcbufsb.append(root);
          xmlsrcbufsb.append("/>");
          // The fallback name is used only for converting the text to bytes; it is never written
          // into the declaration.
          if(e == null)e = "ISO8859_1";
          return SqlValueConverter.toBytes(xmlsrcbufsb, e );        
        }
	
   /**
    * Null-tolerant name comparison: a null first name equals only a null second name, and with
    * ignoreCase set the comparison ignores letter case.
    */
   public static boolean equalsOptionalCase(String name1, String name2, boolean ignoreCase){
        if(ignoreCase){
          return (name1 != null) ? name1.equalsIgnoreCase(name2) : (name1 == name2);
        } else {
          return (name1 != null) ? name1.equals(name2) : (name1 == name2);
        }
      }
      /**
       * Builds a MatchResult naming the root element and the flattened attribute and child paths
       * of the chosen element. With no rootName, a grammar root or a profile without attributes
       * that has children is unwrapped to its child or children; with a rootName that differs from
       * the profile's own name, matching children are used. In every other case the profile itself
       * supplies the paths.
       */
      public static MatchResult findCandidates(
        DtdGrammar grammar, 
        ElementInfo simpleProfile, 
              
          String rootName, 
          int expectedParameterCount, 
          boolean ignoreCase
      ){
       
        // A count of zero removes the limit (Integer.MAX_VALUE), while any negative count limits
        // the result to one child.
        if(expectedParameterCount <= 0){ // zero or negative
            expectedParameterCount = (expectedParameterCount == 0)?Integer.MAX_VALUE : 1;
        }
        ObjectArrayList candidates = new ObjectArrayList();
      
        // Keyed by path key, this table keeps each candidate path only once; addKeyCandidate
        // stores the position in candidates as the value.
        ObjectHashTable uniqueFiltered = new ObjectHashTable(32,true);
        if(rootName == null){
           // The profile is unwrapped if it is the grammar root, or if it declares no attributes
           // of either kind and has content.
           if((grammar.root == simpleProfile)||
              ((simpleProfile.rule == null) && (simpleProfile.attributeDefs == null) && (simpleProfile.content != null) )){
             // A single child becomes the root, and its attributes and children become the paths.
             if(simpleProfile.content instanceof ElementInfo){
                ElementInfo ret = (ElementInfo )(simpleProfile.content );
                String r = ret.name;
                 NodeTree.addElementCandidates(candidates, uniqueFiltered, null , ret );
                return new MatchResult(r , candidates ,ignoreCase);
             } else if(simpleProfile.content instanceof ObjectArrayList){
                  ObjectArrayList contents = (ObjectArrayList )(simpleProfile.content );
                  int remains = 0;
                  // The first ElementInfo in the list sets rootName; later children join only if
                  // their name matches it, up to the count limit. Example: children b, c, b with
                  // an unlimited count collect the paths of both b entries.
                  for(int vubs=0; remains < expectedParameterCount && vubs < contents.size(); ++vubs){
                    if(!( contents.get(vubs) instanceof ElementInfo ))continue;
                    ElementInfo ret = (ElementInfo )( contents.get(vubs) );
                    if(rootName == null){
                      rootName = ret.name;
                    }else{
                      if(!NodeTree.equalsOptionalCase(ret.name, rootName, ignoreCase))continue;
                    }
                    NodeTree.addElementCandidates(candidates, uniqueFiltered, null , ret);
                    ++remains;
                  }
                return new MatchResult(rootName, candidates, ignoreCase );
                  
             }
          }
          // Reached when the unwrapped content is neither a child element nor a list, so the
          // profile itself becomes the root.
          rootName = simpleProfile.name;   
        }else{
          // A rootName that differs from the profile's name is looked for among the profile's
          // direct children.
          if(! NodeTree.equalsOptionalCase(simpleProfile.name, rootName, ignoreCase)){
             if(simpleProfile.content instanceof ElementInfo ){
                ElementInfo ret = (ElementInfo )(simpleProfile.content ); 

                        // A lone child is used only when its name matches; otherwise control falls
                        // through to the profile's own paths.
                        if(NodeTree.equalsOptionalCase(ret.name, rootName, ignoreCase)){
                                String r = ret.name;
                                NodeTree.addElementCandidates(candidates, uniqueFiltered, null , ret );
                                return new MatchResult(r, candidates, ignoreCase );          
                        }          
             }
             else if(simpleProfile.content instanceof ObjectArrayList){
                // With a list, the result is returned even when no child matched, in which case it
                // holds no paths.
                ObjectArrayList contents = (ObjectArrayList )(simpleProfile.content );
                int matchedCount = 0;
                for(int vubs=0; matchedCount < expectedParameterCount && vubs < contents.size(); ++vubs){
                    if(!(contents.get(vubs) instanceof ElementInfo ))continue;
                    ElementInfo ret = (ElementInfo )( contents.get(vubs) );
                    if(!NodeTree.equalsOptionalCase(ret.name,rootName,ignoreCase)){continue;}
                    NodeTree.addElementCandidates(candidates, uniqueFiltered, null , ret);
                    ++matchedCount;
                }
                return new MatchResult(rootName,candidates,ignoreCase);
              }
           }
           // rootName is replaced by the profile's own name, so when it was only a case variant
           // the stored spelling is the profile's.
           rootName = simpleProfile.name;
        }
      
       // Paths come from the profile itself: its attributes and its children.
       NodeTree.addElementCandidates(candidates, uniqueFiltered, null , simpleProfile );
        return new MatchResult(rootName,candidates, ignoreCase);
      }
	 /**
	  * Adds one ElementPath unless its key is already present, so the first occurrence of a path
	  * keeps its position.
	  */
	 private static void addKeyCandidate( 
          ObjectArrayList candidates, ObjectHashTable filteredMap, String[] prefix, String candidateName, 
          boolean isAttribute
        ) {
          ElementPath key = new ElementPath(prefix, candidateName, isAttribute);        
          if(filteredMap.get(key.key) == null ) {
            // The stored index is the size before the add, which equals the new path's position;
            // the third path added maps to 2.
            Integer index = SqlValueConverter.boxInt(candidates.size());          
            filteredMap.put(key.key, index);
            candidates.add(key);
          }
        }
        
        // Collects the attribute names and child element names of profile as candidate paths.
        private static void addElementCandidates(
          ObjectArrayList candidates, 
          ObjectHashTable filteredMap, String[] prefix, 
          ElementInfo profile
       ) {
          // Attributes declared through rule come first, then attributeDefs, then children, and
          // this order fixes the path indexes later code relies on.
          if(profile.rule != null) {          
            AttributeType[] declArray = profile.rule.attributeTypes;
            for(int i = 0; i != declArray.length; ++i) {
              addKeyCandidate(candidates, filteredMap, prefix, declArray[i].rule.name, true);
            }
          }                     
          // Attribute names repeated from rule are dropped by the key check in addKeyCandidate.
          if(profile.attributeDefs != null) {
            int i;
            for(i = 0; i != profile.attributeDefs.size(); ++i) {
              AttributeDef desc = (AttributeDef )(profile.attributeDefs.get(i));
              addKeyCandidate(candidates, filteredMap, prefix, desc.name, true);          
            }
          }
          
          // A single child element contributes one element path named after it.
          if(profile.content != null) {
            if(profile.content instanceof ElementInfo) {
              addKeyCandidate(candidates, filteredMap, prefix, ((ElementInfo )(profile.content )).name, false);
            }else if(profile.content instanceof ObjectArrayList) {
              ObjectArrayList choices = (ObjectArrayList )(profile.content );
              int i;
              for(i = 0; i != choices.size(); ++i) {                      
                if(!( choices.get(i) instanceof ElementInfo ))continue;
                ElementInfo cur = (ElementInfo )(choices.get(i));           
                // A child that has content, or has no attribute definitions, becomes one element
                // path; a child with attribute definitions but no content is expanded into its own
                // attribute paths.
                if((cur.content != null) || (cur.attributeDefs == null)){
                           addKeyCandidate(candidates, filteredMap, prefix, cur.name, false);
                      } else {
                           // Expansion is skipped if an element path with this name and prefix is
                           // already known.
                           if(filteredMap.get(ElementPath.buildKey(prefix, cur.name, false)) != null)continue;
                       // The caller's prefix is saved because prefix is replaced by a longer copy
                       // for the recursive call.
                       String[] parentPrefix = prefix;
                       if(prefix == null) {
                          prefix = new String[1];
                            } else {                                  
                              // The copy is one slot longer; the new last slot receives the
                              // child's name. Example: prefix ["a"] and child "b" give ["a", "b"].
                              prefix = (String[])(ArrayUtil.copyArrayRange(prefix,0, prefix.length,prefix.length +1));              
                        }
                       prefix[prefix.length-1] = cur.name; 
                             addElementCandidates(candidates, filteredMap, prefix, cur);
                             // Restoring the prefix keeps the next sibling at the same depth
                             // instead of nesting it under this child.
                             prefix = parentPrefix;
                    }                        
               }          
          }
        }
      }
     //统计该simpleProfile下的子节点个数；没有子节点但有属性时返回1
        public static int countChoices(ElementInfo simpleProfile){
          // A list counts all its entries, including any that are not ElementInfo, and a single
          // child counts as one.
          if(simpleProfile.content != null){
            if(simpleProfile.content instanceof ObjectArrayList){
              return ((ObjectArrayList )(simpleProfile.content )).size();
            }else{
              return 1;
            }
          }else{
            // With no children, an element with attributes of either kind counts as one choice,
            // and one with nothing counts as zero.
            return (simpleProfile.rule != null || simpleProfile.attributeDefs != null)?1 : 0; //attributes prevail
          }      
        }
        
        //拿到simpleProfile下choiceIndex位置的子节点在candidates中对应的值
        public static Object[] valuesFor(
          ElementInfo simpleProfile, 
           MatchResult candidates, 
            int choiceIndex
        ) {
          // The choice index picks which child supplies the values; only index 0 is accepted when
          // there is a single child.
          if(simpleProfile.content != null){
            if(simpleProfile.content instanceof ElementInfo && choiceIndex == 0){
                      
              return buildValues((ElementInfo )(simpleProfile.content ), candidates);
            }else if(simpleProfile.content instanceof ObjectArrayList){
              ObjectArrayList contents = (ObjectArrayList )(simpleProfile.content);
              // If the chosen list entry is not an element, control falls through to the profile's
              // own attributes.
              if(contents.get(choiceIndex) instanceof ElementInfo ){
             
                 return buildValues((ElementInfo )( contents.get(choiceIndex)), candidates);
                
              }
            }
          }     
          // A profile with neither attribute kind gives null; otherwise the profile itself is
          // read, as countChoices reports for a childless element with attributes.
          if((simpleProfile.rule == null) && (simpleProfile.attributeDefs == null)){
            return null;
          }else{
            return buildValues(simpleProfile, candidates);
          }      
        }
       //将profile和indexMap相连匹配 indexMap在candidates中
        private static Object[] buildValues(ElementInfo profile, MatchResult candidates) {
          // The element must carry the MatchResult's root name, otherwise no values are produced.
          if(!NodeTree.equalsOptionalCase(profile.name, candidates.rootName, candidates.ignoreCase)){
            return null;
          }
          // One slot per candidate path; slots that fillValues cannot reach remain null.
          Object[] result = new Object[candidates.paths.length];
          fillValues(result, profile, candidates.elementIndex, candidates.attributeIndex);
          return result;
        }
        //将profile和indexMap相连匹配 indexMap在candidates中
        private static void fillValues(
          Object[] destination, 
          ElementInfo profile, 
          ObjectHashTable elementIndex, ObjectHashTable attrIndex
        ) {
          // Only attributes with a fixed value are written from rule, each at the position
          // attrIndex gives for its name.
          if(profile.rule != null) {
            AttributeType[] declArr = profile.rule.attributeTypes;
            for(int i = 0; i != declArr.length; ++i) {      
              // An attribute whose name is not a Number entry in attrIndex is skipped.
              if(declArr[i].fixedValue != null) {
                Object pathIdx = attrIndex.get(declArr[i].rule.name);
                if(pathIdx instanceof Number){
                  destination[((Number )(pathIdx)).intValue()] = declArr[i].fixedValue;    
                }
              }      
            }               
          }    
          // Default values of attributeDefs are written after the fixed values and overwrite any
          // slot both of them map to.
          if(profile.attributeDefs != null) {
            int i;
            for(i = 0; i != profile.attributeDefs.size(); ++i) {
              AttributeDef desc = (AttributeDef )(profile.attributeDefs.get(i));
              Object pathIdx = attrIndex.get(desc.name);
              if(pathIdx instanceof Number){
                destination[((Number )(pathIdx)).intValue()] = desc.defaultValue;
              }          
            }                           
          }
          
          // A child whose name maps to a Number gives its content; otherwise the two lookups are
          // taken as nested tables for a deeper pass.
          if(profile.content != null) {
            if(profile.content instanceof ElementInfo) {
              ElementInfo cur = (ElementInfo )(profile.content );
              // The element index is consulted first; only when it yields no Number is the
              // attribute index consulted for a nested table.
              Object pathIdx = elementIndex.get(cur.name);
              //terminate recursive
              if(pathIdx instanceof Number ){
                
                destination[((Number )(pathIdx)).intValue()] = cur.content;
              }else{
                // A Number or missing entry in elementIndex leaves smallerMap null.
                ObjectHashTable smallerMap = (pathIdx instanceof ObjectHashTable )?(ObjectHashTable )(pathIdx) : null;        
                pathIdx = attrIndex.get(cur.name);
                ObjectHashTable largerMap = (pathIdx instanceof ObjectHashTable ) ? (ObjectHashTable )(pathIdx) : null;        
                    
                // Recursion stops when both lookups give the same table, including when neither
                // yields a table.
                if(smallerMap == largerMap) return;
                
                fillValues(destination, cur, smallerMap, largerMap);          
              }        
            }else if(profile.content instanceof ObjectArrayList) {
              ObjectArrayList choices = (ObjectArrayList )(profile.content );
              int i;
              for(i = 0; i != choices.size(); ++i) {      
                if(!( choices.get(i) instanceof ElementInfo )){continue;}
                ElementInfo cur = (ElementInfo )( choices.get(i));
                Object pathIdx = elementIndex.get(cur.name);
                //terminate the recursive
                if(pathIdx instanceof Number ){                
                  destination[((Number )(pathIdx)).intValue()] = cur.content;
                }else{
                  ObjectHashTable smallerMap = (pathIdx instanceof ObjectHashTable )?(ObjectHashTable)(pathIdx) : null;
                  pathIdx = attrIndex.get(cur.name);
                  ObjectHashTable largerMap = (pathIdx instanceof ObjectHashTable ) ? (ObjectHashTable )(pathIdx) : null;
                  // In the list case the same stop condition skips just this child and moves on to
                  // the next one.
                  if(smallerMap == largerMap) continue;
                  fillValues(destination, cur, smallerMap, largerMap);       
                }
              }
            }    
          }
        } 
      //取得profile下的choiceIndex位置的子项中candidates.paths[pathIndex]路径的值
      public static Object valueAt(
          ElementInfo profile, 
          MatchResult candidates, 
          int pathIndex,
          int choiceIndex) {
                  
          // The choiceIndex selects the child as in valuesFor, and pathIndex picks the path;
          // pathIndex is also passed on as the child index used by lookupValue.
          if(profile.content != null){
            if(profile.content instanceof ElementInfo && choiceIndex == 0){
              // The descent starts at segment 0 of the path.
              return lookupValue((ElementInfo )(profile.content ), candidates.paths[pathIndex], pathIndex, candidates.ignoreCase,0);
            }else if(profile.content instanceof ObjectArrayList){
              ObjectArrayList contents = (ObjectArrayList )(profile.content );                  
              if(contents.get(choiceIndex) instanceof ElementInfo ){
                   return lookupValue((ElementInfo )contents.get(choiceIndex), candidates.paths[pathIndex], pathIndex, candidates.ignoreCase, 0);
              }
            }
          }
          // An element with no children, or a list entry that is not an element, gives null.
          return null;        
        }
    //从profile中拿到path.path[circlePos]位置的父项的content
    public static Object lookupValue(
          ElementInfo profile, ElementPath path, int childIndex,
          boolean ignoreCase, int circlePos
       ) {
          String[] pathArr = path.path; 
          // When the path ends in an attribute and circlePos is its second-to-last position, the
          // attribute named by the last segment is read from profile. Example: for a three-segment
          // attribute path, segment 0 is matched against a child, and that child then supplies the
          // attribute named by segment 2.
          if(path.lastIsAttribute && ((pathArr.length - 2) == circlePos)){
            return profile.getAttribute(pathArr[pathArr.length-1],childIndex,ignoreCase);
          }        
          ElementInfo reachAt = null; 
          // No children means no value for an element path or for a deeper attribute.
          if(profile.content == null) return null;
          if(profile.content instanceof ElementInfo ){
            ElementInfo cur = (ElementInfo )(profile.content );
            if(!equalsOptionalCase(cur.name, pathArr[circlePos], ignoreCase))return null;
            reachAt = cur;        
          }else if(profile.content instanceof ObjectArrayList){
            ObjectArrayList choices = (ObjectArrayList )(profile.content );     
            // At the last segment of an element path, the child at childIndex is preferred if its
            // name matches the segment.
            if( !path.lastIsAttribute && ( (pathArr.length - 1) == circlePos )){
              if(childIndex < choices.size() && choices.get(childIndex) instanceof ElementInfo){
                ElementInfo cur = (ElementInfo )( choices.get(childIndex));
                if(equalsOptionalCase(cur.name,pathArr[circlePos],ignoreCase)){
                  reachAt = cur;
                }        
              }          
            }      
            // Otherwise the first child with a matching name is taken.
            if(reachAt == null){
              int i;
              for(i = 0; i != choices.size(); ++i) {
                if(!( choices.get(i) instanceof ElementInfo ))continue;{ 
                  ElementInfo cur = (ElementInfo )( choices.get(i));
                  if(!equalsOptionalCase(cur.name, pathArr[circlePos], ignoreCase))continue;
                  reachAt = cur;
                  break;
                }      
              }
            }
            if(reachAt == null) return null;
          }
          // At the last segment the reached child's content is the value; for a three-segment
          // element path that happens at circlePos 2.
          if(!path.lastIsAttribute && ((pathArr.length - 1) == circlePos)) return reachAt.content;        
          // Each recursive step moves one segment deeper with the reached child as the new
          // profile.
          return lookupValue(reachAt, path, childIndex, ignoreCase, circlePos + 1);
      }
    /**
     * Creates a new element named after the MatchResult root, writes every non-null value at its
     * path, then attaches it to receptor and returns the new child count.
     */
    public static int store(ElementInfo receptor, MatchResult candidates, Object[] values ) throws SQLException{
        ElementInfo newEl = new ElementInfo(candidates.rootName);
        
        int i;
        for(i = 0; i != values.length; ++i) {
          // Null values are skipped, so their paths create no nodes.
          if(values[i] == null)continue;
          NodeTree.putValue(newEl, candidates.paths[i], values[i], i, candidates.ignoreCase, 0);      
        }
        
        return NodeTree.attach(receptor, newEl);
      }
    public static int attach(ElementInfo receptor, ElementInfo newEl ){
        // A lone child is turned into a two-entry list, old child first; the count returned is
        // then 2.
        if(receptor.content instanceof ElementInfo){
          ObjectArrayList optionArr = new ObjectArrayList();
          optionArr.add(receptor.content);
          optionArr.add(newEl);
          receptor.content = optionArr;      
          return optionArr.size();
        }else if(receptor.content instanceof ObjectArrayList){
          ObjectArrayList choices = (ObjectArrayList )(receptor.content );   
          choices.add(newEl);
          return choices.size();
        }else{
          // With no children the new element becomes the single child.
          receptor.content = newEl;
          return 1;
        }      
        
      }
    /**
     * Adds newEl just before consultEl, matching by reference, and returns the new child count.
     */
    public static int attachBefore(ElementInfo receptor, ElementInfo newEl, ElementInfo consultEl ){
        if(receptor.content instanceof ElementInfo){
          ObjectArrayList optionArr = new ObjectArrayList();
          // With a lone child, newEl goes first only if consultEl is that child; otherwise it is
          // placed after it.
          if(receptor.content == consultEl){
            optionArr.add(newEl);
            optionArr.add(receptor.content);
          }else{
            optionArr.add(receptor.content);
            optionArr.add(newEl);
          }
          receptor.content = optionArr;
          return optionArr.size();
        }else if(receptor.content instanceof ObjectArrayList){
          ObjectArrayList choices = (ObjectArrayList )(receptor.content );
          
          int i =0;
          // The index stops at consultEl's position; if consultEl is absent it ends at the list
          // size, so newEl is inserted at that last position.
          for(i = 0; i < choices.size(); ++i) {
            if(choices.get(i) == consultEl )break;
          }
          choices.insert(i,newEl);
          return choices.size();
        }else{
          receptor.content = newEl;
          return 1;
        }      
        
      }
    
    /**
     * Negative indexes, elements without children and indexes past the end change nothing.
     */
    public static void removeChild(ElementInfo receptor, int indice, boolean shouldRemove){
        if(indice < 0 ) return;
        if(receptor.content == null ) return;
        
        if(receptor.content instanceof ElementInfo ){
          // A lone child is removed only for index 0.
          if(indice == 0 ){
            receptor.content = null;
          }        
        }else if(receptor.content instanceof ObjectArrayList ){
          ObjectArrayList choices = (ObjectArrayList )(receptor.content );
          if(choices.size() > indice){
            // Removal shifts later children down by one; the other mode stores null, keeping every
            // index unchanged.
            if(shouldRemove){
              choices.removeAt(indice);
            }else{
              choices.set(indice,null);
            }
          }        
        }
	} 
  //将receptor的childIndex位置的子项中pathIndexes对应路径的值赋为values;
public static void putIndexed(ElementInfo receptor, int childIndex, 
           MatchResult candidates, int[] pathIndexes, Object[] values
          ) throws SQLException {
          // Writes values at chosen path indexes into the child picked by childIndex; elements
          // without children are left alone.
          if(receptor.content == null)return;
       
          
          // A single child can only be addressed with index 0.
          if(receptor.content instanceof ElementInfo && childIndex == 0){
            NodeTree.putIndexedValues((ElementInfo )(receptor.content ), candidates, pathIndexes, values);          
          }else if(receptor.content instanceof ObjectArrayList){
            ObjectArrayList contents = (ObjectArrayList )(receptor.content );          
            // A list entry that is not an element is left unchanged.
            if(contents.get(childIndex)instanceof ElementInfo){
                NodeTree.putIndexedValues((ElementInfo)contents.get(childIndex), candidates, pathIndexes, values);            
            }
          }
        }
       //将receptor中pathIndexes对应路径的值赋为values;
  private static void putIndexedValues(
          ElementInfo receptor, MatchResult candidates, 
          int[] pathIndexes, Object[] values
        ) throws SQLException {
          // Only an element carrying the MatchResult's root name is written.
          if(!NodeTree.equalsOptionalCase(receptor.name, candidates.rootName, candidates.ignoreCase)){
            return;
          }     
          int i = 0;
          for(i = 0; i < pathIndexes.length; ++i) {
            // values[i] is written at the path numbered pathIndexes[i], so both arrays pair by
            // position.
            NodeTree.putValue(receptor, candidates.paths[pathIndexes[i]], values[i], pathIndexes[i], candidates.ignoreCase, 0);
          }
        }
  
  /**
   * Writes every value, position by position, into the child selected by childIndex; elements
   * without children and non-element entries are left unchanged.
   */
  public static void putAll(
          ElementInfo receptor, int childIndex, 
          MatchResult candidates, Object[] values
        ) throws SQLException {
          if(receptor.content == null)return;    
          // As in putIndexed, a single child can only be addressed with index 0.
          if(receptor.content instanceof ElementInfo && childIndex == 0){        
            NodeTree.putAllValues((ElementInfo )(receptor.content ), candidates, values);          
          } else if(receptor.content instanceof ObjectArrayList ){
            ObjectArrayList contents = (ObjectArrayList )(receptor.content );          
            if(contents.get(childIndex) instanceof ElementInfo){
                NodeTree.putAllValues((ElementInfo )( contents.get(childIndex)),
           candidates, values);
            }
          }
        }
   //将receptor中的values值全部按在candidates中的不同路径进行赋值
        private static void putAllValues(ElementInfo receptor, MatchResult candidates, Object[] values) throws SQLException {
          // The root-name check keeps values from being written into a differently named child.
          if(!NodeTree.equalsOptionalCase(receptor.name, candidates.rootName, candidates.ignoreCase)){
            return;
          }
          
          int i = 0;
          // values[i] goes to candidates.paths[i], so values must not be longer than the path
          // list.
          for(i = 0; i < values.length; ++i) {
            NodeTree.putValue(receptor, candidates.paths[i], values[i], i, candidates.ignoreCase,0);
          }      
        }
        //将value按path路径写入receptor，缺少的节点会被创建;
    public static void putValue(
          ElementInfo receptor, ElementPath path, 
           Object value, int pathIndex,  
          boolean ignoreCase, int circlePos
        ) throws SQLException {
          // Walks the path from circlePos and creates any missing element on the way.
          String[] pathArr = path.path;
          // An attribute path ends one segment early: the value is turned into text and set on the
          // element reached for the second-to-last position.
          if(path.lastIsAttribute && ((pathArr.length - 2) == circlePos)){
            // The value is converted to a string here because attributes are set as text.
            String str = SqlValueConverter.toStringValue(value, null);
            receptor.setValue(pathArr[pathArr.length-1],str,pathIndex , ignoreCase);
            return;
          }
          
          ElementInfo reachAt = null; 
          // An empty element gets the segment's element as its single child.
          if(receptor.content == null){
            reachAt = new ElementInfo(pathArr[circlePos]);
            receptor.content = reachAt;
          }else if(receptor.content instanceof ElementInfo ){
            ElementInfo cur = (ElementInfo )(receptor.content );
            if(equalsOptionalCase(cur.name, pathArr[circlePos], ignoreCase)){
              reachAt = cur;
            }else{
                   // A lone child with another name is moved into a new list and a new element for
                   // the segment is appended after it.
                   ObjectArrayList optionArr = new ObjectArrayList();
              optionArr.add(cur);
              receptor.content = optionArr;
              reachAt = new ElementInfo(pathArr[circlePos]);          
              optionArr.add(reachAt);
            }        
          }else if(receptor.content instanceof ObjectArrayList){
            ObjectArrayList choices = (ObjectArrayList )(receptor.content );
            int i;
            for(i = 0; i != choices.size(); ++i) {
              if(!( choices.get(i) instanceof ElementInfo ))continue;{        
                ElementInfo cur = (ElementInfo )(choices.get(i));
                
                if(equalsOptionalCase(cur.name,pathArr[circlePos],ignoreCase)){
                  reachAt = cur;
                  break;
                }            
              }          
            }
            // If no child in the list matches, a new element named by the segment is appended.
            if(reachAt == null){
              reachAt = new ElementInfo(pathArr[circlePos]);
              choices.add(reachAt);
            }
          }
    
          // At the last segment of an element path the value is stored as the reached element's
          // content, replacing any children it had.
          if(!path.lastIsAttribute && ((pathArr.length - 1) == circlePos)){
            reachAt.content   = value;
          }else{
            putValue(reachAt, path, value, pathIndex, ignoreCase, circlePos + 1);
          }
        }
        
  /**
   * Moves or renames values from existing candidate paths to new paths given as strings, for each
   * element child of receptor.
   */
  public static void putByPaths(ElementInfo receptor, 
          MatchResult candidates, int[] indexes, String[] paths
        ) throws SQLException {
          
          // An element without children is left unchanged.
          if(receptor.content != null){
            
            // Both arrays are sized from indexes while the loop runs over paths, so paths must not
            // be longer than indexes.
            ElementPath[] parsedPaths = new ElementPath[indexes.length];
            boolean[] isAbsolutePath = new boolean[parsedPaths.length];
            int i = 0;
            for(i = 0; i < paths.length; ++i) {
              parsedPaths[i] = new ElementPath(paths[i]);          
              // A new path counts as absolute when it has the same length and attribute flag as
              // the old one and matches it on every segment except the last.
              if(candidates.paths[indexes[i]].path.length == parsedPaths[i].path.length){
                if(candidates.paths[indexes[i]].lastIsAttribute == parsedPaths[i].lastIsAttribute){
                  isAbsolutePath[i] = true;
                  
                  int j = 0;
                  // The last segment is left out of the check, so only a renamed final segment
                  // keeps the flag set.
                  for(j = 0; j < (parsedPaths[i].path.length - 1); ++j) {
                    if(!equalsOptionalCase(candidates.paths[indexes[i]].path[j], parsedPaths[i].path[j], candidates.ignoreCase)){
                      isAbsolutePath[i] = false;
                      break;
                    }              
                  }
                }
              }
            }
            
            // Each element child is processed; putByPathsValues skips children whose name is not
            // the root name.
            if(receptor.content instanceof ElementInfo ){
              ElementInfo cur = (ElementInfo )(receptor.content );
                 NodeTree.putByPathsValues(cur, candidates, indexes, parsedPaths, isAbsolutePath);        
            }else if(receptor.content instanceof ObjectArrayList){
              ObjectArrayList choices = (ObjectArrayList )(receptor.content ); 
              
              // Every element in the list is handled, so the same moves apply to each matching
              // root child.
              for(i = 0; i < choices.size(); ++i) {
                Object iter = ( choices.get(i));
                if (iter instanceof ElementInfo){
                  NodeTree.putByPathsValues((ElementInfo )(iter), candidates, indexes, parsedPaths, isAbsolutePath);
                }
              }             
            }          
          }
        }
     //将receptor中indexes对应路径的值改写到specials对应的路径;
  private static void putByPathsValues(
          ElementInfo receptor, MatchResult candidates, int[] indexes, 
          ElementPath[] specials, boolean[] isAbsolutePath
        ) throws SQLException {
          // Children not named like the MatchResult root are left unchanged.
          if(!NodeTree.equalsOptionalCase(receptor.name, candidates.rootName, candidates.ignoreCase)){
            return;
          }
          
          int i = 0;
          for(i = 0; i < indexes.length; ++i) {
            // For an absolute path the old path's value is replaced in place by the last segment
            // of the new path.
            if(isAbsolutePath[i]){
              NodeTree.setPathValue(receptor, candidates.paths[indexes[i]], specials[i].path[specials[i].path.length-1], indexes[i], candidates.ignoreCase,
0);
            }else{
              // Otherwise the value is detached from the old path by takeValue; null means nothing
              // was found.
              Object value = takeValue(receptor, candidates.paths[indexes[i]], indexes[i], candidates.ignoreCase,0);
              if(value == null)continue;
              // The loop position i is passed as the index here, not indexes[i].
              NodeTree.putValue(receptor, specials[i], value, i, candidates.ignoreCase, 0);
            }
          }      
        }
       //将receptor中path路径项的值赋为data;
      private static void setPathValue(ElementInfo receptor, ElementPath path, String data, 
          int pathIndex, boolean ignoreCase, int pathPos) {
          String[] pathArr = path.path;
          // Attribute paths end one segment early, as in putValue, and the attribute is set on the
          // current element.
          if(path.lastIsAttribute && ( (pathArr.length - 2) == pathPos) ){
            receptor.setAttribute(pathArr[pathArr.length-1], data, pathIndex,ignoreCase);
            return;
          }
          // Unlike putValue, missing elements are never created; the walk just stops.
          if(receptor.content == null)return;
          ElementInfo reachAt = null;
          if(receptor.content instanceof ElementInfo ){
            ElementInfo cur = (ElementInfo )(receptor.content );
            if(equalsOptionalCase(cur.name, pathArr[pathPos], ignoreCase)){
              reachAt = cur;
            }  
          }else if(receptor.content instanceof ObjectArrayList){
            ObjectArrayList choices = (ObjectArrayList)receptor.content;
            int i;
            for(i = 0; i != choices.size(); ++i) {
              if(!(choices.get(i) instanceof ElementInfo ))continue;
              ElementInfo cur = (ElementInfo )( choices.get(i));
              if(equalsOptionalCase(cur.name,pathArr[pathPos],ignoreCase)){
                reachAt = cur;
                break;
              }
            }
          }
          // When no child matches the current segment the walk stops without changes.
          if(reachAt == null) return;
          if(!path.lastIsAttribute && ((pathArr.length - 1) == pathPos)){
            // At the last segment of an element path the data becomes the reached element's text.
            reachAt.setText(data);
          }else{
            setPathValue(reachAt, path, data, pathIndex, ignoreCase, pathPos + 1);
          }            
        }      
        
    /**
     * Removes the value at one candidate path from every element child that carries the
     * MatchResult's root name.
     */
    public static void removeValue(ElementInfo receptor, 
          MatchResult candidates, int pathIndex
        ) {
          if(receptor.content == null)return;
          if(receptor.content instanceof ElementInfo ){
            // A lone child is handled the same way as each entry of a list.
            removeValueFromRoot((ElementInfo )(receptor.content), candidates.rootName, candidates.paths[pathIndex], pathIndex, candidates.ignoreCase);
          }else if(receptor.content instanceof ObjectArrayList){
            ObjectArrayList contents = (ObjectArrayList)(receptor.content );         
            int i;
            for(i = 0; i != contents.size(); ++i) {
              if(!( contents.get(i) instanceof ElementInfo )){continue;}
              removeValueFromRoot((ElementInfo )(contents.get(i)), candidates.rootName, candidates.paths[pathIndex], pathIndex,
          candidates.ignoreCase);
            }
          }      
        }

     /**
      * Detaches and returns the content of the first child matching the segment at pathPos; only
      * that one segment is examined, with no descent to deeper segments.
      */
     public static Object takeValue(
          ElementInfo receptor, ElementPath path, int pathIndex, 
          boolean ignoreCase, int pathPos
        ) {
          String[] pathArr = path.path;
          // For an attribute path at the second-to-last position, the attribute's value is read
          // with getValueObject and returned.
          if(path.lastIsAttribute && ((pathArr.length - 2) == pathPos)){
            return receptor.getValueObject(pathArr[pathArr.length-1], pathIndex, ignoreCase);
          }            
          if(receptor.content == null) return null;
          // A lone matching child is cut off by setting content to null.
          if(receptor.content instanceof ElementInfo ){
            ElementInfo cur = (ElementInfo )(receptor.content);
            if(equalsOptionalCase(cur.name, pathArr[pathPos], ignoreCase)){ // removable
              Object retval = cur.content ;
              
              // The content is captured first because clearing the reference detaches the child.
              receptor.content = null;            
              return retval;
            }
          }else if(receptor.content instanceof ObjectArrayList){
            ObjectArrayList choices = (ObjectArrayList )(receptor.content ); 
            
            
           
            int i;
            for(i = 0; i != choices.size(); ++i) {
              if(!( choices.get(i) instanceof ElementInfo ))continue;{
                ElementInfo cur = (ElementInfo )(choices.get(i));
               
               
               
                if(equalsOptionalCase(cur.name,pathArr[pathPos],ignoreCase)){ // Removable
                  // Only the first matching entry is removed, and later entries shift down one
                  // index.
                  choices.removeAt(i);
                  return cur.content ;
                }            
              }
            }
          }
          return null;
        }
        
   
      
        
       /**
        * Applies takeValue only when receptor has the given root name.
        */
       private static void removeValueFromRoot(
          ElementInfo receptor, String rootName, 
          ElementPath path, int pathIndex, boolean ignoreCase
        ) {
          if(equalsOptionalCase(receptor.name, rootName, ignoreCase)){
            takeValue(receptor, path, pathIndex, ignoreCase,0);
          }
        }        
	/**
	 * Reads attribute name from the first direct child called grandparentName, comparing names
	 * exactly; null if there is no such child.
	 */
	public static String getNestedValue(
	  ElementInfo root, String grandparentName, String name
	){
	  return getNestedValue_i(root, grandparentName, name, false);
	}

	/**
	 * The flag is handed to findChild, while getValue always reads the attribute with the
	 * ignore-case flag off.
	 */
	private static String getNestedValue_i(
	  ElementInfo root, String grandparentName, String name, boolean ignoreCase
	){
	  ElementInfo parent =  findChild(root, grandparentName, ignoreCase);
	  if(parent != null) {
	    return getValue(parent, name);
	  }
	  return null;
	}
	/**
	 * Parses the nested attribute as an int, giving 0 when it is absent.
	 */
	public static int getNestedInt(
	  ElementInfo root, String grandparentName, String name
	){
	  return getNestedInt_i(root, grandparentName, name, false);
	}

	private static int getNestedInt_i(
	  ElementInfo root, String grandparentName, String name, boolean ignoreCase
	){
	  String value = getNestedValue_i(root, grandparentName, name, ignoreCase);
	  if(value != null) {
	    // A value that is not an integer makes Integer.parseInt throw NumberFormatException.
	    return Integer.parseInt(value);
	  }
	  return 0;
	}
	/**
	 * Same as getNestedInt, except that an absent value gives -1, which separates a missing value
	 * from a stored 0.
	 */
	public static int getNestedIntOrMinusOne(
	  ElementInfo root, String grandparentName, String name
	){
	  return getNestedIntOrMinusOne_i(root, grandparentName, name, false);
	}

	private static int getNestedIntOrMinusOne_i(
	  ElementInfo root, String grandparentName, String name, boolean ignoreCase
	){
	  String value = getNestedValue_i(root, grandparentName, name, ignoreCase);
	  if(value != null) {
	    return Integer.parseInt(value);
	  }
	  return -1;
	}
	/**
	 * True only for the exact text "true"; "TRUE" or an absent value give false.
	 */
	public static boolean getNestedBoolean(
	  ElementInfo root, String grandparentName, String name
	){
	  return getNestedBoolean_i(root, grandparentName, name, false);
	}

	private static boolean getNestedBoolean_i(
	  ElementInfo root, String grandparentName, String name, boolean ignoreCase
	){
	  String value = getNestedValue_i(root, grandparentName, name, ignoreCase);  
	  return "true".equals(value);
	}
	/**
	 * Reads attribute name at index 0 of parent, with the ignore-case flag off.
	 */
	public static String getValue(ElementInfo parent, String name) {
	  return parent.getAttribute(name, 0, false);
	}
	/**
	 * Absent attributes give 0; non-numeric text makes Integer.parseInt throw.
	 */
	public static int getIntValue(ElementInfo parent, String name){
	  String value = getValue(parent, name);
	  if(value != null) {
	    return Integer.parseInt(value);
	  }
	  return 0;
	}
	/**
	 * Absent attributes give -1 instead of 0.
	 */
	public static int getIntValueOrMinusOne(ElementInfo parent, String name){
	  String value = getValue(parent, name);
	  if(value != null) {
	    return Integer.parseInt(value);
	  }
	  return -1;
	}
	/**
	 * Only the exact text "true" counts as true.
	 */
	public static boolean getBooleanValue(ElementInfo parent, String name){
	  String value = getValue(parent, name);  
	  return "true".equals(value);
	}
	/**
	 * path[0] must name parent itself; the descent then follows path[1] onward. The flag is passed
	 * as equalsOptionalCase's ignoreCase, so true makes comparisons ignore case.
	 */
	public static ElementInfo findElement( ElementInfo parent, String[] path, boolean isCaseSensitive){
	  if(equalsOptionalCase(parent.name, path[0], isCaseSensitive)) {
	    return findElement(parent, path, isCaseSensitive , 0);
	  }
	  return null;
	}

	/**
	 * Follows the first matching child at each level and returns the element reached at the last
	 * segment, or null. Example: with path ["a","b","c"] and deepLayer 0 it looks for b under
	 * parent, then c under b.
	 */
	public static ElementInfo findElement( ElementInfo parent, String[] path, 
	  boolean isCaseSensitive,  int deepLayer
	) {
	  // Reaching the last path position returns the current element; a one-segment path returns
	  // parent.
	  if(path.length - 1 == deepLayer ){
	    return parent;
	  }
	  
	  if(parent.content instanceof ElementInfo ) {
	    ElementInfo child = (ElementInfo )(parent.content );
	    if(equalsOptionalCase(child.name, path[deepLayer + 1], isCaseSensitive)){
	      return findElement(child, path, isCaseSensitive, deepLayer + 1);
	    }
	  }else if(parent.content instanceof ObjectArrayList ){   
	    ObjectArrayList choices = (ObjectArrayList )(parent.content );
	    int i;
	    // Only the first child with a matching name is followed; if that branch fails, siblings
	    // with the same name are not tried.
	    for(i = 0; i != choices.size(); ++i) {
	      if(!( choices.get(i) instanceof ElementInfo ))continue;{
	        ElementInfo choice = (ElementInfo )(choices.get(i));
	        if(equalsOptionalCase(choice.name, path[deepLayer + 1], isCaseSensitive)){
	          return findElement(choice, path, isCaseSensitive, deepLayer + 1);
	        } 
	      }
	    }    
	  } 
	  return null;    
	}
	/**
	 * Collects every element reached by path below parent, comparing names exactly.
	 */
	public static ObjectArrayList collectElements(  ElementInfo parent, String[] path){
	  return collectElements_i(parent, path, false);
	}
	private static ObjectArrayList collectElements_i(  ElementInfo parent, String[] path, 
	  boolean isCaseSensitive
	){  
	  ObjectArrayList collections = new ObjectArrayList();
	  // A parent whose name differs from path[0] gives an empty list, never null.
	  if(!equalsOptionalCase(parent.name, path[0], isCaseSensitive))return collections;
	  collectElements(collections, parent, path, isCaseSensitive,0); 
	  return collections;   
	}

	/**
	 * Depth-first walk that follows every child matching the next segment, adding elements in
	 * child order.
	 */
	private static void collectElements(
	  ObjectArrayList collections, ElementInfo parent, 
	  String[] path, boolean isCaseSensitive, 
	  int deepLayer
	) {
	  // At the last position the current element is added and the branch ends.
	  if(path.length - 1 == deepLayer){
	    collections.add(parent);
	    return;
	  }
	  if(parent.content instanceof ElementInfo) {
	    ElementInfo child = (ElementInfo )(parent.content );
	    if(equalsOptionalCase(child.name, path[deepLayer + 1], isCaseSensitive)){
	     collectElements(collections, child, path, isCaseSensitive, deepLayer + 1);
	    }
	  }else if(parent.content instanceof ObjectArrayList) {
	    ObjectArrayList choices = (ObjectArrayList )(parent.content );
	    int i;
	    // Unlike findElement, all matching siblings are explored, so ["a","b"] under an element
	    // with two b children adds both.
	    for(i = 0; i != choices.size(); ++i) {
	      if(!( choices.get(i) instanceof ElementInfo ))continue;{
	        ElementInfo choice = (ElementInfo )(choices.get(i));
	        if(equalsOptionalCase(choice.name, path[deepLayer + 1], isCaseSensitive)){
	         collectElements(collections, choice, path, isCaseSensitive, deepLayer + 1);
	        } 
	      }
	    }    
	  } 
	}
	/**
	 * Returns the direct children named targetName, compared exactly, in child order.
	 */
	public static ObjectArrayList getChildren(  ElementInfo parent, String targetName){
	    return getChildren_i(parent, targetName, false);
	}

	/**
	 * Always returns a list, empty when nothing matches; the children stay in place.
	 */
	private static ObjectArrayList getChildren_i(
	 ElementInfo parent, String sought, boolean isCaseSensitive){  
	  
	  ObjectArrayList removeVals = new ObjectArrayList();
	  if(parent.content instanceof ElementInfo) {
	    ElementInfo child = (ElementInfo )(parent.content );
	    if(equalsOptionalCase(child.name, sought, isCaseSensitive)){
	      removeVals.add(child);    
	    }
	  }else if(parent.content instanceof ObjectArrayList) {
	    ObjectArrayList choices = (ObjectArrayList )(parent.content );
	    int i;
	    for(i = 0; i != choices.size(); ++i) {
	      if(!( choices.get(i) instanceof ElementInfo ))continue;{
	        ElementInfo choice = (ElementInfo )( choices.get(i));
	        if(equalsOptionalCase(choice.name, sought, isCaseSensitive)){
	          removeVals.add(choice);
	        } 
	      }
	    }    
	  }     
	  return removeVals;
	}
	/**
	 * Exact-name form of findChild.
	 */
	public static ElementInfo findChild(ElementInfo parent, String sought){
	    return findChild(parent, sought, false);
	}

	/**
	 * Returns the first direct child whose name matches; the flag is passed as
	 * equalsOptionalCase's ignoreCase.
	 */
	public static ElementInfo findChild(ElementInfo parent, String sought, boolean isCaseSensitive) {    
	  if(parent.content instanceof ElementInfo) {
	    ElementInfo child = (ElementInfo )(parent.content );
	    if(equalsOptionalCase(child.name, sought, isCaseSensitive)){
	      return child;    
	    }
	  }else if(parent.content instanceof ObjectArrayList) {
	    ObjectArrayList choices = (ObjectArrayList )(parent.content );
	    int i;
	    for(i = 0; i != choices.size(); ++i) {
	      if(!( choices.get(i) instanceof ElementInfo ))continue;{
	        ElementInfo choice = (ElementInfo )( choices.get(i));
	        // List order decides which of several same-named children is returned.
	        if(equalsOptionalCase(choice.name, sought, isCaseSensitive)){
	          return choice;
	        } 
	      }
	    }    
	  } 
	  return null;    
	}
	

	/**
	 * Exact-name form of findChildUntil.
	 */
	public static ElementInfo findChildUntil( 
	  ElementInfo parent, String sought, String bound
	){
	  return findChildUntil(parent, sought, bound, false);
	}

	/**
	 * Like findChild, but in a list the search gives up with null once it meets a child named
	 * bound.
	 */
	public static ElementInfo findChildUntil( 
	  ElementInfo parent, String sought, String bound, boolean isCaseSensitive
	) {
	  if(parent.content instanceof ElementInfo) {
	    ElementInfo child = (ElementInfo )(parent.content);
	    if(equalsOptionalCase(child.name, sought, isCaseSensitive)){
	      return child;    
	    }
	  }else if(parent.content instanceof ObjectArrayList) {
	    ObjectArrayList choices = (ObjectArrayList )(parent.content );
	    int i;
	    for(i = 0; i != choices.size(); ++i) {
	      if(!( choices.get(i) instanceof ElementInfo )){continue;}
	      ElementInfo choice = (ElementInfo )( choices.get(i));
	      // The sought name is tested first, so a child matching both names is returned.
	      if(equalsOptionalCase(choice.name, sought, isCaseSensitive)){
	          return choice;
	      } 
	      // Children after the first bound child are never examined. A null bound never matches a
	      // named child, so the search then covers the whole list.
	      if(equalsOptionalCase(choice.name, bound, isCaseSensitive)){
	        // reached bound
	        return null;
	      }
	    }    
	  } 
	  return null;    
	}
	/**
	 * Exact-comparison form of takeChild.
	 */
	public static ElementInfo takeChild(ElementInfo parent, String childName, 
	  String keyAttr1, String keyValue1, String keyAttr2, String keyValue2
	){
	  return takeChild(parent, childName, 
	     keyAttr1, keyValue1, 
	     keyAttr2, keyValue2, 
	       false);
	}

	/**
	 * Detaches and returns the first child named childName whose two key attributes equal the
	 * given values. A null key value matches only a null attribute value.
	 */
	public static ElementInfo takeChild(ElementInfo parent, String childName, 
	   String keyAttr1, String keyValue1, String keyAttr2, String keyValue2, boolean isCaseSensitive
	) {
	  if(parent.content instanceof ElementInfo) {
	    ElementInfo child = (ElementInfo )(parent.content );
	    if(equalsOptionalCase(child.name, childName, isCaseSensitive)){
	      // Both key attributes must match; an attribute comparison is skipped only when the name
	      // check fails.
	      if(equalsOptionalCase(keyValue1, NodeTree.getValue(child, keyAttr1), isCaseSensitive)){  
	        if(equalsOptionalCase(keyValue2, NodeTree.getValue(child, keyAttr2), isCaseSensitive)){
	          // Removing a lone child leaves parent with no content.
	          parent.content = null;      
	          return child;
	        }
	      }
	    }
	  }else if(parent.content instanceof ObjectArrayList) {
	    ObjectArrayList choices = (ObjectArrayList )(parent.content );
	    int i;
	    for(i = 0; i != choices.size(); ++i) {
	      if(!( choices.get(i) instanceof ElementInfo ))continue;{
	        ElementInfo choice = (ElementInfo )(choices.get(i));
	        if(equalsOptionalCase(choice.name, childName, isCaseSensitive)){
	          if(equalsOptionalCase(keyValue1, getValue(choice, keyAttr1), isCaseSensitive)){
	            if(equalsOptionalCase(keyValue2, getValue(choice, keyAttr2), isCaseSensitive)){
	              // The matched child is removed from the list and later children shift down one
	              // index.
	              choices.removeAt(i);
	              return choice;
	            }
	          }
	        } 
	      }
	    }    
	  } 
	  return null;    
	}
}
