/*
 * Holds the settings of a JDBC data source that can be bound in JNDI, and turns them into driver
 * connections. Settings arrive through bean setters, through a raw URL, or through the two
 * constructors, which read a Properties object or a JNDI Reference via applyProperties.
 * getReference writes the settings back under the same keys so an object factory can rebuild the
 * source. On getConnection, connect copies each field that is set, or that differs from its
 * default, into a Properties object, loads the driver class for the subprotocol once through
 * static flags, and passes getUrl and those properties to DriverManager. Boolean options are kept
 * as strings so that null can mean unset and be left out of both outputs.
 */
package com.valsalia.sql;

import com.valsalia.global.ConnectionSettings;
import com.valsalia.global.SQLState;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * An implementation of javax.sql.DataSource to work with JNDI.
 *
 * @see HxttObjectFactory
 *
 */
public class HxttDataSource implements DataSource, Serializable, Referenceable
{
	// initial default values
	private transient PrintWriter logWriter = null;
	private int loginTimeout = 0;
	private String subprotocol = null;
	private String host = null;
	/**
	 * When a host is set and no positive port has been given, the port falls back to 8029; setHost
	 * sets it to 0 when the host is cleared.
	 */
	private int port = 8029;
	private String serverType = null;
	private String database = null;
	private String user = null;
	private String password = null;
	private String charSet = null;
	private String lockType = null;
	private int lockTimeout = 1000;
	private String tmpdir = null;
	/**
	 * connect and getReference compare delayedClose, maxCacheSize and maxIdleTime against these
	 * initial values and send them only when they differ.
	 */
	private int delayedClose = 2;
	private int maxCacheSize = 4096;
	private int maxIdleTime = 30;
	private String cryptType = null;
	private String cryptKey = null;
	private String storeCryptKey = null;
	private String schemaFile = null;
	private String odbcSchemaFile = null;
	private String createMissingFile4odbcSchemaFile = null;
	private String fileExtension = null;
	private String csvfileExtension = null;
	private String csvSeparator = null;
	private String csvEol = null;
	/**
	 * Unlike the other string options, the quoter starts as a double quote rather than null, and
	 * connect and getReference compare against that literal to decide whether to send it.
	 */
	private String csvQuoter = "\"";
	private String csvHeader = null;
	private String csvComment = null;
	private String csvColumnCount4EmptyFile = null;
	/**
	 * String flags such as this one hold null, "true" or "false". Null means unset: the key is
	 * left out of the connection properties and the Reference, and the getter supplies its own
	 * default.
	 */
	private String soloMode = null;
	private String readOnlyMode = null;
	private String odbcTrimBehavior = null;
	private String caseInsensitive = null;
	private int refreshInterval = 60;
	private String emptyDecimalAsZero = null;
	private String emptyStringAsNull = null;
	private String otherExtension = null;
	private String firstRowHasNames = null;
	/**
	 * -1 is the unset value; connect sends maxScanRows only when it is zero or more.
	 */
	private int maxScanRows = -1;
	private int maxScanRows4ColumnCount = 1;
	private String ignoreDirtyData = null;
	private String ignoreDirtyXML = null;
	private String locale = null;
	private String dateFormat = null;
	private String timeFormat = null;
	private String timestampFormat = null;
	private String decimalFormat = null;
	private String decimalSeparator = null;
	private String groupingSeparator = null;
	private String fileDescriptionExtension = null;
	private String dialect = null;
	/**
	 * width4SequenceNumberArea and boundary4source are sent to the driver only when they differ
	 * from 6 and 72.
	 */
	private int width4SequenceNumberArea = 6;
	private int boundary4source = 72;
	private String versionNumber = null;
	private String blockSize = null;
	private String deletesAreVisible = null;
	private String missingMemoFile = null;
	private String loadIndices = null;
	private String rowName = null;

	/** Following variables are used to refer DataSource to an url.
	 * If the url has not been parsed, the DataSource will use the previous properties to be 
	 *  an alternative of url. */
	private String rawUrl = null;// raw string of an url
	/**
	 * Only a successful parse in setUrl sets this to true, and a blank URL sets it back to false;
	 * while it is false, getUrl rebuilds the URL from the fields even if rawUrl holds text.
	 */
	private boolean urlParsed = false;// return the raw url or build one from the fields
	
	// recording drivers the DataSource has loaded previously.
	private static boolean[] driverLoaded = new boolean[SQLState.Driver_Infos.length];


	public PrintWriter getLogWriter() throws SQLException{
		return logWriter;
	}
	
	/**
	 * logWriter is transient, so a deserialized instance starts with no writer and logging stays
	 * off until this method is called again.
	 */
	public void setLogWriter(PrintWriter out) throws SQLException{
		logWriter = out;
	}

	/**
	 * Does nothing when no log writer is set; locking on the writer keeps output from concurrent
	 * callers from being mixed inside a single print.
	 */
	void print(Object s){
		if( logWriter!=null )
		synchronized( logWriter ){
			logWriter.print(s);
		}
	}

	void println(Object s){
		if( logWriter!=null )
		synchronized( logWriter ){
			logWriter.println(s);
		}
	}

	public int getLoginTimeout() throws SQLException{
		return loginTimeout;
	}

	public void setLoginTimeout(int seconds) throws SQLException{
		loginTimeout = seconds;
	}

	public String getSubprotocol(){
		return subprotocol;
	}

	public void setSubprotocol(String s){
		subprotocol = s;
	}

	public String getHost(){
		return host;
	}

