package com.valsalia.global;

/**
 * Implementers of <code>StringAppender</code> provide
 * {@link #appendTo(StringBuffer sb)}, which appends text onto a
 * {@link StringBuffer}.
 */
public interface StringAppender {
	/**
	 * Appends text to the given buffer.
	 * 
	 * @param buf
	 *            where text will be appended.
	 * @return the resulting StringBuffer.
	 */
	StringBuffer appendTo(StringBuffer buf);
}
