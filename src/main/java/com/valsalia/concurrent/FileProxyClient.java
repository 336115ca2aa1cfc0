/*
 * Acts as a blocking client for a file proxy service over one TCP socket. Each request writes a
 * one-byte command and fixed-width arguments, flushes, and then blocks on the reply. Integers are
 * 4 bytes, longs 8 bytes, and strings carry a 4-byte length prefix ahead of ISO-8859-1 bytes. The
 * constructor must finish a handshake before any request: it sends the protocol id and expects the
 * same string back. Request methods are synchronized because they share the socket streams and one
 * 1024-byte scratch buffer; interleaved calls would mix two messages on the wire.
 */
package com.valsalia.concurrent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.EncodingUtils;

public class FileProxyClient
{
  // command set of FileProxy service
  
  private final static byte COMMAND_OPEN = 'O';
  private final static byte COMMAND_CLOSE = 'C';
  private final static byte COMMAND_LOCK = 'S';
  private final static byte COMMAND_UNLOCK = 's';
  private final static byte COMMAND_AVAILABLE = 'c';
  private final static byte COMMAND_FILE_SIZE = 'G';
  
  private final static byte COMMAND_READ = 'R';
  private final static byte COMMAND_WRITE = 'W';
  private final static byte COMMAND_LENGTH = 'L';
  
  private final static byte COMMAND_LOCK_REGION = 'T';
  private final static byte COMMAND_UNLOCK_REGION = 'U';
  
  private final static String protocolId = "FileProxy Connection1.0";
  
  /**
   * Every fixed-width value and every short string passes through this one scratch buffer.
   */
  private final static int bufferSize = 1024;
  private byte[] buffer = new byte[bufferSize];

  private Socket socket;
  private InputStream input;
  private OutputStream output;
  
  private void readFully(byte[] bytes, int index, int len)
      throws IOException
  {
    if (len > 0)
    {
      int read;
      // Loops until len bytes have arrived; a read of zero bytes just retries, and end of stream
      // (-1) leaves the loop early.
      while ( (read = input.read(bytes, index, len)) >= 0)
      {
        if (read <= 0)
          continue;
        len -= read;
        index += read;
        if (len <= 0)
          break;
      }
      // Running out of stream before len bytes arrive means the reply was cut off, which is
      // reported as an IOException.
      if (len > 0)
        throw new IOException("Failed to get response message from FileProxy.");
    }
    return;
  }

  private void writeByte(byte byteValue)
      throws IOException
  {
    buffer[0] = byteValue;
    output.write(buffer, 0, 1);
  }

  private void writeInt(int n)
      throws IOException
  {
    ByteUtil.writeUint(n, buffer, 0, 4);
    output.write(buffer, 0, 4);
  }

  private void writeLong(long value)
      throws IOException
  {
    ByteUtil.writeLong(value, buffer, 0, 8);
    output.write(buffer, 0, 8);
  }

  private void writeBytes(byte[] bytes, int offset, int len)
      throws IOException
  {
    // Byte runs are framed by their length, so the peer knows how much to read.
    writeInt(len);
    output.write(bytes, offset, len);
  }

  private void writeString(String str)
      throws IOException
  {
    byte[] bytes = EncodingUtils.encode(str, "ISO8859_1");
    writeBytes(bytes, 0, bytes.length);
  }
  

  private void writeBoolean(boolean value)
    throws IOException
  {
     writeByte(value? (byte)1: (byte)0);
  }
  
  private void flush()
      throws IOException
  {
    output.flush();
  }
  
  private int readInt() throws IOException
  {
    readFully(buffer, 0, 4);
    return ByteUtil.readUintAt(buffer, 0, 4);
  }
  
  private long readLong() throws IOException
  {
    readFully(buffer, 0, 8);
    return ByteUtil.readLong(buffer, 0, 8);
  }
  
  private boolean readBoolean() throws IOException
  {
    readFully(buffer, 0, 1);
    return buffer[0] != 0;
  }
  
  private String readString() throws IOException
  {
    int len = readInt();
    if (len < 0)
      throw new IOException("Invalid response message from FileProxy.");
    // Strings up to the buffer size are decoded in place; longer ones are read in buffer-sized
    // chunks into a growing stream, for example 2500 bytes as 1024 + 1024 + 452.
    if (len <= buffer.length)
    {
      readFully(buffer, 0, len);
      return EncodingUtils.decode( buffer, 0, len, "ISO8859_1");
    }
    ByteArrayOutputStream received = new ByteArrayOutputStream(buffer.length * 2);
    while (len > 0)
    {
      int n = Math.min(len, buffer.length);
      readFully(buffer, 0, n);
      received.write(buffer, 0, n);
      len -= n;
    }
    byte[] bytes = received.toByteArray();
    return EncodingUtils.decode( bytes, 0, bytes.length, "ISO8859_1");
  }
    
