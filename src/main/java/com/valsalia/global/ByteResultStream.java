package com.valsalia.global;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

/**
 * 写入字节的输出流，关闭时将已写入的字节数组交给对应的{@link LobValueHolder}<br>
 */
public class ByteResultStream extends ByteArrayOutputStream {
	LobValueHolder sink;

	public ByteResultStream(LobValueHolder sink) {
		this.sink = sink;
	}

	public void close() throws IOException {
		super.close();
		if (sink != null) {
			try {
				// On close the whole written content goes to the holder at position 1; an
				// SQLException from the holder is rethrown as an IOException.
				sink.setValue(1, toByteArray());
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
	}

}
