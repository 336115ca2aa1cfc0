/*
 * Represents a file reached by a URL or an SMB path, and loads its content on demand for reading.
 * createFile is the entry point: it runs one-time library checks and splits archive paths, and the
 * constructor parses per-file options from the name. open, openStream and the metadata methods
 * dispatch on the protocol number. Protocol 5 goes through SmbFileAccess with a raw object from
 * loadRaw; the other protocols read the whole resource into a BlockCache through loadContent. A
 * static cache shares loaded content between instances by url. Downloads use URLConnection, or a
 * small built-in FTP client when a passive or active flag is set.
 */
package com.valsalia.concurrent;

import com.valsalia.global.LinkedObjectList;
import com.valsalia.global.SQLState;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.Provider;
import java.security.Security;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**A class represents non database file like url(http,https,file,samba,ftp) files. */
public class RemoteFile extends DbFile {
    
	/**
	 * The protocol number given to createFile. 5 routes file operations through SmbFileAccess, 4
	 * enables option parsing in the constructor, and 3 triggers the SSL setup in createFile. Any
	 * other value uses loadContent.
	 */
	private final int protocol;

    /**Url string or file path.   */
	private String url;
	
    /**Content which is a BlockCache or an object loaded by SmbFileAccess*/
	private Object content;

	/**Recently loaded contents, looked up by url.*/
    static LinkedObjectList cache = new LinkedObjectList();

    /**
     * Both start true and are cleared once the matching library check in createFile succeeds, so
     * each check repeats until it first passes. They are shared by all instances.
     */
    private static boolean smbChecked = true, sslChecked = true;
    /**
     * Bits kept in flags2. FLAG_APPEND makes retrieveFile use an active data connection, and a
     * passive one is used otherwise. Either bit makes loadContent call fetchFtp instead of
     * URLConnection.
     */
    private static final int FLAG_APPEND = 0x001, FLAG_PASSIVE = 0x0002;
    /**
     * FLAG_DETECT_SIZE makes the FTP code ask SIZE and stop reading at that byte count. FLAG_FETCH
     * is set by fetchFtp before retrieveFile, which only sends RETR when it is present.
     */
    private static final int FLAG_DETECT_SIZE = 0x008, FLAG_FETCH = 0x0010;
    /**
     * Option bits parsed from the file name in the constructor; zero means plain URLConnection
     * loading.
     */
    private int flags2;
	
	/**
	 * Protocol 5 wraps the raw SMB object. Any other protocol wraps the fully loaded BlockCache in
	 * a MemoryDataAccess named after the file. Both use the options' lockTimeout.
	 */
	protected static BaseStream open(RemoteFile rf, int mode,FileOptions options) throws SQLException
	{
		switch(rf.protocol)
		{
		case  5:
            return SmbFileAccess.open(rf.loadRaw() ,mode,options.lockTimeout) ;
		default:
		    return new MemoryDataAccess(rf.getName(),rf.loadContent(),mode,options.lockTimeout);
		}
	}

	public int hashCode(){return url.hashCode();}
	
	public boolean equals(Object obj)
	{
		if(this ==obj)return true;
		if(!(obj instanceof RemoteFile))return false;
		// Paths are compared with BaseFile.samePath rather than as raw strings, and only
		// RemoteFile instances can be equal.
		return BaseFile.samePath(url,((RemoteFile)obj).url);
	}
	
	public boolean isParentOf(DbFile df)
	{
		if(this ==df)return true;
		if(!(df instanceof RemoteFile))return false;
		// The other file's url is passed first and this url second, so this is the parent when the
		// other url lies under it.
		return BaseFile.isSubPath(((RemoteFile)df).url,url);
	}

	public String getPath(){return url;}	

