/*
 * Keeps a per-column cache of row keys for a table and offers static helpers that maintain a list
 * file naming other data files, one per line. addToIndex fills the cache under the object's lock,
 * sizing it on first use from the column count of the table handle or cursor. findRows reads it
 * back, merging one extra slot with the requested columns. importFileList reads the list file and
 * resolves each line to a file, exportFileList appends lines for a list of files, and
 * truncateBefore removes the line for one file while keeping the lines after it.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.FileFactory2;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.concurrent.RealFile;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.global.EncodingUtils;

import java.sql.SQLException;

public abstract class CachedTable
{
	/**
	 * One list of keys per column, plus one more slot at the index equal to the column count; null
	 * until the first key is added, and each slot stays null until that column receives a key.
	 */
	protected transient ObjectArrayList[] indexCache = null;

	/** @inheritDoc */
	@Override
	protected void finalize() throws SQLException
	{
		// Runs close when the collector reclaims the object, so close may run a second time after
		// an explicit call.
		close();
	}

	/**
	 * Releases the resources of this object.
	 */
	public abstract void close() throws SQLException;

	/**
	 * The name of the table, under which a transaction caches it.
	 */
	public abstract String getTableName();

	/**
	 * 为指定表添加列索引. <br>
	 * 
	 * @param table
	 *            表的处理器
	 * @param columnIndex
	 *            列索引
	 * @param key
	 *            记录索引值
	 */
	protected void addToIndex(Object table, int columnIndex, Object key) throws SQLException
	{
		// Null keys are never cached.
		if (key != null)
		{
			// The table argument must be an AbstractCursor or a TableHandle; any other type fails
			// the cast.
			int cc = table instanceof AbstractCursor ? ((AbstractCursor) table).getColumnCount() : ((TableHandle) table).getColumnCount();
			synchronized (this)
			{
				if (indexCache == null)
				{
					// Sized to the column count plus one so that slot cc, which findRows reads
					// first, exists; the size is fixed by whichever table adds the first key.
					indexCache = new ObjectArrayList[cc + 1];
				}
				if (indexCache[columnIndex] == null)
				{
					indexCache[columnIndex] = new ObjectArrayList(8);
				}
				// Keeps each key once per column; the check is a linear scan of that column's
				// list.
				if (!indexCache[columnIndex].contains(key))
				{
					indexCache[columnIndex].add(key);
				}
			}
		}
	}

	public ObjectArrayList findRows(Object table, int columns[], boolean isADS) throws SQLException
	{
		ObjectArrayList ret = new ObjectArrayList();
		// With no cache at all the result is an empty list.
		if (indexCache != null)
		{
			int cc = table instanceof AbstractCursor ? ((AbstractCursor) table).getColumnCount() : ((TableHandle) table).getColumnCount();
			// Slot cc, one past the last column, is merged first and without a duplicate check.
			if (indexCache[cc] != null)
			{
				for (int i = 0; i < indexCache[cc].size(); i++)
				{
					Object ad = indexCache[cc].get(i);
					// RowDescriptor entries are returned only when isADS is set and every other
					// key only when it is clear, so one call never mixes the two kinds.
					if (ad instanceof RowDescriptor)
					{
						if (isADS) // only need ADS order
						{
							ret.add(ad);
						}
					}
					else
					{
						if (!isADS) // only need key order
						{
							ret.add(ad);
						}
					}
				}
			}
			// Columns are merged in the order given, skipping entries already collected; for
			// example, with isADS false, slot cc holding [k1] and column 2 holding [k1, k2],
			// columns {2} yields [k1, k2].
			for (int i = 0; i < columns.length; i++)
			{
				int ci = columns[i];
				if (indexCache[ci] != null)
				{
					for (int j = 0; j < indexCache[ci].size(); j++)
					{
						Object ad = indexCache[ci].get(j);
						if (!ret.contains(ad))
						{
							if (ad instanceof RowDescriptor)
							{
								if (isADS) // only need ADS order
								{
									ret.add(ad);
								}
							}
							else
							{
								if (!isADS) // only need key order
								{
									ret.add(ad);
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 文件列表的输入. 从列表文件导入所有文件. <br>
	 * 
	 * @param list
	 *            列表(会往此列表添加数据文件)
	 * @param mdx
	 *            数据文件
	 * @param mode
	 *            打开模式
	 * @param charset
	 *            编码
	 * @throws SQLException
	 *             导入错误
	 */
	public static final int importFileList(ObjectList list, DbFile mdx, int mode, String charset) throws SQLException
	{
		// Counts only files newly added to the list; a missing list file returns 0 without opening
		// anything.
		int cnt = 0;
		if (mdx.isFile())
		{
			BaseStream is = FileFactory2.open(mdx, 6, mode, new FileOptions(0, null, null, null));
			int bytesRead;
			int offset = 0;
			GrowableByteBuffer baos = new GrowableByteBuffer(100);
			byte[] buff = new byte[512];
			// Each pass reads one line into baos from offset, and offset advances by the bytes
			// consumed until the stream reports none.
			while ((bytesRead = is.copyLinesTo(offset, baos, buff)) > 0)
			{
				offset += bytesRead;
				String line = baos.decode(charset);
				baos.reset();
				// Blank lines are skipped.
				if (line == null || line.length() == 0)
				{
					continue;
				}
				// 尝试查找文件
				DbFile f;
				// In a list with the cgp extension, a line with a dot after its first character is
				// resolved as written and any other line is resolved with "ntx" passed as the
				// extension, so "ORDERS" goes to resolve("ORDERS", "ntx") while "ORDERS.IDX" is
				// resolved as is.
				if ("cgp".equalsIgnoreCase(mdx.getExtension()))
				{
					if (line.indexOf('.') > 0)
					{
						// 后缀不是cgp
						f = mdx.resolve(line);
					}
					else
					{
						// 后缀也是cgp
						f = mdx.resolve(line, "ntx");
					}
				}
				else
				{
					// 后缀不是cgp
					f = mdx.resolve(line);
				}
				// Lines naming a file that does not exist, or one already in the list, are
				// ignored.
				if (f.isFile())
				{
					if (!list.contains(f))
					{
						list.add(f);
						cnt++;
					}
				}
			}
			is.closeStore();
			is = null;
			buff = null;
		}
		return cnt;
	}

	public static final int exportFileList(ObjectList list, DbFile mdx, int mode, String charset) throws SQLException
	{
		// Only a RealFile target is written; for any other target the method returns 0 and writes
		// nothing.
		int cnt = 0;
		if (mdx instanceof RealFile)
		{
			GrowableByteBuffer baos = new GrowableByteBuffer(100);
			for (int i = 0; i < list.size(); i++)
			{
				DbFile f = (DbFile) list.get(i);
				// Entries that are not existing RealFile instances are left out of the output.
				if (f instanceof RealFile && f.isFile())
				{
					String lines = null;
					// An entry in the list file's own directory is written as its bare name; for
					// example, with the list at /data/a.cgp, /data/b.ntx is written as b.ntx.
					if (SqlValueConverter.valuesEqual(mdx.getParent(), f.getParent()))
					{
						lines = f.getName();
					}
					else
					{
						lines = f.getPath();

						String p = mdx.getParentPath();
						// Otherwise the list file's parent path is stripped as a prefix, failing
						// that the parent directory's path plus one separator character is
						// stripped, and if neither is a prefix the full path is written.
						if (p != null && lines.startsWith(p))
						{
							lines = lines.substring(p.length());
						}
						else
						{
							String rootPath = ((RealFile) mdx.getParent()).getFile().getPath();
							String subPath = ((RealFile) f).getFile().getPath();
							if (subPath.startsWith(rootPath))
							{
								// skip the separator after the root path
								lines = subPath.substring(rootPath.length() + 1);
							}
						}
					}
					// Each entry is encoded in the given charset and ends with CR LF.
					baos.write(EncodingUtils.encode(lines, charset));
					baos.writeByte((byte) '\r');
					baos.writeByte((byte) '\n');
				}
			}
			if (baos.count() > 0)
			{
				// The collected lines are appended after the current end of the list file; nothing
				// is opened when no entry qualified.
				BaseStream re = FileFactory2.open(mdx, 3, mode, new FileOptions(0, null, null, null));
				long fl = re.length();
				re.writeRangeAt(fl, baos.ensureCapacity(baos.count()), 0, baos.count());
				re.closeStore();
				// Returns 1 only when the list file already had content before this append, and 0
				// when its length was zero.
				if (fl > 0)
				{
					cnt = 1;
				}
			}
		}
		return cnt;
	}

	public static final void truncateBefore(DbFile mdx, DbFile lastPart2Truncate, int mode, String charset) throws SQLException
	{
		int bytesRead;
		// Does nothing when the list file does not exist.
		if (mdx.isFile())
		{
			BaseStream is = FileFactory2.open(mdx, 1, mode, new FileOptions(0, null, null, null));
			int offset = 0;
			GrowableByteBuffer baos = new GrowableByteBuffer(100);
			byte buff[] = new byte[512];
			// Stays -1 until the line naming lastPart2Truncate is found, then holds the position
			// where each later line is written back.
			long truncatePos = -1;
			while ((bytesRead = is.copyLinesTo(offset, baos, buff)) > 0)
			{
				// After the match, each later line is rewritten starting where the matched line
				// began and followed by CR LF, so the matched line is overwritten and the rest
				// move up.
				if (truncatePos >= 0)
				{
					baos.writeByte((byte) '\r');
					baos.writeByte((byte) '\n');

					is.writeRangeAt(truncatePos, baos.getBuffer(), 0, baos.count());
					truncatePos += baos.count();
					baos.reset();
				}
				else
				{
					String line = baos.decode(charset);
					baos.reset();
					// Blank lines before the match are skipped but still advance offset.
					if (line == null || line.length() == 0)
					{
						offset += bytesRead;
						continue;
					}
					// 尝试查找文件
					DbFile f = null;
					// Uses the same resolution rule as importFileList, so a line matches only if
					// it resolves to the same file there.
					if ("cgp".equalsIgnoreCase(mdx.getExtension()))
					{
						if (line.indexOf('.') > 0)
						{
							// 后缀不是cgp
							f = mdx.resolve(line);
						}
						else
						{
							// 后缀也是cgp
							f = mdx.resolve(line, "ntx");
						}
					}
					else
					{
						// 后缀不是cgp
						f = mdx.resolve(line);
					}
					// Only the first matching line is recorded; lines after it are copied, not
					// compared.
					if (f.equals(lastPart2Truncate))
					{
						// start of the matching line
						truncatePos = offset;
					}
				}
				offset += bytesRead;
			}
			// Cuts off whatever remains past the last rewritten line.
			if (truncatePos > 0)
			{
				is.truncateAt(truncatePos);
			}
			is.closeStore();
			is = null;
			buff = null;
			// A position of 0 means the matched line started the file and no line followed it, so
			// the file is deleted instead of being left empty.
			if (truncatePos == 0)
			{
				mdx.delete();
			}
		}
	}
}
