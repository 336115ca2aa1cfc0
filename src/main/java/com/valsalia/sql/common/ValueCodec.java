/*
 * Converts Java values to and from a compact byte form held in a GrowableByteBuffer. Each value
 * starts with a one-byte tag, followed either by a fixed-width big-endian payload or by a 2-byte
 * count and its elements. writeValue appends one value at the buffer's current count and recurses
 * for Object[] elements; decodeValue reads one value from an offset and recurses for array
 * elements, using each element's tag to find where the next one starts. Types with no tag of their
 * own, and arrays or strings longer than 32767 items, are written with Java serialization behind a
 * 4-byte length, which decodeValue reads in its default branch. Two small helpers return a hash of
 * the current thread and build a savepoint through SavepointImpl.
 */
package com.valsalia.sql.common;

import com.valsalia.global.SQLState;
import com.valsalia.global.ValueFactory;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.global.GrowableByteBuffer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

/**
 * Writes Java values into a tagged byte format and reads them back.
 *
 **/
public class ValueCodec
{
	/**
	 * Several public names share a value with each other or with a private tag; for example, 0x02
	 * is both TAG_NULL and TAG_NULL_ALT, and 0x07 is both TAG_DATE and TAG_PRIVATE_7. decodeValue
	 * mixes both sets of names in its switches, so changing one value of such a pair breaks
	 * decoding of what writeValue produces.
	 */
	public static final byte TAG_UNKNOWN = 0x00;
	public static final byte TAG_NULL = 0x02;
	public static final byte TAG_BOOLEAN = 0x03;
	public static final byte TAG_ZERO = 0x00;
	/**
	 * 0x01 is the byte writeValue puts before a serialized object; decodeValue has no case for it
	 * and reads it through its default branch.
	 */
	public static final byte TAG_BYTE = 0x01;
	public static final byte TAG_NULL_ALT = 0x02;
	public static final byte TAG_BOOLEAN_ALT = 0x03;
	public static final byte TAG_INT = 0x04;
	public static final byte TAG_DOUBLE = 0x05;
	public static final byte TAG_LONG = 0x06;
	public static final byte TAG_DATE = 0x07; // java.sql.Date
	public static final byte TAG_TIMESTAMP = 0x08;
	public static final byte TAG_RESERVED_9 = 0x09;
	public static final byte TAG_RESERVED_10 = 0x0A;
	public static final byte TAG_RESERVED_11 = 0x0B;
	public static final byte TAG_RESERVED_12 = 0x0C;
	public static final byte TAG_RESERVED_13 = 0x0D;
	public static final byte TAG_RESERVED_14 = 0x0E;
	public static final byte TAG_RESERVED_15 = 0x0F;
	public static final byte TAG_RESERVED_16 = 0x10;
	public static final byte TAG_RESERVED_19 = 0x13;
	/**
	 * These hold the same values as TAG_PRIVATE_20, TAG_PRIVATE_21 and TAG_PRIVATE_22, which
	 * writeValue uses for Short, Byte and Character.
	 */
	public static final byte TAG_SHORT = 0x14;
	public static final byte TAG_BYTE_VALUE = 0x15; // has a value of Byte
	public static final byte TAG_CHAR = 0x16;
	public static final byte TAG_RESERVED_27 = 0x1B;
	public static final byte TAG_RESERVED_28 = 0x1C;
	public static final byte TAG_RESERVED_29 = 0x1D;
	public static final byte TAG_RESERVED_30 = 0x1E;
	public static final byte TAG_RESERVED_31 = 0x1F;
	public static final byte TAG_RESERVED_32 = 0x20;
	public static final byte TAG_RESERVED_33 = 0x21;
	// tags used by the encoding
	private static final byte TAG_PRIVATE_1 = 0x01;
	/**
	 * TAG_PRIVATE_4 to TAG_PRIVATE_8 tag Integer, Double, Long, java.sql.Date and Timestamp, with
	 * a 4-byte payload for Integer and 8 bytes for the others, high byte first.
	 */
	private static final byte TAG_PRIVATE_2 = 0x02;
	private static final byte TAG_PRIVATE_3 = 0x03;
	private static final byte TAG_PRIVATE_4 = 0x04;
	private static final byte TAG_PRIVATE_5 = 0x05;
	private static final byte TAG_PRIVATE_6 = 0x06;
	private static final byte TAG_PRIVATE_7 = 0x07;
	private static final byte TAG_PRIVATE_8 = 0x08;
	/**
	 * 0x14 to 0x18 tag Short, Byte, Character, Float and Time, and 0x19 tags a String whose 2-byte
	 * char count is followed by two bytes per char.
	 */
	private static final byte TAG_PRIVATE_20 = 0x14;
	private static final byte TAG_PRIVATE_21 = 0x15;
	private static final byte TAG_PRIVATE_22 = 0x16;
	private static final byte TAG_PRIVATE_23 = 0x17;
	private static final byte TAG_PRIVATE_24 = 0x18;
	private static final byte TAG_PRIVATE_25 = 0x19;
	/**
	 * 0x28 to 0x2b tag byte[], char[], int[] and Object[]; each carries a 2-byte element count,
	 * and Object[] adds a 4-byte total of its elements' encoded bytes.
	 */
	private static final byte TAG_PRIVATE_40 = 0x28;
	private static final byte TAG_PRIVATE_41 = 0x29;
	private static final byte TAG_PRIVATE_42 = 0x2a;
	private static final byte TAG_PRIVATE_43 = 0x2b;
	/**
	 * A Boolean is its tag alone, 0x46 for true and 0x47 for false, so it takes one byte in all.
	 */
	private static final byte TAG_PRIVATE_70 = 0x46;
	private static final byte TAG_PRIVATE_71 = (byte)0x47;

