package com.valsalia.global;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams a String as UTF-16 big-endian bytes, two per char, high byte first. For 'A' it yields 0
 * then 65.
 */
public class StringByteStream
    extends InputStream {

    private int  charIndex = 0;
    private boolean pendingLowByte = false;
    private int bytesRemaining;
    private String text;

    public StringByteStream(String text) {
        this.text             = text;
        // A null text throws here.
        this.bytesRemaining   = text.length() * 2;
    }

    @Override
    public int read() throws IOException {
        int  rc;

        // At end, so return -1
        if (this.bytesRemaining == 0) {
            rc = -1;
        }
        else {
            // Decrement the number of bytes remaining
            this.bytesRemaining--;

            // Get the current character
            char currChar = this.text.charAt(this.charIndex);

            // If no low byte is pending, return the high byte
            // and prepare to return the low byte next.
            if (!this.pendingLowByte) {
                rc = (currChar & 0xFF00) >> 8;
                this.pendingLowByte = true;
            }
            else {
                // Return the low byte, move to next character
                rc = currChar & 0x00FF;
                this.charIndex++;
                this.pendingLowByte = false;
            }
        }

        return rc;
    }

    @Override
    public int available() throws IOException {
        // Exact count of bytes left, e.g. 3 after one read from a two-char string.
        return this.bytesRemaining;
    }

}
