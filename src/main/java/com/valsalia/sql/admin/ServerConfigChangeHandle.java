package com.valsalia.sql.admin;

/**
 * 服务器配置改变的处理器: a ServerConfigListener tells it when a service is added or removed
 */
public interface ServerConfigChangeHandle {
    /**
     * @param type ServerConfigListener.HANDLE_ADDED or HANDLE_REMOVED
     * @param l the service added or removed
     */
    public void configChanged(int type, com.valsalia.sql.common.ServerInfo l);
}
