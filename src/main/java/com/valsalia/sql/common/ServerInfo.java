package com.valsalia.sql.common;

/**
 * A service of the server: its name, its URL, whether it starts with the server, and whether and
 * where it keeps a log.
 **/
public interface ServerInfo
{

	public String getName();

	public String getRawUrl();

	public boolean isAutoRun();

	public boolean isLogEnabled();

	/**
	 * Where the service keeps its log, when isLogEnabled is true.
	 */
	public String getLogFile();
}