	/**
	 * Null or blank text clears the host and sets port to 0; otherwise the trimmed host is kept
	 * and a non-positive port is restored to 8029. Example: after setHost(""), port is 0, and
	 * setHost(" srv ") then gives host "srv" and port 8029, while a port already set to 5000 would
	 * be kept.
	 */
	public void setHost(String s){
		if( s==null||(s=s.trim()).length()==0 ){
			host = null;
			port = 0 ;
		}else{
			host = s;
			if( port<=0 ) port = 8029;
		}
	}

	/**
	 * This alias accepts the serverName property name and goes through the same trimming and port
	 * rules as setHost.
	 */
	public void setServerName(String s){
		setHost(s);
	}

	public String getServerName(){
		return getHost();
	}

	public int getPort(){
		return port;
	}

	/**
	 * Zero and negative values are ignored, so the port keeps its previous value; clearing the
	 * host is the only way the port becomes 0.
	 */
	public void setPort(int i){
		if( i>0 )
			port = i;
	}

	public int getPortNumber(){
		return getPort();
	}

	public void setPortNumber(int i){
		setPort(i);
	}

	public String getServerType(){
		return serverType;
	}

	public void setServerType(String s){
		serverType = s;
	}

	public String getDatabase(){
		return database;
	}

	public void setDatabase(String s){
		database = s;
	}

	public String getDatabaseName(){
		return getDatabase();
	}

	public void setDatabaseName(String s){
		setDatabase(s);
	}

	public String getUser(){
		return user;
	}

	/**
	 * The value is trimmed, and blank input is stored as null so that connect leaves the user out
	 * of the connection properties.
	 */
	public void setUser(String s){
		if( s==null||(s=s.trim()).length()==0 ){
			user = null;
		}else{
			user = s;
		}
	}

	/**
	 * getUsername and getUserName are aliases, so either bean spelling reaches the same field.
	 */
	public String getUsername(){
		return getUser();
	}

	public void setUsername(String s){
		setUser(s);
	}

	public String getUserName(){
		return getUser();
	}

	public void setUserName(String s){
		setUser(s);
	}

	/**
	 * Passwords are trimmed like user names, so leading and trailing spaces are removed and a
	 * password made only of spaces becomes null.
	 */
	public void setPassword(String s){
		if( s==null||(s=s.trim()).length()==0 ){
			password = null;
		}else{
			password = s;
		}
	}

	public String getPassword(){
		return password;
	}

	public String getCharSet(){
		return charSet;
	}

	public void setCharSet(String s){
		charSet = s;
	}
	
	public String getLockType(){
		return lockType;
	}

	public void setLockType(String s){
		lockType = s;
	}
	
	public int getLockTimeout(){
		return lockTimeout;
	}

	public void setLockTimeout(int i){
		lockTimeout = i;
	}

	public String getTmpdir(){
		return tmpdir;
	}

	public void setTmpdir(String s){
		tmpdir = s;
	}

	public int getDelayedClose(){
		return delayedClose;
	}

	public void setDelayedClose(int i){
		delayedClose = i;
	}

	public int getMaxCacheSize(){
		return maxCacheSize;
	}

	public void setMaxCacheSize(int i){
		maxCacheSize = i;
	}

	public int getMaxIdleTime(){
		return maxIdleTime;
	}

	public void setMaxIdleTime(int i){
		maxIdleTime = i;
	}

	public String getCryptType(){
		return cryptType;
	}

	public void setCryptType(String s){
		cryptType = s;
	}

	public String getCryptKey(){
		return cryptKey;
	}

	public void setCryptKey(String s){
		cryptKey = s;
	}

	/**
	 * An unset (null) value counts as false here; only a case-insensitive "true" gives true.
	 */
	public boolean getStoreCryptKey(){
		return ( storeCryptKey!=null && storeCryptKey.equalsIgnoreCase("true") );
	}

	/**
	 * After this runs the field is never null again, so connect and getReference always send the
	 * value, even when it equals the getter's default.
	 */
	public void setStoreCryptKey(boolean b){
		storeCryptKey = b+"";
	}

	public String getSchemaFile(){
		return schemaFile;
	}

	public void setSchemaFile(String s){
		schemaFile = s;
	}

	public String getOdbcSchemaFile(){
		return odbcSchemaFile;
	}

	public void setOdbcSchemaFile(String s){
		odbcSchemaFile = s;
	}

	public String getCreateMissingFile4odbcSchemaFile(){
		return createMissingFile4odbcSchemaFile;
	}

	public void setCreateMissingFile4odbcSchemaFile(String s){
		createMissingFile4odbcSchemaFile = s;
	}

	public String getFileExtension(){
		return fileExtension;
	}

	public void setFileExtension(String s){
		fileExtension = s;
	}

	public String getCsvfileExtension(){
		return csvfileExtension;
	}

	public void setCsvfileExtension(String s){
		csvfileExtension = s;
	}

	/**
	 * The underscored method names match the _CSV_ property keys that applyProperties reads and
	 * that connect and getReference write.
	 */
	public String get_CSV_Separator(){
		return csvSeparator;
	}

	public void set_CSV_Separator(String s){
		csvSeparator = s;
	}

	public String get_CSV_EOL(){
		return csvEol;
	}

	public void set_CSV_EOL(String s){
		csvEol = s;
	}

	public String get_CSV_Quoter(){
		return csvQuoter;
	}

	public void set_CSV_Quoter(String s){
		csvQuoter = s;
	}

	public String get_CSV_Header(){
		return csvHeader;
	}

	public void set_CSV_Header(String s){
		csvHeader = s;
	}

	public String get_CSV_Comment(){
		return csvComment;
	}