    /**
     * Strips options after ';' for protocol 4 and appends the extension when needed. The result is
     * stored as url, and the part after the last '/' goes to init as the file name. init runs last
     * so it sees the finished url.
     */
    private RemoteFile(int protocol,String fileName, String extension,FileOptions options)
    {
    	this.protocol = protocol;
    	switch(protocol)
    	{
    	case 4:
    		// For protocol 4, text after the first ';' holds lowercased options.
    		// "f.txt;mode=passive;detectsize=true" keeps url "f.txt" and sets FLAG_PASSIVE from
    		// the 'p' five chars after "mode=". "detectsize=" sits at index 13 of the 28-char
    		// option string, so the 't' at index 24 sets FLAG_DETECT_SIZE.
    		int seperator = fileName.indexOf(";");
    		if(seperator>=0)
    		{
    			String tmp = fileName.substring(seperator+1).toLowerCase();
    			fileName = fileName.substring(0,seperator);
    			// At least 11 chars must follow from "mode=" onward, so a short value such as
    			// "mode=a" is ignored. detectsize is only looked at when this test passes.
    			if( (seperator = tmp.indexOf("mode=")) >=0 && (tmp.length()-seperator)>=11)
    			{
    				if( tmp.charAt(seperator+5)=='a')flags2 |= FLAG_APPEND;
    			    else
    			    if( tmp.charAt(seperator+5)=='p')flags2 |= FLAG_PASSIVE;
    			    if((seperator=tmp.indexOf("detectsize="))>=0 &&(tmp.length()-seperator)>=12)
    			    {
    			    	if(tmp.charAt(seperator+11)=='t')flags2 |=FLAG_DETECT_SIZE;
    			    }
    			}
    		}
    		break;
    	}
		// The extension is appended unless one of two things holds. Either the name already ends
		// with "." plus the extension (ignoring case) and has something before it, or the name has
		// a '?' past its first char. "dir/data" with "csv" becomes "dir/data.csv", while
		// "data.CSV" and "q?x=1" stay as they are.
		if(fileName != null && extension!=null &&extension.length() != 0 &&!( fileName.toLowerCase().endsWith("." + extension) && fileName.length() > extension.length()+1) && fileName.indexOf('?') <=0 )
		{
			fileName = fileName +"." + extension;
		}
		this.url = fileName;
	    String tmp = fileName;

	    if(tmp != null)
	    {
		    // Only the last path segment becomes the name, so "dir/data.csv" gives "data.csv". A
		    // null name stays null.
		    int n=tmp.lastIndexOf('/');
		    if(n>= 0) tmp =tmp.substring(n+1);
	    }
		init(this, tmp,extension,options);
    }

    /**
     * Protocol 5 asks SmbFileAccess for a stream on the raw object. The others read from the
     * in-memory BlockCache, which loads the whole resource first.
     */
    protected InputStream openStream() throws SQLException {
    	switch(protocol)
		{      
    	case  5:
    		return  SmbFileAccess.getStream(loadRaw());
        default:
        	BlockCache bc = loadContent();
        	return new StoreInputStream(bc);
		}
	}

	/**
	 * For non-SMB protocols the length is only known after loadContent downloads everything. Any
	 * load failure is reported as length 0 rather than thrown.
	 */
	public long getLength (){
    	try{
		switch(protocol)
		{      
    	case  5:
        	return  SmbFileAccess.getLength(loadRaw());
		default:
			return loadContent()==null?0  :loadContent().length();
		}
    	}
    	catch(SQLException e){return 0;}
	}

	/**
	 * Only protocol 5 gives a modification time; other protocols and SMB failures give 0.
	 */
	public long getLastModified()
	{
    	try{
		switch(protocol)
		{      
    	case  5:
        	return  SmbFileAccess.getLastModified(loadRaw());
		default:
			return  0  ;
		}
    	}catch(SQLException e){return 0;}
	}

	/**
	 * Non-SMB files and failed SMB lookups both report false.
	 */
	public boolean isReadOnly()
	{
    	try{
		switch(protocol)
		{      
    	case  5:
        	return  SmbFileAccess.isReadOnly(loadRaw());
		default:
			return   false  ;
		}
    	}
		catch(SQLException e){return false;}
	}

	/**
	 * A failure from SmbFileAccess falls back to the same type value 3 that non-SMB files return.
	 */
	protected int getType()
	{
		
		switch(protocol)
		{      
    	case  5:
    		try{
        	return  SmbFileAccess.getType(loadRaw());
    		}
    		catch(SQLException e){}
    		return  3  ;  
		default:
			return   3  ;  
		}
  
	}

	/**
	 * Only SMB paths can be listed; other protocols return null rather than an empty array.
	 */
	public String[] list() throws SQLException{
		switch(protocol)
		{      
    	case  5:
            return  SmbFileAccess.list(loadRaw(),url);
		default:
			return   null  ;       
		}
	}
	
