/*
 * Buffers writes to a logical byte stream in one window of `cache`, which covers positions
 * cacheStart to cacheEnd. The stream's full content lives in a growable in-memory buffer when the
 * mode asks for in-memory temps, and otherwise in a temporary stream created on the first write
 * that needs it. Writes that touch or extend the dirty window are copied in place. Any other write
 * flushes the window first and starts a new one, or goes straight to the store when it is larger
 * than the window. Reads flush first, then load the aligned block that holds the requested offset.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.GrowableByteBuffer;

import java.sql.SQLException;

public class BlockCache
{
  private FileOptions mode;
  private GrowableByteBuffer memBuffer = null;
  private BaseStream backing = null;

  private byte[] cache; 
  /**
   * cacheOffset is where the window begins inside `cache`; cacheSize is how many bytes of it the
   * window may use.
   */
  private int cacheOffset, cacheSize;

  private int maxSize;
  private boolean dirty = false;
  /**
   * -1 in both marks an empty window; a loaded window holds positions cacheStart..cacheEnd
   * inclusive.
   */
  private long cacheStart = -1, cacheEnd = -1;
  
  public BlockCache(final FileOptions mode)
  {
    this.mode = mode;
    if (mode.isTempInMemory())
      memBuffer = new GrowableByteBuffer();
  }

  public BlockCache(final FileOptions mode, int maxSize)
  {
    this(mode); 
    this.maxSize = maxSize;
    // The window starts at 4 KiB; write() can enlarge it while a single write stays under maxSize
    // - 8192.
    setBuffer(new byte[4 * 1024], 0, 4 * 1024);
  }
  
  public void setBuffer(byte[] b, int offset, int size)
  {
    // Swapping the array invalidates any loaded range, so the window is reset to empty.
    cacheEnd = cacheStart = -1;
    cache = b;
    cacheOffset = offset;
    cacheSize = size;
  }
  
  @Override
  protected void finalize()
  {
    release();
  }
  
  public void release()
  {
    if (backing != null)
    {
      try
      {
        backing.close();
      }
      catch (SQLException ex)
      {
        ;
      }
      backing = null;
    }
    memBuffer = null;
    mode = null;
    cache = null;
  }

  public void flushDirty()
      throws SQLException
  {
    if (dirty)
    {
      if (memBuffer != null)
      {
        // The buffer's count is raised before copying, so the window's last byte falls inside it;
        // for example, cacheEnd 99 needs a count of at least 100.
        if (memBuffer.count() < cacheEnd + 1)
          memBuffer.setCount((int)(cacheEnd + 1));
        System.arraycopy(cache, cacheOffset, memBuffer.getBuffer(), (int)cacheStart,
                         (int)(cacheEnd - cacheStart) + 1);
      }
      else
      {
        if (backing == null)
          backing = FileFactory2.createTemp("HXTT", mode);
        backing.writeRangeAt(cacheStart, cache, cacheOffset, (int)(cacheEnd - cacheStart) + 1);        
      }
      dirty = false;
    }
  }
  
  public long length()
      throws SQLException
  {
    long l = 0;
    if (memBuffer != null)
      l = memBuffer.count();
    else if (backing != null)
      l = backing.length();
    // Dirty bytes not yet flushed can lie past the stored end, so the reported length covers them
    // too.
    if (dirty && cacheEnd + 1 > l)
      l = cacheEnd + 1;
    return l;
  }
  
  public void setLength(long l)
      throws SQLException
  {
    // Below cacheSize, the dirty window is clipped instead of flushed: it is dropped if it starts
    // at or after l, or else cut to end at l - 1. The store is then emptied, so only the clipped
    // window remains as content.
    if (l < cacheSize)
    {
      if (dirty)
      {
        if (cacheStart + 1 > l)
          dirty = false;
        else if (cacheEnd + 1 > l)
          cacheEnd = l - 1;
      }
      if (memBuffer != null)
        memBuffer.setCount(0);
      else if (backing != null)
      {
        backing.close();
        backing = null;
      }
    }
    else
    {
      flushDirty();
      if (memBuffer != null)
        memBuffer.setCount((int)l);
      else if (backing != null)
        backing.truncateAt(l);
    }
  }
  
  public void write(long position, byte[] B, int offset, int length)
      throws SQLException
  {
    if (dirty)
    {
      // The write joins the dirty window only if it starts inside it or directly after it and
      // still fits in cacheSize; with window 0..99 and cacheSize 4096, a 10-byte write at 100 is
      // copied in and cacheEnd becomes 109.
      if (position < cacheStart || position > cacheEnd + 1 || cacheSize < (int)(position - cacheStart) + length)
        flushDirty();
      else
      {
        System.arraycopy(B, offset, cache, cacheOffset + (int)(position - cacheStart), length);
        if (position + length - 1 > cacheEnd)
          cacheEnd = position + length - 1;
        return;
      }
    }
    // grow the cache so that the whole write fits into it
    if (length > cacheSize && length < maxSize - 8192)
    {
      // cacheSize takes the new array's length, so later writes of this size fit without growing
      // again.
      cache = ArrayUtil.copyBytes(cache, 0, cacheSize, length + 8192);
      cacheSize = cache.length;
    }
    if (length <= cacheSize)
    {
      System.arraycopy(B, offset, cache, cacheOffset, length);
      dirty = true;
      cacheStart = position;
      cacheEnd = cacheStart + length - 1;
    }
    else
    {
      if (memBuffer != null)
      {
        if (memBuffer.count() < position + length)
          memBuffer.setCount((int)(position + length));
        System.arraycopy(B, offset, memBuffer.getBuffer(), (int)position, length);
      }
      else
      {
        if (backing == null)
          backing = FileFactory2.createTemp("HXTT", mode);
        backing.writeRangeAt(position, B, offset, length);
      }
      // A direct write that overlaps the loaded window makes its copy stale, so the window is
      // emptied and the next read reloads it.
      if (position <= cacheEnd && position + length > cacheStart)
        cacheEnd = cacheStart = -1;
    }
  }

  public int read(long offset, byte[] b, int start, int len)
      throws SQLException
  {
    // With no store yet, the window is the only data, and offsets outside it report -1.
    if (backing == null && memBuffer == null)
    {
      if (offset < cacheStart || offset > cacheEnd)
        return -1;
    }
    else
    {
      flushDirty();
      if (offset < cacheStart || offset > cacheEnd)
      {
        int n;
        // The offset is rounded down to a multiple of cacheSize; for example, offset 5000 with
        // cacheSize 4096 loads from 4096.
        long actualOffset = offset / cacheSize * cacheSize;
        if (memBuffer != null)
        {
          n = cacheSize;
          if (actualOffset + n > memBuffer.count())
            n = memBuffer.count() - (int)actualOffset;
          System.arraycopy(memBuffer.getBuffer(), (int)actualOffset, cache, cacheOffset, n);
        }
        else
          n = backing.readRangeAt(actualOffset, cache, cacheOffset, cacheSize);
        cacheStart = actualOffset;
        cacheEnd = actualOffset + n  - 1;
        if (offset < cacheStart || offset > cacheEnd)
          return -1;
      }
    }
    // handled is the number of bytes the window holds from offset onward. A shortfall is filled by
    // a recursive read at cacheEnd + 1, which loads the next block, and the partial count is kept
    // when that read returns -1.
    int handled = (int)(cacheEnd - offset) + 1;
    if (handled >= len)
    {
      System.arraycopy(cache, cacheOffset + (int)(offset - cacheStart), b, start, len);
      return len;
    }
    else
    {
      System.arraycopy(cache, cacheOffset + (int)(offset - cacheStart), b, start, handled);
      int tmp = read(cacheEnd + 1, b, start + handled, len - handled);
      if (tmp > 0)
        handled += tmp;
      return handled;
    }
  }
  
  public void fillCache(long offset)
      throws SQLException
  {
    // Dirty data is written out before the window is replaced, so no buffered write is lost.
    if (dirty)
      flushDirty();
    if (offset < cacheStart || offset > cacheEnd)
    {
      int n;
      long actualOffset = offset / cacheSize * cacheSize;
      if (memBuffer != null)
      {
        n = cacheSize;
        if (actualOffset + n > memBuffer.count())
          n = memBuffer.count() - (int)actualOffset;
        System.arraycopy(memBuffer.getBuffer(), (int)actualOffset, cache, cacheOffset, n);
      }
      else
        n = backing.readRangeAt(actualOffset, cache, cacheOffset, cacheSize);
      cacheStart = actualOffset;
      cacheEnd = actualOffset + n  - 1;
    }
  }  
  
}
