/*
 * Contract for registering and removing handlers of server configuration changes; its two
 * constants carry the values 1 and 2.
 */
package com.valsalia.sql.admin;

/**
 * 用于登记服务器配置改变的处理器
 */
public interface ServerConfigListener {
    public static final int HANDLE_ADDED = 1;
    public static final int HANDLE_REMOVED = 2;

    /**
     * 增加配置改变处理器
     */
    public void addServerConfigChangeHandle(ServerConfigChangeHandle handle);

    /**
     * 删除配置改变处理器
     */
    public void removeServerConfigChangeHandle(ServerConfigChangeHandle handle);
}
