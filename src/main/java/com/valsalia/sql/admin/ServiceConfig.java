/*
 * A server registry whose service list is loaded from and saved to a properties file, by default
 * urlconfig.properties in the user's home directory. Updates with ref true and successful removals
 * rewrite the whole file from toProperties.
 */
package com.valsalia.sql.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.Properties;

public class ServiceConfig extends com.valsalia.sql.server.ServerRegistry {

	private String configPath = null;

	/**
	 * 加载properties文件，失败不会产生异常，而是返回一个没有信息的property
	 */
	protected static Properties loadProperties(String filePath) {
		File localFile = new File(filePath);
		Properties prop = new Properties();
		try {
			// A missing file is created empty, so a first run loads no settings; any failure is
			// printed and whatever was read is returned.
			if (!localFile.exists()) {
				localFile.createNewFile();
			}
			prop.load(new FileInputStream(filePath));
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return prop;
	}

	/**
	 * 根据port和dbPaths创建,并从配置文件加载服务设置
	 * 
	 * @param id
	 * @param port
	 * @param dbPaths
	 * @param cfgFilePath 配置文件路径,为null时使用用户目录下的urlconfig.properties
	 */
	public ServiceConfig(com.valsalia.sql.common.TransactionHandler ap, String id, int port, String dbPaths, String cfgFilePath) {
		super(ap, id, port, dbPaths);
		configPath = cfgFilePath;
		if (configPath == null) {
			// The file path falls back to the user's home directory when none is given.
			configPath = System.getProperty("user.home") + File.separator + "urlconfig.properties";
		}
		System.out.println("Load service setting from " + configPath);
		Properties prop = loadProperties(configPath);
		loadProperties(prop);
	}

	/**
	 * 更新服务,ref为true时保存连接设置
	 * 
	 * @param p
	 *            服务描述
	 * @param ref
	 *            true时保存连接设置
	 */
	@Override
	public synchronized void updateService(com.valsalia.sql.common.ServerInfo p, boolean ref) {
		super.updateService(p, ref);
		if (ref) {
			saveProperties();
		}
	}

	/**
	 * 停止并移除服务,移除成功后保存配置
	 */
	public synchronized com.valsalia.sql.common.ConnectionPool removeConnection(com.valsalia.sql.common.ConnectionPool toRemove) throws SQLException {
		if (toRemove == null)
			return null;
		// An active pool is closed before it is removed from the registry.
		if (toRemove.isActive())
			toRemove.close();
		toRemove = super.removeConnection(toRemove);
		// A null result from the superclass means nothing was removed, so the file is left
		// unchanged.
		if (toRemove != null)
			saveProperties();
		return toRemove;
	}

	/**
	 * 当服务器列表有变化时，更新配置文件
	 */
	private void saveProperties() {
		try {
			// Write failures are ignored, so a failed save leaves no trace.
			toProperties().store(new FileOutputStream(configPath), "");
		} catch (Exception ex) {
		}
	}
}
