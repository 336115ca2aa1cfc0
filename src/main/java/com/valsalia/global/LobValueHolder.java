package com.valsalia.global;

import java.sql.SQLException;

/**
 * A large object whose value can be replaced, e.g. by the stream or writer it handed out
 * when that is closed.
 */
public interface LobValueHolder {

	/**
	 * Store the value at the given 1-based position.
	 */
	void setValue(int index, Object value) throws SQLException;
}