  public boolean isClosed()
  {
    // The socket is nulled only by close(), so a client that failed in its constructor never
    // exists to be asked.
    return socket == null;
  }
  
  public FileProxyClient(String host, int portNumber)
      throws IOException
  {
    try
    {
      socket = new Socket(host, portNumber);
    }
    catch (UnknownHostException e)
    {
      throw new IOException(e.getMessage());
    }

    input = socket.getInputStream();
    output = socket.getOutputStream();
    // The 8-second timeout applies only to the handshake, so a port with no proxy behind it fails
    // instead of hanging. Setting it to 0 afterwards lets later requests wait without limit.
    socket.setSoTimeout(8000);
    writeString(protocolId);
    flush();
    if (!protocolId.equals(readString()))
      throw new IOException("Failed to find out "+ protocolId + " service on port " + portNumber +
                            "of " + host + ".");
    socket.setSoTimeout(0);
  }

  public synchronized void close()
      throws IOException
  {
    if (socket != null)
    {
      // The close command is sent before the socket closes, so the service learns of the
      // disconnect.
      writeByte(COMMAND_CLOSE);
      flush();
      output = null;
      input = null;
      socket.close();
      socket = null;
    }
  }
  
  protected synchronized boolean isAvailable(long tag)
      throws IOException
  {
    writeByte(COMMAND_AVAILABLE);
    writeLong(tag);
    flush();
    return readBoolean();
  }

  protected synchronized long openFile(String path, int mode)
      throws IOException
  {
    writeByte(COMMAND_OPEN);
    writeString(path);
    writeInt(mode);
    flush();
    return readLong();
  }

  public synchronized int getFileSize(final File file)
  {
    if (isClosed())
      return -1;
    try
    {
      writeByte(COMMAND_FILE_SIZE);
      writeString(file.getAbsolutePath());
      flush();
      return readInt();
    }
    catch (IOException ex)
    {
      // Both a closed client and a communication failure yield -1, so callers cannot tell the two
      // apart.
      return -1;
    }
  }

  protected synchronized boolean lockRange(long tag, long range)
      throws IOException
  {
    writeByte(COMMAND_LOCK);
    writeLong(tag);
    writeLong(range);
    flush();
    return readBoolean();
  }

  protected synchronized boolean unlockRange(long tag, long range)
      throws IOException
  {
    writeByte(COMMAND_UNLOCK);
    writeLong(tag);
    writeLong(range);
    flush();
    return readBoolean();
  }

  protected synchronized int readAt(long offset, byte[] theData, int startAt, int num2read)
      throws IOException
  {
    writeByte(COMMAND_READ);
    writeLong(offset);
    writeInt(num2read);
    flush();
    int dataReturnedLen = readInt();
    // The reply's length prefix must lie between 0 and num2read, so the payload can never run past
    // the caller's range of theData.
    if (dataReturnedLen < 0 || dataReturnedLen > num2read)
      throw new IOException("Invalid response message from FileProxy.");
    readFully(theData, startAt, dataReturnedLen);
    return dataReturnedLen;
  }

  protected synchronized int writeAt(long offset, byte[] theWrittenData, int writeOffset, int howManyByteToWrite)
      throws IOException
  {
    writeByte(COMMAND_WRITE);
    writeLong(offset);
    writeBytes(theWrittenData, writeOffset, howManyByteToWrite);
    flush();
    return readInt();
  }

  protected synchronized long queryLength(long tag)
      throws IOException
  {
    writeByte(COMMAND_LENGTH);
    writeLong(tag);
    flush();
    return readLong();
  }
  
  protected synchronized boolean tryLockRegion(long start, long len, long timeout, boolean share)
      throws IOException
  {
    writeByte(COMMAND_LOCK_REGION);
    writeLong(start);
    writeLong(len);
    writeLong(timeout);
    // The share flag travels as one byte: 1 for shared, 0 for exclusive.
    writeBoolean(share);
    flush();
    return readBoolean();
  }
  
  protected synchronized boolean releaseRegion(long start, long len, long pid)
      throws IOException
  {
    writeByte(COMMAND_UNLOCK_REGION);
    writeLong(start);
    writeLong(len);
    writeLong(pid);
    flush();
    return readBoolean();
  }
  
}