	public void set_CSV_Comment(String s){
		csvComment = s;
	}

	public String get_CSV_ColumnCount4EmptyFile(){
		return csvColumnCount4EmptyFile;
	}

	public void set_CSV_ColumnCount4EmptyFile(String s){
		csvColumnCount4EmptyFile = s;
	}

	/**
	 * Unlike getReadOnlyMode, a null value reads as true, so solo mode is reported as on until it
	 * is explicitly set to false.
	 */
	public boolean getSoloMode(){
		return ( soloMode==null || soloMode.equalsIgnoreCase("true") );
	}

	public void setSoloMode(boolean b){
		soloMode = b+"";
	}

	public boolean getReadOnlyMode(){
		return ( readOnlyMode!=null && readOnlyMode.equalsIgnoreCase("true") );
	}

	public void setReadOnlyMode(boolean b){
		readOnlyMode = b+"";
	}

	/**
	 * Null reads as true here, as it does for caseInsensitive, emptyDecimalAsZero and
	 * emptyStringAsNull.
	 */
	public boolean getODBCTrimBehavior() {
		return ( odbcTrimBehavior==null || odbcTrimBehavior.equalsIgnoreCase("true") );
	}

	public void setODBCTrimBehavior(boolean b) {
		odbcTrimBehavior = b+"";
	}

	/**
	 * applyProperties also fills this flag from the ODBCCaseInsensitiveBehavior key when
	 * caseInsensitive is absent.
	 */
	public boolean getCaseInsensitive() {
		return ( caseInsensitive==null || caseInsensitive.equalsIgnoreCase("true") );
	}

