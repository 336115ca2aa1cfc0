package com.valsalia.global;

import java.io.CharArrayWriter;
import java.sql.SQLException;

/**
 * Collects written characters and hands them to the LobValueHolder
 * when closed.
 */
public class LobWriter
    extends CharArrayWriter {

    /**
     * May be null; then close only closes the buffer.
     */
    LobValueHolder sink;
    public LobWriter(LobValueHolder sink) {
        this.sink = sink;
    }

    @Override
    public void close() {
        // The buffer is still readable after close, so toCharArray works here.
        super.close();
        if (sink != null) {
            try {
                // Any SQLException from the holder is rethrown unchecked, since close declares
                // no checked exception.
                sink.setValue(1, toCharArray());
            }
            catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