	/**
	 * Prefix type 1 opens an in-memory VirtualFile named by what follows "_memory_" and one
	 * separator char: "_memory_/t1" gives "t1", and a bare "_memory_" gives a null name. A prefix
	 * type of 2 or more is used directly as the protocol of a new file. Stored files resolve
	 * inside their archive. Anything else is appended to this url after '/' with the same
	 * protocol.
	 */
	public DbFile resolveChild(String s, String extension) throws SQLException{
		int prefixType = getPrefixType(s);
		if(prefixType ==1)
		{
			return VirtualFile.open(true,s.length()> "_memory_".length()+1 ? (s.substring("_memory_".length()+1)):null,extension,getFileOptions());
		}
		if(prefixType >=2)
		{
			return createFile(prefixType, s, extension,getFileOptions());
		}
		else
		if(isStored())
		{
			return ArchiveFile.resolvePath(this, s, extension);
		}
		if(url!=null)s = url + '/' + s;
		return createFile(protocol, s, extension,getFileOptions());
	}
	
	/**
	 * Drops the last path segment, so "a/b/c" gives "a/b". A url with no '/' past its first char
	 * gives a file with a null url, and a null url stays null.
	 */
	public DbFile getParent() throws SQLException
	{
		String tmp = url;
		if(url != null)
		{
			int n=url.lastIndexOf('/');
			if(n> 0)
			{
				tmp =url.substring(0,n);
			}
			else
			tmp = null;
		}    
        return createFile(protocol, tmp,null,getFileOptions());
	}

	/**
	 * Resolves a sibling: "a/b/c" with "d" gives "a/b/d". When the url has no '/' past its first
	 * char, the name is used unchanged.
	 */
	public DbFile resolve(String fileName,String extension) throws SQLException
	{
		if(url != null)
		{
			int n=url.lastIndexOf('/');
			if(n> 0)fileName =url.substring(0,n)+'/'+ fileName;
		}
		return createFile(protocol, fileName,extension,getFileOptions());
	}

	/**
	 * For SMB, probes prefix1000.suffix up to prefix9999.suffix in order. It returns the first
	 * name that does not exist, after releasing the raw SMB object the probe loaded. If all 9000
	 * names are taken, an error is thrown; other protocols cannot create files.
	 */
	public DbFile resolveFile(String prefix,String suffix) throws SQLException
	{
		switch(protocol)
		{      
    	case  5:
    		int number = 1000;
    		DbFile tmp;
    		while(number<=9999)
    		{
    			tmp = resolve(prefix+ number + "." + suffix,suffix);
    			if(!tmp.exists()) {
    				SmbFileAccess.release(((RemoteFile)tmp).loadRaw());
    				return tmp;
    			}
    			number++;
    		}
    		throw SQLState.SQLException("Failed to create a temporary file in " + getParent(),393216);
		default:
			throw SQLState.SQLException("url file is readonly now",40960);
		}
	}
	
	/**
	 * Only SMB files can be deleted. The delete happens here, and true is returned once
	 * SmbFileAccess returns without throwing.
	 */
	protected boolean canDelete() throws SQLException{
		switch(protocol)
		{      
    	case  5:
    		 SmbFileAccess.delete(loadRaw());
    		 return true;
		default:
			throw SQLState.SQLException("url file is readonly now",40960);
		}
	}
	
	public boolean createDirectory() throws SQLException{
		switch(protocol)
		{      
    	case  5:
    		 SmbFileAccess.createDirectory(loadRaw());
    		 return true;
		default:
			throw SQLState.SQLException("url file is readonly now",40960);
		}
	}
	
	/**
	 * df is cast to RemoteFile and both raw SMB objects go to SmbFileAccess.copy, so the source
	 * must be a RemoteFile.
	 */
	public boolean copyFrom(DbFile df) throws SQLException
	{
		switch(protocol)
		{      
    	case  5:
    		 SmbFileAccess.copy(loadRaw(),((RemoteFile)df).loadRaw());
    		 return true;
		default:
			throw SQLState.SQLException("url file is readonly now",40960);
		}
	}

    /**
     * Opens a URLConnection for reading with no user interaction. loadContent catches
     * FileNotFoundException from this call to retry with another extension case.
     */
    private InputStream openUrlStream(String url) throws IOException{
    	URL v = new URL(url);
        URLConnection urlc = v.openConnection();
        urlc.setAllowUserInteraction (false);
        if (!urlc.getDoInput ())
            urlc.setDoInput (true);
        urlc.connect();
        return urlc.getInputStream();
    }