	 /**
	  * Write the standard representation of a value into a buffer.
	  *
	  * @param gbb The buffer.
	  * @param value The value.
	  *
	  * @exception SQLException Standard error policy.
	  **/
	public static final void writeValue(GrowableByteBuffer	gbb,
								 Object				value)
		 throws SQLException
	 {
		 // The value is appended at the buffer's current count, and every offset written below is
		 // relative to this start.
		 int		startPosition = gbb.count();

		 if (value == null)
		 {
			 gbb.writeByte(TAG_NULL_ALT);
			 return;
		 }

                 // Matches only when the runtime class is exactly Object[]; a String[] or other
                 // typed array matches none of these branches and goes to the serialized fallback
                 // at the end.
                 if (value.getClass().equals(Object[].class)) {

                        Object[] arrayValue = (Object[])value;
			// decodeValue reads counts back as a signed short, so 32767 is the largest count it
			// can restore. A longer array skips this branch and falls through to serialization,
			// and the same limit guards the other array and String branches.
			if (arrayValue.length <= 32767) {
				// Reserves the tag, the 2-byte count and the 4-byte byte total; the elements are
				// appended after them.
				gbb.setCount(startPosition + 1 + 2 + 4);
				byte [] buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_43;
				buf[startPosition++] = (byte) (arrayValue.length >>>  8);
				// startPosition now points at the 4-byte slot, which is filled in once the
				// elements are written.
				buf[startPosition++] = (byte) (arrayValue.length >>>  0);

				for (int i = 0; i < arrayValue.length; i++)
				{
					Object object = arrayValue[i];
					// Each element is written by a recursive call, so nested Object[] values,
					// nulls and any other supported type may appear.
					writeValue(gbb, object);
				}

				// Backfill the byte count of the elements after the item count
				int numBytes = gbb.count() - startPosition - 4;

				// Example: {1, null} starting at count 0 puts the slot at 3, the Integer takes 5
				// bytes and the null 1, so count is 13 and numBytes is 13 - 3 - 4 = 6. The buffer
				// is fetched again because the recursive writes may have grown it.
				buf = gbb.getBuffer();
				buf[startPosition++] = (byte) (numBytes >>> 24);
				buf[startPosition++] = (byte) (numBytes >>> 16);
				buf[startPosition++] = (byte) (numBytes >>>  8);
				buf[startPosition++] = (byte) (numBytes >>>  0);

				return;
			}
		} else if (	(value instanceof byte[]) ) {

			byte[]	ba = (byte[]) value;
			if (ba.length <= 32767) {
				// The bytes follow the 2-byte length unchanged; an empty array is just the three
				// header bytes.
				gbb.setCount(startPosition + 1 + 2 + ba.length);
				byte[]	buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_40;
				buf[startPosition++] = (byte) (ba.length >>>  8);
				buf[startPosition++] = (byte) (ba.length >>>  0);
				System.arraycopy(ba, 0, buf, startPosition, ba.length);
				return;
			}
		} else if (	(value instanceof String) ) {

			String	s = (String) value;
			int		sLength = s.length();

			if (sLength <= 32767) {
				// Each char takes two bytes, high byte first, with no charset conversion, so "Hi"
				// becomes 0x19, 0x00 0x02, then 0x00 0x48 0x00 0x69, seven bytes in all.
				gbb.setCount( startPosition + 1 + 2 + sLength * 2);
				byte[]	buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_25;
				buf[startPosition++] = (byte) (sLength >>>  8);
				buf[startPosition++] = (byte) (sLength >>>  0);

				for ( int i = 0; i < sLength; i++ )
				{
					char	c = s.charAt( i );

					buf[ startPosition++ ] = (byte) (c >>> 8);
					buf[ startPosition++ ] = (byte) c;
				}	

				return;
			}
		} else if (	(value instanceof Number) ) {

			// Only Integer, Double, Long, Short, Byte and Float have a fixed form; any other
			// Number subclass leaves this branch without returning and is serialized.
			if (value instanceof Integer) {

				int			iValue = ((Integer)value).intValue();

				gbb.setCount( startPosition + 1 + 4);
				byte[]	buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_4;
				// Big-endian: 258 is written as 0x04, 0x00, 0x00, 0x01, 0x02.
				buf[startPosition++] = (byte) (iValue >>> 24);
				buf[startPosition++] = (byte) (iValue >>> 16);
				buf[startPosition++] = (byte) (iValue >>> 8);
				buf[startPosition++] = (byte) iValue;
				return;
			} else if (value instanceof Double) {

				// The 64-bit pattern from SqlValueConverter.doubleToBits is stored as is, and
				// decodeValue hands the same pattern to ValueFactory.newDoubleFromLong.
				long	iValue = SqlValueConverter.doubleToBits
										(((Double)value).doubleValue());

				gbb.setCount( startPosition + 1 + 8);
				byte[]	buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_5;
				buf[startPosition++] = (byte) (iValue >>> 56);
				buf[startPosition++] = (byte) (iValue >>> 48);
				buf[startPosition++] = (byte) (iValue >>> 40);
				buf[startPosition++] = (byte) (iValue >>> 32);
				buf[startPosition++] = (byte) (iValue >>> 24);
				buf[startPosition++] = (byte) (iValue >>> 16);
				buf[startPosition++] = (byte) (iValue >>> 8);
				buf[startPosition++] = (byte) iValue;

				return;
			} else if (value instanceof Long) {

				long			iValue = ((Long)value).longValue();

				gbb.setCount( startPosition + 1 + 8);
				byte[]	buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_6;
				buf[startPosition++] = (byte) (iValue >>> 56);
				buf[startPosition++] = (byte) (iValue >>> 48);
				buf[startPosition++] = (byte) (iValue >>> 40);
				buf[startPosition++] = (byte) (iValue >>> 32);
				buf[startPosition++] = (byte) (iValue >>> 24);
				buf[startPosition++] = (byte) (iValue >>> 16);
				buf[startPosition++] = (byte) (iValue >>> 8);
				buf[startPosition++] = (byte) iValue;
				return;
			} else if (value instanceof Short) {

				short			iValue = ((Short)value).shortValue();

				gbb.setCount( startPosition + 1 + 2);
				byte[]	buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_20;
				buf[startPosition++] = (byte) (iValue >>> 8);
				buf[startPosition++] = (byte) iValue;
				return;
			} else if (value instanceof Byte) {

				gbb.setCount( startPosition + 1 + 1);
				byte[]	buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_21;
				buf[startPosition++] = ((Byte)value).byteValue();
				return;
			} else if (value instanceof Float) {

				// Float keeps its raw IEEE bits from Float.floatToIntBits, which decodeValue turns
				// back with Float.intBitsToFloat.
				int			iValue = Float.floatToIntBits(((Float)value).floatValue());

				gbb.setCount( startPosition + 1 + 4);
				byte[]	buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_23;
				buf[startPosition++] = (byte) (iValue >>> 24);
				buf[startPosition++] = (byte) (iValue >>> 16);
				buf[startPosition++] = (byte) (iValue >>> 8);
				buf[startPosition++] = (byte) iValue;
				return;
			}
		} else if (	(value instanceof Boolean) ) {
			gbb.setCount( startPosition + 1);
			byte[] buf = gbb.getBuffer();
			buf[startPosition] = ((Boolean) value).booleanValue() ?
										TAG_PRIVATE_70 :
										TAG_PRIVATE_71;
			return;
		} else if (	(value instanceof java.util.Date) ) {

			// Only java.sql.Date, Timestamp and Time have fixed forms, each storing the
			// millisecond value from getTime in 8 bytes; a plain java.util.Date matches none of
			// them and is serialized.
			if (value instanceof java.sql.Date) {

				long			iValue = ((java.sql.Date)value).getTime();

				gbb.setCount(startPosition + 1 + 8);
				byte[]	buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_7;
				buf[startPosition++] = (byte) (iValue >>> 56);
				buf[startPosition++] = (byte) (iValue >>> 48);
				buf[startPosition++] = (byte) (iValue >>> 40);
				buf[startPosition++] = (byte) (iValue >>> 32);
				buf[startPosition++] = (byte) (iValue >>> 24);
				buf[startPosition++] = (byte) (iValue >>> 16);
				buf[startPosition++] = (byte) (iValue >>> 8);
				buf[startPosition++] = (byte) iValue;
				return;
			} else if (value instanceof java.sql.Timestamp) {

				// Only getTime is written, so the Timestamp is rebuilt from its millisecond value
				// and any nanoseconds below one millisecond are not kept.
				long			iValue = ((java.sql.Timestamp)value).getTime();

				gbb.setCount(startPosition + 1 + 8);
				byte[]	buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_8;
				buf[startPosition++] = (byte) (iValue >>> 56);
				buf[startPosition++] = (byte) (iValue >>> 48);
				buf[startPosition++] = (byte) (iValue >>> 40);
				buf[startPosition++] = (byte) (iValue >>> 32);
				buf[startPosition++] = (byte) (iValue >>> 24);
				buf[startPosition++] = (byte) (iValue >>> 16);
				buf[startPosition++] = (byte) (iValue >>> 8);
				buf[startPosition++] = (byte) iValue;
				return;
			} else if ( (value instanceof java.sql.Time) ) {

				long			iValue = ((java.sql.Time)value).getTime();

				gbb.setCount(startPosition + 1 + 8);
				byte[]	buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_24;
				buf[startPosition++] = (byte) (iValue >>> 56);
				buf[startPosition++] = (byte) (iValue >>> 48);
				buf[startPosition++] = (byte) (iValue >>> 40);
				buf[startPosition++] = (byte) (iValue >>> 32);
				buf[startPosition++] = (byte) (iValue >>> 24);
				buf[startPosition++] = (byte) (iValue >>> 16);
				buf[startPosition++] = (byte) (iValue >>> 8);
				buf[startPosition++] = (byte) iValue;
				return;
			}
		} else if (	(value instanceof int [ ]) ) {

			int		[]ba = (int []) value;
			if (ba.length <= 32767) {
				// Each int takes 4 bytes, so the reserve is 3 + 4 * length; for example, {1, 2}
				// takes 11 bytes.
				gbb.setCount(startPosition + 1 + 2 + ba.length * 4);
				byte[]	buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_42;
				buf[startPosition++] = (byte) (ba.length >>>  8);
				buf[startPosition++] = (byte) (ba.length >>>  0);

				for (int i = 0; i < ba.length; i++) {
					
					buf[startPosition++] = (byte) (ba[i] >>> 24);
					buf[startPosition++] = (byte) (ba[i] >>> 16);
					buf[startPosition++] = (byte) (ba[i] >>>  8);
					buf[startPosition++] = (byte) (ba[i] >>>  0);
				}

				return;
			}
                } else if (	(value instanceof char [ ]) ) {

			char	[]ca = (char []) value;
			if (ca.length <= 32767) {
				// Same layout as a String, two bytes per char, but with tag 0x29 so that it
				// decodes as a char[].
				gbb.setCount( startPosition + 1 + 2 + ca.length * 2);
				byte[]	buf = gbb.getBuffer();
				buf[startPosition++] = TAG_PRIVATE_41;
				buf[startPosition++] = (byte) (ca.length >>>  8);
				buf[startPosition++] = (byte) (ca.length >>>  0);

				for (int i = 0; i < ca.length; i++) {
					
					buf[startPosition++] = (byte) (ca[i] >>>  8);
					buf[startPosition++] = (byte) (ca[i] >>>  0);
				}

				return;
			}
		} else if (	(value instanceof Character) ) {

			char			iValue = ((Character)value).charValue();

			gbb.setCount( startPosition + 1 + 2);
			byte[]	buf = gbb.getBuffer();
			buf[startPosition++] = TAG_PRIVATE_22;
			buf[startPosition++] = (byte) (iValue >>> 8);
			buf[startPosition++] = (byte) iValue;
			return;
		}

		 // This fallback covers anything not returned above: tag 0x01, then a 4-byte length, then
		 // the ObjectOutputStream bytes.
		 gbb.writeByte((byte)0x01);
		 startPosition++; // TAG_BYTE

		 // Reserves the 4 length bytes, which are filled in after serialization from how far the
		 // count has moved.
		 gbb.setCount(startPosition + 4);

		 ObjectOutputStream	oos = null;
		 try
		 {
			 oos = new ObjectOutputStream( gbb );
			 oos.writeObject(value);
			 oos.flush();
		 } catch (IOException ioe) {
			 // Any IOException while writing, such as a NotSerializableException for a value that
			 // cannot be serialized, is reported as an SQLException.
			 throw SQLState.transferValueException(value, "a byte[] object");
		 } finally {
			 try {
				 // Errors while closing are ignored, so only a failure while writing is reported.
				 if (oos != null) { oos.close(); }
			 } catch (IOException _ioe) {}
		 }

		 // Backfill for length field, based on what we wrote

		 int numBytes = gbb.count() - startPosition - 4;
		 // numBytes counts only the serialized bytes, not the tag or the length field, and
		 // decodeValue's default branch reads exactly this many.
		 byte[] buf = gbb.getBuffer();
		 buf[startPosition++] = (byte) (numBytes >>> 24);
		 buf[startPosition++] = (byte) (numBytes >>> 16);
		 buf[startPosition++] = (byte) (numBytes >>>  8);
		 buf[startPosition++] = (byte) (numBytes >>>  0);
	 }

