package com.valsalia.sql.server;

import com.valsalia.sql.common.ServerInfo;

import java.util.Properties;

/**
 * The services of a server, each known by its name and its URL.
 */
public interface NamedItemList {

	/**
	 * This is the number of services that itemAt can reach.
	 */
	public int getCount();

	public ServerInfo itemAt(int index);

	/**
	 * The service of that name, or null.
	 */
	public ServerInfo find(String name);

	/**
	 * The service whose URL, once parsed, is the given one, or null.
	 */
	public ServerInfo findByConnectionString(String url);

	/**
	 * The services as the service list stores them.
	 */
	public Properties toProperties();
}
