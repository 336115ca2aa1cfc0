package com.valsalia.global;

import java.io.UnsupportedEncodingException;

/**
 * Turns Strings into bytes and bytes into Strings in a named character set.
 * A null or unsupported character set name means the platform default.
 */
public class EncodingUtils {

	private
	EncodingUtils() { }

	/**
	 * Return the bytes of the String in the character set.
	 */
	public	static	final	byte[]	encode( String value, String encoding )
	{
		if ( encoding != null )
		{
			try {
				// An unknown name falls back to the platform default instead of failing, so the
				// bytes may not be in the named set.
				return value.getBytes( encoding );
			} catch (UnsupportedEncodingException e) {
				// use the platform default
			}
		}

		return value.getBytes();
	}

	/**
	 * Return the String that all the bytes make in the character set.
	 */
	public	static	final	String	decode( byte[] bytes, String encoding )
	{
		// A null array throws NullPointerException.
		return decode( bytes, 0, bytes.length, encoding );
	}

	/**
	 * Return the String that a range of the bytes makes in the character set.
	 */
	public	static	final	String	decode( byte[] bytes, int offset, int length, String encoding )
	{
		if ( encoding != null )
		{
			try {
				return new String( bytes, offset, length, encoding );
			} catch (UnsupportedEncodingException e) {
				// use the platform default
			}
		}

		return new String( bytes, offset, length );
	}

	/**
	 * Return the characters that the bytes make in the character set.
	 */
	public	static	final	char[]	decodeChars( byte[] bytes, String encoding )
	{
		return decode( bytes, encoding ).toCharArray();
	}

	/**
	 * Replace every occurrence of target in text by replacement; no pattern syntax.
	 */
	public	static	final	String	replaceAll( String text, String target, String replacement )
	{
		// String.replace matches target as literal text, unlike String.replaceAll, which takes a
		// regular expression.
		return text.replace( target, replacement );
	}
}