	/**
	 * Loads the resource once per instance. Content comes from the shared cache when the url is
	 * found there. Otherwise it is downloaded completely into a BlockCache, or fetched by fetchFtp
	 * when a passive or active flag is set, then put at the front of the cache. IOExceptions
	 * become SQLExceptions.
	 */
	private BlockCache loadContent() throws SQLException
	{
		if(content==null)
		{
        	int pos = cache.indexOf(url);
        	if(pos>=0)
        	{
        		// A hit moves the entry to the front, so eviction at index 50 reaches it last.
        		content = ((RemoteFile)cache.removeAt(pos)).content;
        		cache.addFirst(this);
        	}
        	else
	    	try{
	    		if((flags2 & (FLAG_APPEND|FLAG_PASSIVE))==0)
	    		{
		    		InputStream is;
		    		try{
			    		is = openUrlStream(url);
		    		}
		    		catch(FileNotFoundException e)
		    		{
		    			// On not-found with an extension, the last extension-length chars are
		    			// replaced and the open is retried. If they differ from the extension they
		    			// become the extension, otherwise they are lowercased, so "data.CSV" with
		    			// "csv" is retried as "data.csv". If the retry also fails, the first
		    			// exception is thrown.
		    			if(getExtension()==null)throw e;
		    	        String front = url.substring(0,url.length()-getExtension().length());
		    	        String back =  url.substring(url.length()-getExtension().length()) ;
		    	        if(!back.equals(getExtension()))back = getExtension();
		    	        else
		    	        back = back.toLowerCase();
		    	        try{
		    	        	is = openUrlStream(front+back);
		    	        }
		    	        catch(FileNotFoundException e2)
		    	        {
		    	        	throw e;
		    	        }
		    		}
		    		BlockCache bc =new BlockCache(getFileOptions(),8388608);
		    		byte[] buf = new byte[ 4096 ];
		    	    long offset=0;int len;
		    	    // Copies the stream 4096 bytes at a time at growing offsets until read returns
		    	    // 0 or -1.
		    	    while((len=is.read(buf,0,buf.length))>0)
		    	    {
		    	    	bc.write(offset,buf,0,len);
		    	    	offset += len;
		    	    }
		    	    content = bc;
	    		}else
	    	    {
	    	    	content = fetchFtp(url,getFileOptions(),flags2);	
	    	    }
	    		
	            // Evicting index 50 before adding keeps the shared cache at no more than 51
	            // entries.
	            if(cache.size() > 50)cache.removeAt(50);
	    	    cache.addFirst(content);
	        }
	    	catch(IOException e)
	    	{
	    		throw SQLState.SQLException(null, e,393216);
	    	}
	    }
		return (BlockCache)content;
	}
	
    /**
     * Caches the same way as loadContent, but on a miss the raw object comes from
     * SmbFileAccess.loadObject. Every protocol-5 branch uses it.
     */
    private Object loadRaw() throws SQLException {
		if(content==null){
        	int pos = cache.indexOf(url);
        	if(pos>=0)
        	{
        		content = ((RemoteFile)cache.removeAt(pos)).content;
        		cache.addFirst(this);
        	}
	    	else
	    	{
	    		content = SmbFileAccess.loadObject(url);
	            if(cache.size() > 50)cache.removeAt(50);
	    	    cache.addFirst(content);
	        }
	    }
		return content;
	}


