package com.valsalia.sql.common;

/**
 * Describes a server's product, version and connection properties.
 **/
public interface ServerInfo
{

	public String getProductName();

	public String getVersion();

	public boolean isReadOnly();

	public boolean isSecure();

	public String getCharsetName();
}