	 /**
	  * Read the standard representation of a value from a GrowableByteBuffer.
	  *
	  * @param gbb The GrowableByteBuffer.
	  *
	  * @return The value.
	  **/
	 public static Object readValue(GrowableByteBuffer gbb)
		 throws SQLException
		 {
			 // Decodes one value from offset 0, so the buffer must begin with a tag; any bytes
			 // after that value are not read.
			 return decodeValue( gbb.getBuffer(), 0, gbb.count() );
		 }

	 /** Decode a value given an array and a starting position.
	  */
	 public static Object decodeValue( byte[] ba, int startPosition, int length )
		 throws SQLException
	 {
                // The tag byte is consumed here, so in every case startPosition points at the
                // first payload byte. How many bytes are read is decided by the tag and the counts
                // in the data, not by length.
                switch( ba[startPosition++] )
		 {
			case TAG_NULL_ALT:
				return null;
			case TAG_BOOLEAN_ALT:
			{
				// Any nonzero byte after the tag reads as true.
				boolean  		value = ba[startPosition] != 0;
				return value ? Boolean.TRUE : Boolean.FALSE;
			}
			case TAG_INT:
			{
				// Masking each byte with 0xFF stops sign extension before shifting, so the bytes
				// 0x00 0x00 0x01 0x02 give 258.
				int			value =
				(
					((ba[startPosition+3]) & 0xFF)
					+ ((ba[startPosition+2] & 0xFF)<<8)
					+ ((ba[startPosition+1] & 0xFF)<<16)
					+ ((ba[startPosition] & 0xFF)<<24)
				);
				return ValueFactory.newInteger(value);
			}
			case TAG_DOUBLE:
			{
				// The masks use 0xFFL so each byte is widened to long before shifting; with an
				// int, shifts of 32 or more would wrap around.
				long		lgValue =
				(
					((ba[startPosition+7])&0xFFL)
					+ ((ba[startPosition+6]&0xFFL)<<8)
					+ ((ba[startPosition+5]&0xFFL)<<16)
					+ ((ba[startPosition+4]&0xFFL)<<24)
					+ ((ba[startPosition+3]&0xFFL)<<32)
					+ ((ba[startPosition+2]&0xFFL)<<40)
					+ ((ba[startPosition+1]&0xFFL)<<48)
					+ ((ba[startPosition]&0xFFL)<<56)
				);

				return ValueFactory.newDoubleFromLong(lgValue);
			}
			case TAG_LONG:
			{
				long  		value =
				(
					((ba[startPosition+7])&0xFFL)
					+ ((ba[startPosition+6]&0xFFL)<<8)
					+ ((ba[startPosition+5]&0xFFL)<<16)
					+ ((ba[startPosition+4]&0xFFL)<<24)
					+ ((ba[startPosition+3]&0xFFL)<<32)
					+ ((ba[startPosition+2]&0xFFL)<<40)
					+ ((ba[startPosition+1]&0xFFL)<<48)
					+ ((ba[startPosition]&0xFFL)<<56)
				);

				return ValueFactory.newLong(value);
			}
			case TAG_PRIVATE_23:
			{
				int		value =
				(
					((ba[startPosition+3]) & 0xFF)
					+ ((ba[startPosition+2] & 0xFF)<<8)
					+ ((ba[startPosition+1] & 0xFF)<<16)
					+ ((ba[startPosition] & 0xFF)<<24)
				);
				return new Float( Float.intBitsToFloat( value ) );
			}
			case TAG_PRIVATE_41:
			{
				// The count is read as a signed short, which holds every count writeValue allows,
				// up to 32767.
				short		len = (short) (((ba[startPosition+1] & 0xFF) <<  0) +
										   ((ba[startPosition] & 0xFF) <<  8));
				int			i;
				startPosition += 2;
				char		[]ca = new char[len];
				for (i = 0; i < len; i++) {
					
					ca[i] = (char) (((ba[startPosition+1] & 0xFF) <<  0) +
								     ((ba[startPosition] & 0xFF) <<  8));
					startPosition += 2;
				}

				return ca;
						
			}						
			case TAG_PRIVATE_42:
			{
				short		len = (short) (((ba[startPosition+1] & 0xFF) <<  0) +
										   ((ba[startPosition] & 0xFF) <<  8));
				int			i;
				startPosition += 2;
				int			[]ia = new int[len];
				for (i = 0; i < len; i++) {

					ia[i] = 
					(
						((ba[startPosition+3]) & 0xFF)
						+ ((ba[startPosition+2] & 0xFF)<<8)
						+ ((ba[startPosition+1] & 0xFF)<<16)
						+ ((ba[startPosition] & 0xFF)<<24)
					);
					startPosition += 4;
				}

				return ia;						
			}						

			case TAG_PRIVATE_25:
			{
				short		len = (short) (((ba[startPosition+1] & 0xFF) <<  0) +
										   ((ba[startPosition] & 0xFF) <<  8));
				int			i;
				startPosition += 2;
				// The StringBuffer is sized to the char count, and each pair of bytes becomes one
				// char.
				StringBuffer sb = new StringBuffer( len );
				for (i = 0; i < len; i++) {
					
					sb.append( (char) (((ba[startPosition+1] & 0xFF) <<  0) +
								     ((ba[startPosition] & 0xFF) <<  8)));
					startPosition += 2;
				}

				return sb.toString();
			}
                        case TAG_PRIVATE_40:
                        {
				short		len = (short) (((ba[startPosition+1] & 0xFF) <<  0) +
										   ((ba[startPosition] & 0xFF) <<  8));

				startPosition += 2;

				byte[]	value = new byte[ len ];
				// Copies the payload into a new array, so the result does not share the source
				// array.
				System.arraycopy( ba, startPosition, value, 0, len ); 

				return value;
                        }

			case TAG_PRIVATE_20:
				// Short, Byte and Character are read straight from the bytes after the tag.
				return new Short((short) (((ba[startPosition+1] & 0xFF) <<  0) + ((ba[startPosition] & 0xFF) <<  8)));
			case TAG_PRIVATE_21:
				return new Byte(ba[startPosition]);
			case TAG_PRIVATE_22:
				return new Character((char) (((ba[startPosition+1] & 0xFF) <<  0) + ((ba[startPosition] & 0xFF) <<  8)));
			case TAG_PRIVATE_24:
			{
				long		lgValue =
				(
					((ba[startPosition+7])&0xFFL)
					+ ((ba[startPosition+6]&0xFFL)<<8)
					+ ((ba[startPosition+5]&0xFFL)<<16)
					+ ((ba[startPosition+4]&0xFFL)<<24)
					+ ((ba[startPosition+3]&0xFFL)<<32)
					+ ((ba[startPosition+2]&0xFFL)<<40)
					+ ((ba[startPosition+1]&0xFFL)<<48)
					+ ((ba[startPosition]&0xFFL)<<56)
				);
				return new java.sql.Time( lgValue );
			}
			case TAG_PRIVATE_7:
			{
				long		lgValue =
				(
					((ba[startPosition+7])&0xFFL)
					+ ((ba[startPosition+6]&0xFFL)<<8)
					+ ((ba[startPosition+5]&0xFFL)<<16)
					+ ((ba[startPosition+4]&0xFFL)<<24)
					+ ((ba[startPosition+3]&0xFFL)<<32)
					+ ((ba[startPosition+2]&0xFFL)<<40)
					+ ((ba[startPosition+1]&0xFFL)<<48)
					+ ((ba[startPosition]&0xFFL)<<56)
				);
				return ValueFactory.newDate(lgValue);
			}
			case TAG_PRIVATE_8:
			{
				long		lgValue =
				(
					((ba[startPosition+7])&0xFFL)
					+ ((ba[startPosition+6]&0xFFL)<<8)
					+ ((ba[startPosition+5]&0xFFL)<<16)
					+ ((ba[startPosition+4]&0xFFL)<<24)
					+ ((ba[startPosition+3]&0xFFL)<<32)
					+ ((ba[startPosition+2]&0xFFL)<<40)
					+ ((ba[startPosition+1]&0xFFL)<<48)
					+ ((ba[startPosition]&0xFFL)<<56)
				);
				return ValueFactory.newTimestamp(lgValue);
			}
			case TAG_PRIVATE_70:
				return Boolean.TRUE;
			case TAG_PRIVATE_71:
				return Boolean.FALSE;

			case TAG_PRIVATE_43:
			{
				// Reads the element count, then skips the 4-byte byte total, because each
				// element's size is worked out from its own tag below.
				short		len = (short) (((ba[startPosition+1] & 0xFF) <<  0) +
										   ((ba[startPosition] & 0xFF) <<  8));
				startPosition += 2;

				Object[]	objectArray = new Object[len];
				// skip the byte count of the elements written after the item count
				startPosition += 4;
				for (int i = 0; i < len; i++) {	
					int interior_len = -1;
					// Peeks at the element's tag without consuming it, to learn how many bytes the
					// element spans so the cursor can move on to the next one.
					switch( ba[startPosition] )
					 {
						case TAG_NULL_ALT:
						case TAG_PRIVATE_70:
						case TAG_PRIVATE_71:
							// nulls and boolean types
                            interior_len = 1;
							break;
						// Sizes include the tag byte: 2 for a Byte, 5 for an Integer or Float, and
						// 9 for any 8-byte payload.
						case TAG_BOOLEAN_ALT:
						case TAG_PRIVATE_21:
							interior_len = 2;
							break;
						case TAG_INT:
						case TAG_PRIVATE_23:
							interior_len = 5;
							break;
						case TAG_DOUBLE:
						case TAG_LONG:
						case TAG_DATE:
						case TAG_TIMESTAMP:
						case TAG_PRIVATE_24:
							interior_len = 9;
							break;
						case TAG_PRIVATE_20:
						case TAG_PRIVATE_22:
							interior_len = 3;
							break;
						case TAG_PRIVATE_40:
                        	// A byte[] spans its tag, its 2-byte count and that many bytes, for
                        	// example 3 + 10 = 13 for ten bytes.
                        	interior_len = 3 + (int) (((ba[startPosition+2] & 0xFF) <<  0) +
							   ((ba[startPosition+1] & 0xFF) <<  8));
							break;
						case TAG_PRIVATE_43:
							// A nested Object[] spans its tag, 2-byte count, 4-byte total and that
							// total; for example, {7} spans 7 + 5 = 12 bytes.
							interior_len = 7 +
							(int) (((ba[startPosition+6] & 0xFF) <<  0) +
							   ((ba[startPosition+5] & 0xFF) <<  8) +
							   ((ba[startPosition+4] & 0xFF) <<  16) +
							   ((ba[startPosition+3] & 0xFF) <<  24));
							break;
                        case TAG_PRIVATE_42:
							// An int[] spans 3 header bytes plus 4 per element.
							interior_len = 3 + (((int) (((ba[startPosition+2] & 0xFF) <<  0) +
										  ((ba[startPosition+1] & 0xFF) <<  8)))*4);
							break;
                        case TAG_PRIVATE_25: // strings and character arrays
                        case TAG_PRIVATE_41:
                        	// Strings and char arrays use two bytes per char, so "Hi" spans 3 + 2
                        	// * 2 = 7.
                        	interior_len = 3 + (((int) (((ba[startPosition+2] & 0xFF) <<  0) +
										  ((ba[startPosition+1] & 0xFF) <<  8)))*2);
							break;							
						default:
							// serialized object: tag and 4-byte length before the data
							interior_len = 5 +
							(int) (((ba[startPosition+4] & 0xFF) <<  0) +
							   ((ba[startPosition+3] & 0xFF) <<  8) +
							   ((ba[startPosition+2] & 0xFF) <<  16) +
							   ((ba[startPosition+1] & 0xFF) <<  24));
					}
					// The recursive call starts at the element's tag, so it consumes that tag just
					// as a top-level decode would.
					objectArray[i] = decodeValue(ba, startPosition, interior_len);
					startPosition += interior_len;
					length -= interior_len;
				}
				return objectArray;
			}

			default:
			{
				// Reached for tag 0x01 from writeValue's fallback and for any tag without its own
				// case; the next 4 bytes give the length of the serialized data.
				int		len = (int) (((ba[startPosition+3] & 0xFF) <<  0) +
										   ((ba[startPosition+2] & 0xFF) <<  8) +
										   ((ba[startPosition+1] & 0xFF) <<  16) +
										   ((ba[startPosition] & 0xFF) <<  24));

				startPosition += 4;

				ObjectInputStream	ois = null;
				java.io.ByteArrayInputStream bais = null;
				try
				{
					 // The stream covers exactly len bytes after the length field, so readObject
					 // reads no further into what follows.
					 bais = new java.io.ByteArrayInputStream(ba, startPosition, len);
					 ois = new ObjectInputStream( bais );

					 // readObject builds whatever class the stream names, and that class must be
					 // loadable here, or ClassNotFoundException is raised.
					 return ois.readObject();
				} catch (ClassNotFoundException cnfe) {
					 // Both kinds of failure become an SQLException carrying the same numeric
					 // code.
					 throw SQLState.SQLException
									( "Class not found: " +  (cnfe.toString() + " while reading serialized object")
								, 393216 );
				} catch (IOException ioe) {
					 throw SQLState.SQLException
									( ioe.toString() + " while reading serialized object"
								, 393216);
				} finally {
					 // Each close is tried on its own and its errors are ignored, so a close
					 // failure never replaces the returned value or an error already thrown.
					 try {
						 if (ois != null) ois.close();
					 } catch (IOException _ioe) {}
					 try {
						 if (bais != null) bais.close();
					 } catch (IOException _ioe) {}
				}
			}
	 }
     }

	 //
	 // Returns the hash code of the current thread, made non-negative
	 // by negating it when it is negative.
	 //
	 public static int getCurrentThreadHash()
	 {
		 int hash = Thread.currentThread().hashCode();

		 // For example, -42 becomes 42; a hash that is already non-negative is returned unchanged.
		 if (hash < 0)
			 hash = -hash;

		 return hash;
	 }
	 
	 /**
	  * Passes both arguments unchanged to SavepointImpl.create and returns what it builds; an
	  * SQLException from it propagates to the caller.
	  */
	 public static java.sql.Savepoint createSavepoint(int savepointId, String savepointName) throws SQLException
	 {
	 	return SavepointImpl.create(savepointId, savepointName); 
	 }
}