	/**
	 * Checks for the jcifs library when protocol is 5. For protocol 3 on a Sun VM below version
	 * 14, it registers the Sun SSL provider once. It then builds the file, splitting off an
	 * archive part when the url holds one.
	 */
	public static DbFile createFile(int protocol,String url,String extension,FileOptions options) throws SQLException
	{
        if(smbChecked && protocol==  5)
        {
        	try{
        		// A failure leaves smbChecked true, so the next protocol-5 call checks again
        		// before throwing the same error.
        		Class.forName("jcifs.smb.SmbFile");
        		smbChecked = false;
        	}
        	catch(Exception e)
        	{
        		throw SQLState.SQLException("For SAMBA support, you should download http://downloads.example/test/jcifs.jar package.",393216);
        	}
        }
        
    	if(sslChecked && protocol == 3 && SQLState.currentVMVersion < 14  //java version
    			&&  SQLState.isSunJVM()
    			)
        {
    		// The provider is created by reflection, so its class is only needed on these VMs. An
    		// SQLException thrown by its constructor is rethrown as is; other constructor failures
    		// are wrapped.
    		System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
        	try{
        		Provider sun = (Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider").getConstructor(null).newInstance(null);
            	Security.addProvider(sun);
        	}
        	catch(InvocationTargetException e)
        	{
        		Throwable t = e.getTargetException();
        		if(t instanceof SQLException)throw (SQLException)t;
        		throw SQLState.SQLException(null, t,393216);
        	}
        	catch(Exception e)
        	{
        		throw SQLState.SQLException("For SSL support, you should download http://downloads.example/test/jsse.jar package.",393216);
        	}
        	// Only reached when registration succeeded; otherwise a later call tries again.
        	sslChecked = false;
        }
		
		// A URL through an archive is split: the archive becomes its own RemoteFile and the rest is
		// resolved as a child from it, so the extension applies only to the leaf.
		int separator = findArchiveSeparator(url);
		if(separator > 0)
		{
			String tmp = url.substring(0,separator);
			RemoteFile rf = new RemoteFile(protocol,tmp,null,options);
			// When nothing follows the separator, the archive file itself is returned.
			if( url.length()> separator+1)
			{
				return rf.resolveChild(url.substring(separator+1),extension);
			}
			else
			return rf;
		}
		return new RemoteFile(protocol,url, extension,options);
	}
	
	/**
	 * Reads the two hex digits after the '%' at index, so "%41" gives 'A'. Non-hex digits throw
	 * NumberFormatException.
	 */
	private static char decodeHex(String string,int index)
	{
		char ch =(char) Integer.parseInt(string.substring(index+1,index+3),16);
		return ch;
	}

	/**
	 * Decodes %XX escapes as UTF-8 sequences of one to three bytes and leaves other chars as they
	 * are. In "%C3%A9", 0xC3 is a two-byte lead, and ((0xC3&0x1F)<<6)|(0xA9&0x3F) = 0xC0|0x29 =
	 * 0xE9. Four-byte leads, stray continuation bytes and bad hex throw IllegalArgumentException.
	 */
	private static String decodePercent(String string)
	{
		StringBuffer buf= new StringBuffer();
		char ch;
		for (int i=0,l=string.length(); i<l;)
		{
			ch = string.charAt(i);
			if (ch=='%')
			{
				try{
				ch= decodeHex(string,i);
				i = i+3;
				if ((ch &0x80)==0)
				{
					;
				}
				else
				if ((ch&0xF0)==0xE0)
				{
//	utf-8 3 bytes
					char n  = decodeHex(string,i);
					i = i+3;
					// In the three-byte form, the lead's low four bits become bits 12-15. The
					// first continuation's low six bits become bits 6-11 and the second's become
					// bits 0-5.
					ch= (char)(((ch&0x0F)<<12)|((n&0x3F)<<6));
					ch |= (decodeHex(string,i)&0x3F);
					i = i+3;
				}
				else
				if ((ch&0xE0)==0xC0)
				{
//utf-8 2 bytes
					char m  = decodeHex(string,i);
					i = i+3;
				    ch= (char)(((ch&0x1F)<<6)|(m&0x3F));
				}
				else
				{
					throw new IllegalArgumentException();
				}
				}catch(NumberFormatException e){throw new IllegalArgumentException();}
			}
			else i++;
			buf.append(ch);
		}
		return buf.toString();
	}

	/**
	 * Parses the first three digits of the final reply line, so "230 Logged in" gives 230.
	 */
	private static int readReplyCode(BufferedReader input) throws IOException
	{
		return Integer.parseInt(readReply(input).substring(0, 3));
	}
	
	/**
	 * Skips continuation lines until one starts with three digits and a space. For a "220-Welcome"
	 * then "220 Ready" greeting, only "220 Ready" is returned.
	 */
	private static String readReply(BufferedReader input) throws IOException
	{
		String statusLine;
		while (true)
		{
			statusLine = input.readLine();        // read the status line
	        if ((Character.isDigit(statusLine.charAt(0)))
	                && (Character.isDigit(statusLine.charAt(1)))
	                && (Character.isDigit(statusLine.charAt(2)))
	                && (statusLine.charAt(3) == ' '))
	            break;
		}
		return statusLine;
	}
	
	/**
	 * Sends one command line and waits for its final reply code. Replies are matched to commands
	 * only by their order on the connection.
	 */
	private static int sendCommand(BufferedReader reader,PrintStream output,String command) throws IOException
	{
		output.println(command);
		return readReplyCode(reader);
	}
	
	/**
	 * A null or empty name is a no-op success; otherwise any 2xx or 3xx reply to CWD counts as
	 * success.
	 */
	private static boolean changeDirectory(BufferedReader reader,PrintStream output,String name) throws IOException
	{
		boolean ok=true;
		if(name != null && name.length() !=0)
		{
			int code = sendCommand(reader,output,"CWD " + name);
			return code>=200 && code<400;
		}
		return ok;
	}
	
	/**
	 * Announces the local listening port for an active transfer: EPRT is tried first, and PORT
	 * follows if EPRT is not answered with 2xx. A wildcard bind address is replaced by the control
	 * socket's local address.
	 */
	private static boolean sendActivePort(Socket dftCtrlSocket,BufferedReader reader,PrintStream output,ServerSocket dataSocket) throws IOException
	{
		InetAddress ia = dataSocket.getInetAddress();
        if("0.0.0.0".equals(ia.getHostAddress())){
        	ia = dftCtrlSocket.getLocalAddress();
        }
        StringBuffer epsvcmd = new StringBuffer().append("1").append("|").
        append(ia.getHostAddress());
        int code = sendCommand(reader, output, "EPRT |"+epsvcmd+"|" +
        		ia.getHostAddress() + "|" +  dataSocket.getLocalPort() + "|");
        if (code >= 200 && code < 300) {
            return true;
        }
        
		String cmd = "PORT ";
		byte[] bytes = ia.getAddress();	
		for(int i=0;i<bytes.length;i++)
		{
			cmd = cmd + (bytes[i]&0xff) +",";
		}
		cmd = cmd + ((dataSocket.getLocalPort()>>>8)&0xFF) + ","
		+(dataSocket.getLocalPort()&0xFF);
		code = sendCommand(reader,output,cmd);
		return code >= 200 && code < 300;   
	}
	
	/**
	 * If "EPSV ALL" gets 2xx, EPSV is used and only a port is parsed; otherwise PASV supplies both
	 * address and port. A negative timeout becomes 120000 ms, the read timeout of the new socket.
	 */
	private static Socket openPassiveSocket(Socket dftCtrlSocket,String host,BufferedReader reader,PrintStream output,int timeout) throws IOException{	
		Socket dataSocket = null;
	    int code = sendCommand(reader,output,"EPSV ALL");
        if(code >= 200 && code < 300)
        {
            output.println("EPSV");
            String reply = readReply(reader);
            int code2 = Integer.parseInt(reply.substring(0, 3));
            if(code2>=200 && code2<300)
            {
                // For "229 Entering Extended Passive Mode (|||6446|)", the text is cut at the last
                // '|' and then after the one before it, leaving "6446". The data socket connects
                // to the control connection's remote address, or to host when that is null.
                String answer = reply.substring(3);
                int index = answer.lastIndexOf('|');
                if(index>0)
                {
                    answer = answer.substring(0, index);
                    index = answer.lastIndexOf('|');
                    if(index>0)
                        answer = answer.substring(index + 1);
                }
                if(index>0)
                {
                    int port = Integer.parseInt(answer.trim());
                    InetAddress ia = dftCtrlSocket.getInetAddress();
                    if(ia != null)
                        dataSocket = new Socket(ia, port);
                    else
                        dataSocket = new Socket(host, port);
                }
                else
                {
                    throw new IOException("EPSV Failed: " + reply);
                }
            }
            else
            {
                throw new IOException("EPSV Failed: " + reply);
            }
        }
        else
        {
            output.println("PASV");
            String reply = readReply(reader);
            int code2 = Integer.parseInt(reply.substring(0, 3));
            if(code2>=200 && code2<300)
            {
                String isAddr = "";
                // For "227 Entering Passive Mode (192,168,1,10,195,80)", the text inside the
                // parentheses is split on commas. The first four fields are joined with dots as
                // the host, and the last two give port 195*256+80 = 50000.
                String answer = reply.substring(3);
                int answerPort = 0;
                int index = answer.lastIndexOf(')');
                if(index > 0)
                {
                    answer = answer.substring(0, index);
                    index = answer.lastIndexOf('(');
                    if(index > 0) answer = answer.substring(index + 1);
                }
                if(index > 0)
                {
                	int i=0;
                	int j=0;
                    int cnt = 0;
                    do
                    {
                       j = answer.indexOf(',', i);
                       String block=null;
                       if(j > i)
                    	   block = answer.substring(i, j);
                       else
                       if (j < 0 && i < answer.length() )
                    	   block = answer.substring(i);
                       if (block !=null)
                       {
                        if (cnt==0)
                        	isAddr=block;
                        else
                        if (cnt<4)	
                            isAddr = isAddr + "." + block;
                        else
                            answerPort = (answerPort*256) + Integer.parseInt(block);
                        cnt++;
                       }
                       i = j+1;
                    } while(j >= 0);
                    // Anything other than exactly six fields with a positive port is rejected.
                    if(cnt == 6 && answerPort > 0)
                        dataSocket = new Socket(isAddr, answerPort);
                    else
                    {
                        throw new IOException("PASV Failed: " + reply);
                    }
                }
                else
                {
                    throw new IOException("PASV Failed: " + reply);
                }
            }
            else
            {
                throw new IOException("PASV Failed: " + reply);
            }
        }
        if(timeout<0)timeout = 120000;
        dataSocket.setSoTimeout(timeout);
        return dataSocket;
	}
	
	/**
	 * Sets up the data connection and requests the file; size[0] receives the SIZE result when
	 * FLAG_DETECT_SIZE is set. With FLAG_APPEND, a one-slot ServerSocket on a free port is
	 * announced before RETR and accepted after it. Otherwise the passive socket is opened before
	 * RETR.
	 */
	private static Socket retrieveFile(long[] size,int flags,String url,Socket ctrlSocket,String host,BufferedReader reader,PrintStream output,int timeout) throws IOException{
		Socket dataSocket=null;
		ServerSocket server=null;
   		if((flags& FLAG_APPEND)!=0){
   		    server = new ServerSocket(0,1);
   		    if(!sendActivePort(ctrlSocket,reader,output,server)) {
   			   throw new IOException("Failed to open a data socket for ftp active mode");
   		    }
        }else
      	    dataSocket = openPassiveSocket(ctrlSocket,host,reader,output,timeout);
   		
   		if((flags&FLAG_FETCH)!=0){
   		   if((flags& FLAG_DETECT_SIZE)!=0){
               output.println("SIZE " + url);
               String ftpReply = readReply(reader);
               int ftpCode = Integer.parseInt(ftpReply.substring(0,3));
               if(ftpCode >= 200 && ftpCode <300 && ftpReply.length() > 4)
                   size[0] = Long.parseLong(ftpReply.substring(4));
            }
            // RETR with the full path is tried first, and a 1xx reply means the transfer has
            // started. Only when that fails is the path split and walked with CWD.
            int ftpCode = sendCommand(reader,output,"RETR " + url);
            if(ftpCode >= 100 && ftpCode < 200){
            }else{
        	// "/pub/docs/a%20b.txt" loses its leading '/' and is decoded to "pub/docs/a b.txt",
        	// giving dir "pub/docs" and file "a b.txt". A path ending in '/' has no file and is
        	// rejected. An empty path becomes "./" and is rejected the same way.
        	String target = url;
        	if(target != null && target.length() > 1 && target.charAt(0) == '/')target = target.substring(1);
        	String file=null;
            String dir=null;
            if(target != null && target.length() !=0)
            	target = decodePercent(target);
	    	else
	    	target = "./";
            if(!target.endsWith("/")){ 
                int separator = target.lastIndexOf('/');
                if(separator > 0)                  {
                	file = target.substring(separator + 1, target.length());
                	dir =  target.substring(0, separator);
                }
                else
                	file = target;
              }  else                    
              	dir = target.substring(0, target.length() - 1);
            if(dir!=null && dir.length()==0)dir = null;
	   	 	if(file==null)throw new IOException("ftp url should contain file information");
             	
	   	 	if(dir != null)
	   	 	{
	   	 		 if(dir.indexOf('/') ==-1)
	   	 		 {
	   	 			 if(!changeDirectory(reader,output, dir)) 
		                 throw new IOException("Failed to change path to " + dir);
	   	 		 }
	   	 		 else
	   	 		 {
	                 // Each directory level gets its own CWD, stopping at the first failure.
	                 StringTokenizer tok = new StringTokenizer(dir, "/");
	                 while(tok.hasMoreTokens()) 
	                	 if(!changeDirectory(reader,output, tok.nextToken()))
	                         throw new IOException("Failed to change path to " + dir);
	   	 		 }
	   	 	}
			if((flags& FLAG_DETECT_SIZE)!=0){
            	output.println("SIZE " + url);
                String ftpReply = readReply(reader);
                ftpCode = Integer.parseInt(ftpReply.substring(0,3));
                if(ftpCode >= 200 && ftpCode <300 && ftpReply.length() > 4)
                    size[0] = Long.parseLong(ftpReply.substring(4));
	   	 	}
            ftpCode = sendCommand(reader,output,"RETR " + file);
            if(ftpCode < 100 || ftpCode >= 200){
            	throw new IOException("Failed to fetch " + url);
            }
            }
   		}
   		
   		// accept waits up to timeout ms (120000 when negative) for the server to connect. The
   		// listening socket is closed once one connection is taken.
   		if((flags&FLAG_APPEND)!=0){
   		    if(timeout<0)timeout = 120000;
   		    server.setSoTimeout(timeout);
  		    dataSocket = server.accept();
   		    dataSocket.setSoTimeout(timeout);
   		    server.close();
   		}
   		return dataSocket;
	}
	
	/**
	 * Parses host, port (21 by default), credentials and path from the url. It then logs in,
	 * switches to binary mode and copies the data connection from retrieveFile into a BlockCache.
	 * The control socket is closed in finally whatever happens.
	 */
	protected static BlockCache fetchFtp(String url,FileOptions options,int flags)throws IOException,SQLException
	{
	    URL urlObj = new URL(url);
		String host = urlObj.getHost();
        int port = urlObj.getPort();
		String userInfo = urlObj.getUserInfo();
		String target = urlObj.getPath();

        if(port <= 0) port = 21;
        String username = null,password = null;
        // User info is percent-decoded and split at the first ':', so "bob:p%40ss" gives user
        // "bob" and password "p@ss". Without user info the login is "anonymous" with an empty
        // password.
        if(userInfo != null)
        {
            userInfo = decodePercent(userInfo);
            int separator = userInfo.indexOf(':');
            if(separator == -1)username = userInfo;
            else
          {
        	username = userInfo.substring(0, separator++);
            password = userInfo.substring(separator);
          } 
        }        else username = "anonymous";
        if(password == null)
        password = "";
        
		Socket ctrlSocket = null;
	    BlockCache bc=null;
		try{
			int ftpCode;
			ctrlSocket = new Socket(host, port);
			PrintStream output = new PrintStream(ctrlSocket.getOutputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(ctrlSocket.getInputStream()));
			// The greeting must be 2xx, and USER must be answered with 3xx.
			ftpCode = readReplyCode(reader);
      	    if (ftpCode < 200 || ftpCode >= 300)
      		   throw new IOException("Failed to connect ftp server " + host + ":" + port);
			ftpCode = sendCommand(reader,output,"user "+username);
      	    if(ftpCode < 300 || ftpCode >= 400)
      		   throw new IOException("Failed to login ftp server " + host + ":" + port);
      	    
      	    // PASS is always sent after the 3xx USER reply, even with an empty password.
      	    if(password!=null){
      		   ftpCode = sendCommand(reader,output,"pass "+password);
      		   if (ftpCode < 200 || ftpCode >= 300)
      			   throw new IOException("Failed to login ftp server " + host + ":" + port);
      	    }
    		// Set binary mode.
            ftpCode = sendCommand(reader,output,"type i");
            if(ftpCode >= 200 && ftpCode < 300){
      		   // FLAG_FETCH must be set for retrieveFile to send RETR at all.
      		   if((flags&FLAG_FETCH)==0)flags |= FLAG_FETCH;

      		   long[] size = {-1};
      		   Socket dataSocket = retrieveFile(size,flags,target,ctrlSocket,host,reader,output,options.lockTimeout);
  			   InputStream is = dataSocket.getInputStream();

    		 bc=new BlockCache(options,8388608);
    		 byte[] buf = new byte[ 4096 ];
    	     long offset=0;int len;
    	     long max = Long.MAX_VALUE;
    	     // With a known size, the read stops at that byte count and a shorter transfer is an
    	     // error. Without one, the transfer ends at end of stream and the server's 2xx
    	     // completion reply confirms it.
    	     if((flags&FLAG_DETECT_SIZE)!=0 &&size[0]>=0)max = size[0];
    	     while((len=is.read(buf,0,buf.length))>0){
    	    	bc.write(offset,buf,0,len);
    	    	offset += len;
    	    	if(offset>=max)break;
    	     }
    		 is.close();
    		 dataSocket.close();
    	     
            if((flags&FLAG_DETECT_SIZE)!=0 &&size[0]>=0){
            	if(offset<size[0])throw new IOException("Failed to ftp total file");
            }else{
                ftpCode = readReplyCode(reader);
                if(ftpCode < 200 || ftpCode >= 300) throw new IOException("Failed to ftp total file");
            }
            }
            else throw new IOException("Could not set binary  transfer type");
		}
		finally
		{
			if(ctrlSocket !=null)
			{
			    ctrlSocket.close();
			}
		}
		return bc;
	}
}