	public void setCaseInsensitive(boolean b) {
		caseInsensitive = b+"";
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(int i) {
		refreshInterval = i;
	}

	public boolean getEmptyDecimalAsZero() {
		return ( emptyDecimalAsZero==null || emptyDecimalAsZero.equalsIgnoreCase("true") );
	}

	public void setEmptyDecimalAsZero(boolean b) {
		emptyDecimalAsZero = b+"";
	}

	public boolean getEmptyStringAsNull() {
		return ( emptyStringAsNull==null || emptyStringAsNull.equalsIgnoreCase("true") );
	}

	public void setEmptyStringAsNull(boolean b) {
		emptyStringAsNull = b+"";
	}

	public String getOtherExtension(){
		return otherExtension;
	}

	public void setOtherExtension(String s){
		otherExtension = s;
	}

	/**
	 * This value is kept as free text and passed on unchanged; it is not reduced to true or false
	 * like the flags above.
	 */
	public String getFirstRowHasNames(){
		return firstRowHasNames;
	}

	public void setFirstRowHasNames(String s){
		firstRowHasNames = s;
	}

	public int getMaxScanRows(){
		return maxScanRows;
	}

	public void setMaxScanRows(int i){
		maxScanRows = i;
	}

	public int getMaxScanRows4ColumnCount(){
		return maxScanRows4ColumnCount;
	}

	public void setMaxScanRows4ColumnCount(int i){
		maxScanRows4ColumnCount = i;
	}

	/**
	 * Null reads as false here, as it does for ignoreDirtyXML.
	 */
	public boolean getIgnoreDirtyData() {
		return ( ignoreDirtyData!=null && ignoreDirtyData.equalsIgnoreCase("true") );
	}

	public void setIgnoreDirtyData(boolean b) {
		ignoreDirtyData = b+"";
	}

	public boolean getIgnoreDirtyXML() {
		return ( ignoreDirtyXML!=null && ignoreDirtyXML.equalsIgnoreCase("true") );
	}

	public void setIgnoreDirtyXML(boolean b) {
		ignoreDirtyXML = b+"";
	}

	public String getLocale(){
		return locale;
	}

	public void setLocale(String s){
		locale = s;
	}

	public String getDateFormat(){
		return dateFormat;
	}

	public void setDateFormat(String s){
		dateFormat = s;
	}

	public String getTimeFormat(){
		return timeFormat;
	}

	public void setTimeFormat(String s){
		timeFormat = s;
	}

	public String getTimestampFormat(){
		return timestampFormat;
	}

	public void setTimestampFormat(String s){
		timestampFormat = s;
	}

	public String getDecimalFormat(){
		return decimalFormat;
	}

	public void setDecimalFormat(String s){
		decimalFormat = s;
	}

	public String getDecimalSeparator(){
		return decimalSeparator;
	}

	public void setDecimalSeparator(String s){
		decimalSeparator = s;
	}
		    
	public String getGroupingSeparator(){
		return groupingSeparator;
	}

	public void setGroupingSeparator(String s){
		groupingSeparator = s;
	}

	public String getFileDescriptionExtension(){
		return fileDescriptionExtension;
	}

	public void setFileDescriptionExtension(String s){
		fileDescriptionExtension = s;
	}

	public String getDialect(){
		return dialect;
	}

	public void setDialect(String s){
		dialect = s;
	}

	public int getWidth4SequenceNumberArea(){
		return width4SequenceNumberArea;
	}

	public void setWidth4SequenceNumberArea(int i){
		width4SequenceNumberArea = i;
	}

	public int getBoundary4source(){
		return boundary4source;
	}

	public void setBoundary4source(int i){
		boundary4source = i;
	}
		    
	public String getVersionNumber(){
		return versionNumber;
	}
		    
	public void setVersionNumber(String s){
		versionNumber = s;
	}
		    
	public String getBlockSize(){
		return blockSize;
	}
		    
	public void setBlockSize(String s){
		blockSize = s;
	}
		    
	public String getDeletesAreVisible(){
		return deletesAreVisible;
	}
		    
	public void setDeletesAreVisible(String s){
		deletesAreVisible = s;
	}
		    
	public String getMissingMemoFile(){
		return missingMemoFile;
	}
		    
	public void setMissingMemoFile(String b){
		missingMemoFile = b;
	}
		    
	public String getLoadIndices(){
		return loadIndices;
	}
		    
	public void setLoadIndices(String s){
		loadIndices = s;
	}
		    
	public String getRowName(){
		return rowName;
	}
		    
	public void setRowName(String s){
		rowName = s;
	}
		    
	/**
	 * The setting of subprotocol, host, port, etc, will be ignored
	 * if you set an url.
	 *
	 */
	public void setUrl(String url){
		// A blank URL resets both the raw text and the parsed state, so getUrl goes back to
		// building the URL from the fields.
		if( url==null||(url=url.trim()).length()==0 ){
			rawUrl = null;
			urlParsed = false;
			return;
		}
		rawUrl = url;
		// A null result from the parser leaves every field unchanged but keeps rawUrl, which
		// applyProperties uses to report a wrong url.
		ConnectionSettings ci = HxttDriver.parseConnectionInfo( url );
		if( ci!=null ){
			// The parsed driver index selects a row of SQLState.Driver_Infos, and column 0 of that
			// row becomes the subprotocol; connect later matches the same column to find the
			// driver class.
			setSubprotocol( SQLState.Driver_Infos[ci.driverIndex][0] ); 
			// setHost runs before setPort. A blank parsed host sets the port to 0, and a positive
			// parsed port then overrides it, while a non-positive parsed port leaves whatever
			// setHost chose.
			setHost( ci.host );
			setPort( ci.port );
			setDatabase( ci.database ); 
			urlParsed = true;
		}
	}

	public String getUrl(){
		if( urlParsed )
			return rawUrl;

		String s = "jdbc:"+subprotocol + "://" ;
		if( host!=null ) 
			s += host + ":" +port;
		s += "/";
		if( database!=null ) 
			s += database ;

		return s;
	}

	/**
	 * These upper-case aliases let the url property be set under either spelling; applyProperties
	 * likewise reads both the url and URL keys.
	 */
	public void setURL(String url){
		setUrl( url );
	}

	public String getURL( ){
		return getUrl( );
	}

	public HxttDataSource(){
	}

	/**
	 * Rebuilds a data source from a JNDI Reference, such as one made by getReference. A missing
	 * subprotocol, or numeric text that cannot be parsed, makes construction throw.
	 */
	public HxttDataSource(Reference ref) throws Exception{
		applyProperties( ref );
	}

	/**
	 * Works like the Reference constructor but reads the same keys from a Properties object.
	 */
	public HxttDataSource(Properties props) throws Exception{
		applyProperties( props );
	}

	/**
	 * Returns the string under key from a Properties object or a Reference, and null for any other
	 * kind of source or for a missing key.
	 */
	protected final static String lookup(Object pr, String key){
		String s = null;
		if( pr instanceof Properties ) 
			return ((Properties)pr).getProperty(key);

		if( pr instanceof Reference ){
			RefAddr ra = ((Reference)pr).get(key);
			if( ra!=null ) 
				return (String)ra.getContent();
		}

		return s;
	}

	/** lookup key, falling back to alias */
	private final static String lookup(Object pr, String key, String alias){
		// The primary key wins, and the alias is consulted only when the key is absent; an empty
		// value under the key still counts as present.
		String value = lookup(pr,key);
		if( value==null )
			value = lookup(pr,alias);
		return value;
	}

	/**
	 * try to get all possible properties
	 *
	 */
	private void applyProperties(Object pr) throws Exception{
		// A null source leaves every default in place.
		if( pr==null ) return;

		// The URL is applied first so that explicit subprotocol, host, port and database keys,
		// read afterwards, override the parts parsed from it.
		setUrl( lookup(pr, "url", "URL") );
		// The username key is tried before user; the setter trims the value and turns a blank into
		// null.
		setUsername( lookup(pr, "username", "user") );
		setPassword( lookup(pr, "password") );
		String s = lookup(pr, "loginTimeout" );
		// Integer.parseInt throws NumberFormatException for non-numeric text, and that exception
		// propagates out of the constructor; the same holds for every numeric key below.
		if( s!=null ) setLoginTimeout( Integer.parseInt( s ) );

		s = lookup(pr, "subprotocol");
		// Empty subprotocol text is ignored so that it cannot replace a value taken from the URL.
		if( s!=null&&s.length()!=0 )
			setSubprotocol( s );

		// A subprotocol is required. A URL that was given but could not be parsed gets its own
		// message; otherwise the message lists the supported formats.
		if( subprotocol==null){
			if( rawUrl!=null&&!urlParsed )
				throw new Exception("A wrong url: "+rawUrl );
			else
				throw new Exception("subprotocol can't be null! Now supports DBF, Text, CSV, Paradox, Access, Excel, XML, and Cobol.");
		}

		s = lookup(pr, "host");
		if( s!=null&&s.length()!=0 )
			setHost( s );
		s = lookup(pr, "port");
		if( s!=null&&s.length()!=0 )
			setPort( Integer.parseInt( s ) );

		s = lookup(pr, "database");
		if( s!=null&&s.length()!=0 )
			setDatabase( s );
		// Keys read without a guard are set even when missing. applyProperties runs only from the
		// constructors, where those fields still hold their null defaults, so a missing key
		// changes nothing.
		setServerType( lookup(pr, "serverType" ) );
		setCharSet( lookup(pr, "charSet" ) );

		setLockType( lookup(pr, "lockType") );
		s = lookup(pr, "lockTimeout");
		if( s!=null ) setLockTimeout( Integer.parseInt( s ) );

		setTmpdir( lookup(pr, "tmpdir") );
		
		s = lookup(pr, "delayedClose");
		if( s!=null ) setDelayedClose( Integer.parseInt( s ) );

		s = lookup(pr, "maxCacheSize");
		if( s!=null ) setMaxCacheSize( Integer.parseInt( s ) );

		s = lookup(pr, "maxIdleTime");
		if( s!=null ) setMaxIdleTime( Integer.parseInt( s ) );

		setCryptType( lookup(pr, "cryptType") );
		setCryptKey( lookup(pr, "cryptKey") );
		s = lookup(pr, "storeCryptKey");
		// Any text other than a case-insensitive true is stored as "false", so a present key with
		// an unexpected value turns the flag off explicitly instead of leaving it unset.
		if( s!=null ) setStoreCryptKey( "true".equalsIgnoreCase( s ) );

		setSchemaFile( lookup(pr, "schemaFile") );
		setOdbcSchemaFile( lookup(pr, "odbcSchemaFile") );
		setCreateMissingFile4odbcSchemaFile( lookup(pr, "createMissingFile4odbcSchemaFile") );
		setFileExtension( lookup(pr, "fileExtension") );
		setCsvfileExtension( lookup(pr, "csvfileExtension") );
		set_CSV_Separator( lookup(pr, "_CSV_Separator") );
		set_CSV_EOL( lookup(pr, "_CSV_EOL") );
		s = lookup(pr, "_CSV_Quoter");
		// Only a present _CSV_Quoter replaces the double-quote default; writing null here would
		// lose that default.
		if( s!=null ) set_CSV_Quoter( s );
		set_CSV_Header( lookup(pr, "_CSV_Header") );
		set_CSV_Comment( lookup(pr, "_CSV_Comment") );
		set_CSV_ColumnCount4EmptyFile( lookup(pr, "_CSV_ColumnCount4EmptyFile") );
		
		s = lookup(pr, "soloMode");
		if( s!=null ) setSoloMode( "true".equalsIgnoreCase( s ) );

		s = lookup(pr, "readOnlyMode");
		if( s!=null ) setReadOnlyMode( "true".equalsIgnoreCase( s ) );

		s = lookup(pr, "maxScanRows");
		if( s!=null ) setMaxScanRows( Integer.parseInt( s ) );
		s = lookup(pr, "maxScanRows4ColumnCount");
		if( s!=null ) setMaxScanRows4ColumnCount( Integer.parseInt( s ) );
		s = lookup(pr, "ignoreDirtyData");
		if( s!=null ) setIgnoreDirtyData( "true".equalsIgnoreCase( s ) );
		s = lookup(pr, "ignoreDirtyXML");
		if( s!=null ) setIgnoreDirtyXML( "true".equalsIgnoreCase( s ) );
		s = lookup(pr, "locale");
		if( s!=null ) setLocale( s );
		s = lookup(pr, "dateFormat");
		if( s!=null ) setDateFormat( s );
		s = lookup(pr, "timeFormat");
		if( s!=null ) setTimeFormat( s );
		s = lookup(pr, "timestampFormat");
		if( s!=null ) setTimestampFormat( s );
		s = lookup(pr, "decimalFormat");
		if( s!=null ) setDecimalFormat( s );
		s = lookup(pr, "decimalSeparator");
		if( s!=null ) setDecimalSeparator( s );
		s = lookup(pr, "groupingSeparator");
		if( s!=null ) setGroupingSeparator( s );
		setFileDescriptionExtension( lookup(pr,"fileDescriptionExtension") );
		setDialect( lookup(pr,"dialect") );
		s = lookup(pr, "width4SequenceNumberArea");
		if( s!=null ) setWidth4SequenceNumberArea( Integer.parseInt( s ) );
		s = lookup(pr, "boundary4source");
		if( s!=null ) setBoundary4source( Integer.parseInt( s ) );
		setVersionNumber( lookup(pr,"versionNumber") );
		setBlockSize( lookup(pr,"blockSize") );
		// The lower-case key is tried first, then the capitalized alias. The same applies to
		// otherExtension and firstRowHasNames below.
		setDeletesAreVisible( lookup(pr,"deletesAreVisible", "DeletesAreVisible") );
		setMissingMemoFile( lookup(pr,"missingMemoFile", "MissingMemoFile") );
		setLoadIndices(  lookup(pr,"loadIndices")  );
		setRowName(  lookup(pr,"rowName")  );
		
		s = lookup(pr, "ODBCTrimBehavior");
		if( s!=null ) setODBCTrimBehavior( "true".equalsIgnoreCase( s ) );

		s = lookup(pr, "caseInsensitive", "ODBCCaseInsensitiveBehavior");
		if( s!=null ) setCaseInsensitive( "true".equalsIgnoreCase( s ) );
		s = lookup(pr,"refreshInterval");
		// An empty refreshInterval is skipped rather than parsed, so the default of 60 stays.
		if( s!=null && s.length()!=0 ) setRefreshInterval( Integer.parseInt( s ) );

		s = lookup(pr, "emptyDecimalAsZero");
		if( s!=null ) setEmptyDecimalAsZero( "true".equalsIgnoreCase( s ) );

		s = lookup(pr, "emptyStringAsNull");
		if( s!=null ) setEmptyStringAsNull( "true".equalsIgnoreCase( s ) );
		setOtherExtension( lookup(pr,"otherExtension", "OtherExtension") );
		s = lookup(pr,"firstRowHasNames", "FirstRowHasNames" );
		if( s!=null ) setFirstRowHasNames( s );
	}
	
	/**
	 * Get a connection from a DataSource implementation, using the
	 * <code>user</code> and <code>password</code> properties of this DataSource.
	 *
	 */
	public Connection getConnection() throws SQLException{
		return getConnection(getUser(),getPassword());
	}

	public Connection getConnection(String username, String password) throws SQLException{
		return connect(username,password);
	}

	/**
	 * Null arguments fall back to this source's user and password, so getConnection(null, null)
	 * behaves like getConnection().
	 */
	protected Connection connect(String username, String password) throws SQLException{
		if( username==null ) username = this.user;
		if( password==null ) password = this.password;

		// Properties is a Hashtable, which rejects null values, so each field is put only when
		// set. Host and port are not added here because the URL from getUrl carries them.
		Properties info = new Properties();
		if( subprotocol!=null ) info.put( "subprotocol", subprotocol);

		if( serverType!=null ) info.put( "serverType", serverType);

		if( username!=null ) info.put( "user", username);

		if( password!=null ) info.put( "password", password);

		if( database!=null ) info.put( "database", database);
		if( charSet!=null ) info.put( "charSet", charSet);
		if( lockType!=null ) info.put( "lockType", lockType);
		// lockTimeout is sent whenever it is zero or more, so the default of 1000 is sent as well.
		if( lockTimeout>=0 ) info.put( "lockTimeout", lockTimeout+"");
		if( tmpdir!=null ) info.put( "tmpdir", tmpdir);

		// Options with numeric defaults are sent only when they differ from the default: for
		// example, delayedClose 5 is sent as "5", while 2 is left out.
		if( delayedClose!=2 ) 
			info.put( "delayedClose", delayedClose+"");

		if( maxCacheSize!=4096 ) 
			info.put( "maxCacheSize", maxCacheSize+"");

		if( maxIdleTime!=30 ) 
			info.put( "maxIdleTime", maxIdleTime+"");

		if( cryptType!=null ) info.put( "cryptType", cryptType);
		if( cryptKey!=null ) info.put( "cryptKey", cryptKey);
		if( storeCryptKey!=null) info.put( "storeCryptKey", storeCryptKey);
		if( schemaFile!=null ) info.put( "schemaFile", schemaFile);
		if( odbcSchemaFile!=null ) info.put( "odbcSchemaFile", odbcSchemaFile);
		if( createMissingFile4odbcSchemaFile!=null ) 
			info.put( "createMissingFile4odbcSchemaFile", createMissingFile4odbcSchemaFile);
		if( fileExtension!=null ) info.put( "fileExtension", fileExtension);
		if( csvfileExtension!=null ) info.put( "csvfileExtension", csvfileExtension);
		if( csvSeparator!=null ) info.put( "_CSV_Separator", csvSeparator);
		if( csvEol!=null ) info.put( "_CSV_EOL", csvEol);
		// The quoter is sent only when it differs from the double-quote default.
		if( !"\"".equals(csvQuoter) ) info.put( "_CSV_Quoter", csvQuoter+"");
		if( csvHeader!=null ) info.put( "_CSV_Header", csvHeader);
		if( csvComment!=null ) info.put( "_CSV_Comment", csvComment);
		if( csvColumnCount4EmptyFile!=null )
			info.put( "_CSV_ColumnCount4EmptyFile", csvColumnCount4EmptyFile);
		if( soloMode!=null ) info.put( "soloMode", soloMode);
		if( readOnlyMode!=null ) info.put( "readOnlyMode", readOnlyMode);
		// A negative maxScanRows, including the -1 default, is left out; zero and above are sent
		// as text.
		if( maxScanRows!=-1 && maxScanRows>=0 ) info.put( "maxScanRows", maxScanRows+"");

		if( maxScanRows4ColumnCount!=1 )
			info.put( "maxScanRows4ColumnCount", maxScanRows4ColumnCount+"");

		if( ignoreDirtyData!=null ) info.put( "ignoreDirtyData", ignoreDirtyData);
		if( ignoreDirtyXML!=null ) info.put( "ignoreDirtyXML", ignoreDirtyXML);
		if( locale!=null ) info.put( "locale", locale);
		if( dateFormat!=null ) info.put( "dateFormat", dateFormat);
		if( timeFormat!=null ) info.put( "timeFormat", timeFormat);
		if( timestampFormat!=null ) info.put( "timestampFormat", timestampFormat);
		if( decimalFormat!=null ) info.put( "decimalFormat", decimalFormat);
		if( decimalSeparator!=null ) info.put( "decimalSeparator", decimalSeparator);
		if( groupingSeparator!=null ) info.put( "groupingSeparator", groupingSeparator);
		if( versionNumber!=null ) info.put( "versionNumber", versionNumber);
		if( blockSize!=null ) info.put( "blockSize", blockSize);
		if( deletesAreVisible!=null ) info.put( "deletesAreVisible", deletesAreVisible);
		if( missingMemoFile!=null ) info.put( "missingMemoFile", missingMemoFile);
		if( loadIndices!=null ) info.put( "loadIndices", loadIndices);
		if( fileDescriptionExtension!=null ) info.put( "fileDescriptionExtension", fileDescriptionExtension);
		if( dialect!=null ) info.put( "dialect", dialect);
		if( width4SequenceNumberArea!=6 ) info.put( "width4SequenceNumberArea", width4SequenceNumberArea+"");
		if( boundary4source!=72 ) info.put( "boundary4source", boundary4source+"");
		if( rowName!=null ) info.put( "rowName", rowName);
		if( odbcTrimBehavior!=null ) info.put( "ODBCTrimBehavior", odbcTrimBehavior);
		if( caseInsensitive!=null ) info.put( "caseInsensitive", caseInsensitive);
		if( emptyDecimalAsZero!=null ) info.put( "emptyDecimalAsZero", emptyDecimalAsZero);
		if( refreshInterval!=60 ) info.put( "refreshInterval", refreshInterval+"");
		if( emptyStringAsNull!=null ) info.put( "emptyStringAsNull", emptyStringAsNull);
		if( otherExtension!=null ) info.put( "otherExtension", otherExtension);
		if( firstRowHasNames!=null ) info.put( "firstRowHasNames", firstRowHasNames);

		return connect( info );
	}
	
	private Connection connect( Properties info ) throws SQLException {
		// index stays -1 when no subprotocol is set, and it ends equal to the table length when no
		// row matches; in both cases the driver-loading branch is skipped.
		int index = -1;
		if( subprotocol!=null ) {
			for( index=0; index<SQLState.Driver_Infos.length; index++) 
				if( subprotocol.equalsIgnoreCase( SQLState.Driver_Infos[index][0] ) ) break;
		}
		if( index>=0&&index<SQLState.Driver_Infos.length ){
			// driverLoaded is static and runs parallel to SQLState.Driver_Infos, so each driver
			// class is loaded at most once across all instances. The flag is set only after
			// loading succeeds, so a failed load is tried again on the next call.
			if( !driverLoaded[index] ){
				// load class
				try{
					// Column 2 of the matching row names the driver class, which is loaded and
					// instantiated by reflection.
					Class.forName( SQLState.Driver_Infos[index][2] ).newInstance();
				}catch(Exception e ){
					// The failure is wrapped with the cause and code 32768, and the cause's
					// message is also printed to the log writer when one is set.
					SQLException t = SQLState.SQLException(
						"Failed to load Driver class: "+ SQLState.Driver_Infos[index][2],
						e, 32768
					);
					PrintWriter logger = getLogWriter();
					if( logger!=null )
						logger.println( e.getMessage() );
					throw t;
				}
				driverLoaded[index] = true;	
			}
			// keep a user given to getConnection(username, password)
			if( user!=null && !info.containsKey( "user" ) ) 
				info.put( "user", user);
			return DriverManager.getConnection(getUrl(), info);
		}
		
		// An unmatched subprotocol still reaches DriverManager, which chooses among the drivers
		// already registered for the URL; in this path no class is loaded and no user fallback is
		// added.
		return DriverManager.getConnection( getUrl(), info );
	}

    /**
     * Retrieves the Reference of this object.
     */
	public Reference getReference() throws NamingException {
		// The Reference names this class and the factory class com.valsalia.sql.HxttObjectFactory,
		// and its entries use the keys that applyProperties reads. The URL itself is not stored;
		// subprotocol, host, port and database are stored instead, and getUrl rebuilds the URL
		// from them after a lookup.
		Reference ref = new Reference(this.getClass().getName(),
			 "com.valsalia.sql.HxttObjectFactory", null);

		// subprotocol and database are added even when null, so those entries always exist. On
		// reading, applyProperties ignores a null database and throws for a null subprotocol.
		ref.add(new StringRefAddr("subprotocol", subprotocol));
		// port and serverType are stored only together with a host, which matches setHost
		// resetting the port when the host is cleared.
		if( host!=null ){
			ref.add(new StringRefAddr("host", host));
			ref.add(new StringRefAddr("port", port+""));
			ref.add(new StringRefAddr("serverType", serverType));
		}

		ref.add(new StringRefAddr("database", database));

		// The user is stored under username, the first key that applyProperties looks up for it.
		if( user!=null ) 
			ref.add(new StringRefAddr("username", user));
		if( password!=null ) 
			ref.add(new StringRefAddr("password", password));
		if( charSet!=null ) 
			ref.add(new StringRefAddr("charSet", charSet));
		if( lockType!=null ) 
			ref.add(new StringRefAddr("lockType", lockType));
		if( lockTimeout>=0 ) 
			ref.add(new StringRefAddr("lockTimeout", lockTimeout+""));

		if( schemaFile!=null ) 
			ref.add(new StringRefAddr("schemaFile", schemaFile));
		if( odbcSchemaFile!=null ) 
			ref.add(new StringRefAddr("odbcSchemaFile", odbcSchemaFile));
		if( createMissingFile4odbcSchemaFile!=null ) 
			ref.add(new StringRefAddr("createMissingFile4odbcSchemaFile", createMissingFile4odbcSchemaFile));

		if( tmpdir!=null ) 
			ref.add(new StringRefAddr("tmpdir", tmpdir));
		if( delayedClose!=2 ) 
			ref.add(new StringRefAddr("delayedClose", delayedClose+""));
		if( maxCacheSize!=4096 ) 
			ref.add(new StringRefAddr("maxCacheSize", maxCacheSize+""));
		if( maxIdleTime!=30 ) 
			ref.add(new StringRefAddr("maxIdleTime", maxIdleTime+""));
		if( cryptType!=null ) ref.add(new StringRefAddr("cryptType", cryptType));
		if( cryptKey!=null ) ref.add(new StringRefAddr("cryptKey", cryptKey));
		if( storeCryptKey!=null ) ref.add(new StringRefAddr("storeCryptKey", storeCryptKey));

		if( fileExtension!=null ) ref.add(new StringRefAddr("fileExtension", fileExtension));
		if( csvfileExtension!=null ) ref.add(new StringRefAddr("csvfileExtension", csvfileExtension));
		if( csvSeparator!=null ) ref.add(new StringRefAddr("_CSV_Separator", csvSeparator));
		if( csvEol!=null ) ref.add(new StringRefAddr("_CSV_EOL", csvEol));
		// The quoter is written under the same rule as in connect: only when it differs from a
		// double quote.
		if( !"\"".equals(csvQuoter) ) ref.add(new StringRefAddr("_CSV_Quoter", csvQuoter));
		if( csvHeader!=null ) ref.add(new StringRefAddr("_CSV_Header", csvHeader));
		if( csvComment!=null ) ref.add(new StringRefAddr("_CSV_Comment", csvComment));
		if( csvColumnCount4EmptyFile!=null )
			ref.add(new StringRefAddr("_CSV_ColumnCount4EmptyFile", csvColumnCount4EmptyFile));

		if( soloMode!=null ) ref.add(new StringRefAddr("soloMode", soloMode));
		if( readOnlyMode!=null ) ref.add(new StringRefAddr("readOnlyMode", readOnlyMode));

		if( maxScanRows!=1 ) ref.add(new StringRefAddr("maxScanRows", maxScanRows+""));
		if( maxScanRows4ColumnCount!=10 && maxScanRows4ColumnCount>=0){
			ref.add(new StringRefAddr("maxScanRows4ColumnCount", maxScanRows4ColumnCount+""));
		}
		if( ignoreDirtyData!=null ) ref.add(new StringRefAddr("ignoreDirtyData", ignoreDirtyData));
		if( ignoreDirtyXML!=null ) ref.add(new StringRefAddr("ignoreDirtyXML", ignoreDirtyXML));
		if( locale!=null ) ref.add(new StringRefAddr("locale", locale));
		if( dateFormat!=null ) ref.add(new StringRefAddr("dateFormat", dateFormat));
		if( timeFormat!=null ) ref.add(new StringRefAddr("timeFormat", timeFormat));
		if( timestampFormat!=null ) ref.add(new StringRefAddr("timestampFormat", timestampFormat));
		if( decimalFormat!=null ) ref.add(new StringRefAddr("decimalFormat", decimalFormat));
		if( decimalSeparator!=null ) ref.add(new StringRefAddr("decimalSeparator", decimalSeparator));
		if( groupingSeparator!=null ) ref.add(new StringRefAddr("groupingSeparator", groupingSeparator));
		if( fileDescriptionExtension!=null ) ref.add(new StringRefAddr("fileDescriptionExtension", fileDescriptionExtension));
		if( dialect!=null ) ref.add(new StringRefAddr("dialect", dialect));
		if( width4SequenceNumberArea!=6 ) ref.add(new StringRefAddr("width4SequenceNumberArea", width4SequenceNumberArea+""));
		if( boundary4source!=72 ) ref.add(new StringRefAddr("boundary4source", boundary4source+""));
		if( rowName!=null ) ref.add(new StringRefAddr("rowName", rowName));
		if( versionNumber!=null ) ref.add(new StringRefAddr("versionNumber", versionNumber));
		if( blockSize!=null ) ref.add(new StringRefAddr("blockSize", blockSize));
		if( deletesAreVisible!=null ) ref.add(new StringRefAddr("deletesAreVisible", deletesAreVisible));
		if( missingMemoFile!=null ) ref.add(new StringRefAddr("missingMemoFile", missingMemoFile));
		if( loadIndices!=null ) ref.add(new StringRefAddr("loadIndices", loadIndices));

		// The key is ODBCTrimBehavior rather than the field name, matching what applyProperties
		// reads and what connect sends.
		if( odbcTrimBehavior !=null ) ref.add(new StringRefAddr("ODBCTrimBehavior", odbcTrimBehavior));
		if( caseInsensitive !=null ) ref.add(new StringRefAddr("caseInsensitive", caseInsensitive));
		if( emptyDecimalAsZero!=null ) ref.add(new StringRefAddr("emptyDecimalAsZero", emptyDecimalAsZero));
		if( refreshInterval!=60 ) ref.add(new StringRefAddr("refreshInterval", refreshInterval+""));
		if( emptyStringAsNull!=null ) ref.add(new StringRefAddr("emptyStringAsNull", emptyStringAsNull));
		if( otherExtension!=null ) ref.add(new StringRefAddr("otherExtension", otherExtension));
		if( firstRowHasNames!=null ) ref.add(new StringRefAddr("firstRowHasNames", firstRowHasNames));

		return ref;
	}

	/**
	 * The drivers write no java.util.logging output.
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException{
		// 40960 is used both to look up the SQL state and as the exception's vendor code.
		throw new SQLFeatureNotSupportedException( "DataSource.getParentLogger() isn't supported now.",
			SQLState.getSQLState( 40960 ), 40960 );
	}

	/**
	 * Returns this instance when it is assignable to type; otherwise the ClassCastException from
	 * Class.cast becomes an SQLException with code 217353. For example, unwrap(DataSource.class)
	 * returns this, while unwrap(String.class) throws.
	 */
	public Object unwrap(Class type) throws SQLException{
		try {
			return type.cast(this);
		} catch (ClassCastException x) {
			throw SQLState.SQLException(
			"Unable to unwrap to "+type.toString(),
			217353 );
		}
	}

	/**
	 * A null type gives false instead of an exception; otherwise the result is true exactly when
	 * unwrap would succeed for the same type.
	 */
	public boolean isWrapperFor(Class type) throws SQLException{
		return type!=null && type.isInstance(this);
	}

}
