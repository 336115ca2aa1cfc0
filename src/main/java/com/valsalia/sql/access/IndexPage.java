/*
 * Reads, searches and rewrites the B-tree index pages of an Access database file. Each page's
 * entry boundaries come from a bitmap and are held in an offset list. Optionally, all entries on a
 * page share a prefix that only the first entry stores in full. The search methods
 * (collectMatches, collectRange, deleteEntry, insertEntry) walk down from a page by reading each
 * entry's trailing child page number, then follow tailPage for keys past the last entry. Insertion
 * goes through splitPage, which either places a key in free space or divides the page into two new
 * halves, and hands the halves' last keys back so the parent can link them. The page whose number
 * equals statement.paramCount is treated as the root: it is split in place and turned back into a
 * leaf when emptied.
 */
package com.valsalia.sql.access;

import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.concurrent.BaseStream;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.IntList;
import com.valsalia.global.IntTransformer;
import com.valsalia.global.SQLState;
import com.valsalia.paradox.ByteArrayList;
import com.valsalia.sql.ColumnRef;
import com.valsalia.sql.Condition;
import com.valsalia.sql.CompositeCondition;
import com.valsalia.sql.SingleCondition;

import java.sql.SQLException;

/**
 * Index page of an Access database. Page type 3 is an intermediate page whose
 * entries end with a child page number, type 4 a leaf page.
 */
class IndexPage extends AccessPage
    implements IntTransformer {
  /**
   * Unused bytes on the page, mirrored in bytes 2-3. insertBytes and removeEntryAt keep this field
   * and those bytes in step.
   */
  int freeSpace;
  /**
   * Read from bytes 4-7. buildPage writes the owning page's number into the same bytes.
   */
  int parentPage;
  /**
   * Offset of the prevPage field: 8, or 12 when isNonZero(format) holds. The setters write the
   * three 4-byte links relative to it.
   */
  int headerLength;
  int prevPage;
  int nextPage;
  /**
   * Page holding keys beyond the last entry, or 0 when there is none. Every search method visits
   * it after the entry loop completes.
   */
  int tailPage;
  /**
   * Number of leading bytes shared by every entry. Entry 0 stores them, and later entries are
   * stored without them.
   */
  int prefixLength;
  /**
   * Copy of the shared prefix. readEntry refreshes it whenever it reads entry 0, so it is only
   * current after entry 0 has been read.
   */
  byte[] prefix;
  short sequence;
  /**
   * offsets[i] is the start of entry i and offsets[i+1] its end. allocate() therefore exceeds the
   * entry count by one, and a value of 1 means an empty page.
   */
  IntList offsets;

  /**
   * Returns match flags: bit 1 when the key matches, bit 2 when it lies past
   * the searched keys, bit 4 when it lies before them.
   */
  private static final int searchKey(byte[] data, int offset, int length, byte[][] keys,
                                     int operator) throws SQLException {
    // Starts in the middle of the key list, covering the whole range. For 5 keys this is middle 2,
    // low 0, high 4.
    return searchKeyRange(data, offset, length, keys, operator, (keys.length - 1) / 2, 0,
                          keys.length - 1);
  }

  /**
   * The result is built from flag bits: 0 means the data lies between two searched keys without
   * equalling one of them.
   */
  private static final int searchKeyRange(byte[] data, int offset, int length,
                                          byte[][] keys, int operator, int middle,
                                          int low, int high) throws SQLException {
    // Operator 98 matches every entry without comparing anything.
    if (operator == 98) {
      return 1;
    }
    // When data is null (a null ascending column), the outcome depends on how compareBytes treats
    // a null array.
    int cmp = ArrayUtil.compareBytes(data, offset, length, keys[middle]);
    switch (operator) {
      // Compares only against the middle key. An Integer.MAX_VALUE result from compareBytes also
      // counts as a match.
      case 38:
        if (cmp == 0 || cmp == Integer.MAX_VALUE) {
          return 1;
        }
        if (cmp > 0) {
          return 2;
        }
        return 4;
      // Steps upward from the middle key while the data is not below it. Trace with keys
      // {10,20,30}: data 25 moves past 20 to 30 and matches because it is below the last key. Data
      // 35 returns 2. Data 5 returns 4 at the first step.
      case 41:
        if (cmp == 0) {
          return 1;
        }
        if (middle < high) {
          if (cmp >= 0) {
            return searchKeyRange(data, offset, length, keys, operator, middle + 1, low,
                                  high);
          }
          return 4;
        }
        if (cmp <= 0) {
          return 1;
        }
        return 2;
      // Binary search over sorted keys. Trace with keys {10,20,30} and data 25: middle 1 is
      // greater, so the search moves to 2. There 25 is less, so high becomes 1 and the range
      // closes. Because middle 2 is not the first key, the result is 0, meaning between keys.
      case 40:
        int next;
        if (cmp == 0) {
          return 1;
        } else {
          if (cmp > 0) {
            low = middle + 1;
          } else {
            high = middle - 1;
          }
          // The range has closed when low exceeds high, or when the midpoint stops moving.
          next = (low + high) / 2;
          if (low > high || next == middle) {
            if (cmp > 0) {
              if (middle < keys.length - 1) {
                return 0;
              }
              return 2;
            } else {
              if (middle > 0) {
                return 0;
              }
              return 4;
            }
          }
          return searchKeyRange(data, offset, length, keys, operator, next, low, high);
        }
      // Every other operator maps the single comparison to flags through ColumnRef.
      default:
        return ColumnRef.toMatchFlags(cmp, operator);
    }
  }

  /**
   * Builds a copy of criteria for descending index columns, whose stored bytes are bit-inverted so
   * their order runs backwards. Ascending columns share the original operator and key arrays.
   */
  protected static CompositeCondition reverseCriteria(AccessDatabase database,
                                            AccessStatement statement, CompositeCondition criteria) {
    int count = criteria.operators.length;
    int[] operators = new int[count];
    for (int i = 0; i < operators.length; ++i) {
      if (!statement.descending[i]) {
        operators[i] = criteria.operators[i];
      }
      else {
        // These operators keep their code. The paired codes below are swapped because inverting
        // the bytes turns the order around.
        switch (criteria.operators[i]) {
          case 30:
          case 36:
          case 37:
          case 38:
          case 40:
          case 41:
          case 98:
            operators[i] = criteria.operators[i];
            break;
          case 32:
            operators[i] = 33;
            break;
          case 33:
            operators[i] = 32;
            break;
          case 34:
            operators[i] = 35;
            break;
          case 35:
            operators[i] = 34;
            break;
          // Unlisted operators leave the slot at its initial 0.
          default:
            break;
        }
      }
    }
    CompositeCondition reversed = new CompositeCondition(operators, criteria.columns, criteria.values);
    byte[] swap;
    int column;
    int entry;
    // Each key is inverted byte by byte so it can be compared directly with the stored inverted
    // descending key bytes.
    for (column = 0; column < criteria.keyBytes.length; ++column) {
      if (!statement.descending[column]) {
        reversed.keyBytes[column] = criteria.keyBytes[column];
      }
      else {
        reversed.keyBytes[column] = new byte[criteria.keyBytes[column].length][];
        for (entry = 0; entry < criteria.keyBytes[column].length; ++entry) {
          if (criteria.keyBytes[column][entry] != null) {
            int length = criteria.keyBytes[column][entry].length;
            // Text keys (types -1 and 12) get one extra trailing byte, left at 0. This matches the
            // zero byte that makeCriteriaFor appends after inverted text.
            switch (database.fields[statement.columnIndexes[criteria.columns[column]]].
                    getType()) {
              case -1:
              case 12:
                ++length;
                break;
              default:
                break;
            }
            reversed.keyBytes[column][entry] = new byte[length];
            for (int pos = 0; pos < criteria.keyBytes[column][entry].length; ++pos) {
              reversed.keyBytes[column][entry][pos] =
                  (byte) (~criteria.keyBytes[column][entry][pos]);
            }
          }
        }
        // Inversion reverses the order of a key list. For operators 40 and 41, whose searches
        // assume ascending order, the list is flipped back. For example, {a,b,c} becomes
        // {~c,~b,~a}.
        switch (criteria.operators[column]) {
          case 40:
          case 41:
            for (entry = 0; entry < criteria.keyBytes[column].length / 2; ++entry) {
              swap = reversed.keyBytes[column][entry];
              reversed.keyBytes[column][entry] =
                  reversed.keyBytes[column][criteria.keyBytes[column].length - 1 - entry];
              reversed.keyBytes[column][criteria.keyBytes[column].length - 1 - entry] = swap;
            }
            break;
          default:
            break;
        }
      }
    }
    return reversed;
  }

  /**
   * Returns the first column's flags ORed into 1. Bit 1 is cleared as soon as any column fails,
   * and checking stops early at a failing column or at one lying past its keys. For two columns
   * where the first matches and the second does not, 1|1 stays 1, then bit 1 is removed, giving 0.
   */
  private static int evaluateCriteria(BlockReader reader, AccessDatabase database,
                                      AccessStatement statement, CompositeCondition criteria) throws
      SQLException {
    int result = 1;
    for (int i = 0; i < criteria.columns.length; ++i) {
      int column = criteria.columns[i];
      // A negative slice length marks a null ascending column, so no buffer is passed.
      int flags = searchKey(reader.flags[column] < 0 ?
                            (byte[]) null : reader.buffer, reader.indices[column],
                            reader.flags[column], criteria.keyBytes[i],
                            criteria.operators[i]);
      // Only the first column decides the before/past bits that steer the tree walk.
      if (i == 0) {
        result |= flags;
      }
      if ( (flags & 1) == 0) {
        if ( (result & 1) != 0) {
          --result;
        }
        break;
      }
      if ( (flags & 2) != 0) {
        break;
      }
    }
    return result;
  }

  /**
   * Exposes entry start offsets so ArrayUtil's indexed binary searches can treat the page as a
   * sorted array of entries.
   */
  @Override
  public int transform(int index) {
    return this.offsets.resolve(index);
  }

  /**
   * Rebuilds the complete key bytes of entry index, including its trailing page bytes.
   */
  private static byte[] readEntry(IndexPage page, int index) throws SQLException {
    int start = page.transform(index);
    int end = page.transform(index + 1);
    byte[] entry;
    if (page.prefixLength == 0) {
      entry = new byte[end - start];
      ArrayUtil.copyBytesInto(page.data, start, entry, 0, end - start);
    }
    else if (index == 0) {
      entry = new byte[end - start];
      ArrayUtil.copyBytesInto(page.data, start, entry, 0, end - start);
      ArrayUtil.copyBytesInto(entry, 0, page.prefix, 0, page.prefixLength);
    }
    else {
      entry = new byte[end - start + page.prefixLength];
      ArrayUtil.copyBytesInto(page.prefix, 0, entry, 0, page.prefixLength);
      ArrayUtil.copyBytesInto(page.data, start, entry, page.prefixLength,
                               end - start);
    }
    return entry;
  }

  /**
   * Splits one entry into per-column key slices in reader.indices and reader.flags, skipping
   * each column's one-byte flag. The length is -1 for a null ascending column and 0 for a null
   * descending column.
   */
  private static void loadEntryQuery(BlockReader reader, AccessDatabase database,
                                     AccessStatement statement, byte[] prefix,
                                     IndexPage page, int index) throws
      SQLException {
    // Entry 0 and pages without a prefix are sliced directly in page.data.
    reader.buffer = page.data;
    int start = page.transform(index);
    int end = page.transform(index + 1);
    if (page.prefixLength > 0) {
      if (index == 0) {
        // Entry 0 must be at least as long as the prefix it supplies. Otherwise the page is
        // rejected.
        if (end - start < page.prefixLength) {
          throw SQLState.SQLException(
              "An invalid Access compressed index page " + page.pageNumber,
              139264);
        }
        // The prefix argument is refreshed from entry 0, so later entries in the same pass are
        // rebuilt with it.
        ArrayUtil.copyBytesInto(reader.buffer, start, prefix, 0, page.prefixLength);
      }
      else {
        // Later entries are rebuilt in the reusable reader.cache, so reader.buffer no longer points
        // into the page until the next call.
        int length = page.prefixLength + end - start;
        if (reader.cache == null || reader.cache.length < length) {
          reader.cache = new byte[length];
        }
        reader.buffer = reader.cache;
        ArrayUtil.copyBytesInto(prefix, 0, reader.buffer, 0, page.prefixLength);
        ArrayUtil.copyBytesInto(page.data, start, reader.buffer,
                                 page.prefixLength, end - start);
        start = 0;
        end = length;
      }
    }
    // The last 4 bytes of an entry are the page reference read by the callers. For intermediate
    // pages, the 4 bytes before them are also outside the key.
    reader.offset = end - 4;
    end -= 4;
    if (page.getPageType() == 3) {
      end -= 4;
    }
    for (int col = 0; col < statement.columnIndexes.length; ++col) {
      ColumnValue column = database.fields[statement.columnIndexes[col]];
      // Each slice starts after the column's flag byte. The flag byte is 0xFF (-1) for a null
      // descending column and 0 for a null ascending one.
      reader.indices[col] = start + 1;
      if (statement.descending[col]) {
        if (reader.buffer[start] == -1) {
          reader.flags[col] = 0;
          ++start;
          continue;
        }
      }
      else if (reader.buffer[start] == 0) {
        reader.flags[col] = -1;
        ++start;
        continue;
      }
      ++start;
      switch (column.getType()) {
        case -1:
        case 12:
          // text keys end with a zero byte, the last one runs up to the pointer
          int length;
          // A text column that is not the last ends at its zero byte, and the length includes that
          // terminator. The last text column takes everything up to the trailing pointer bytes.
          if (col < statement.columnIndexes.length - 1) {
            for (length = 0; reader.buffer[start + length] != 0; ++length) {
              ;
            }
            ++length;
          }
          else {
            length = end - start;
          }
          reader.flags[col] = length;
          start += length;
          break;
        default:
          // Fixed-size columns occupy exactly getColumnSize bytes after their flag byte.
          reader.flags[col] = column.getColumnSize();
          start += column.getColumnSize();
          break;
      }
    }
  }

  /**
   * Fills cursor with one entry's key span: data and fieldIndex locate the key, offset the
   * trailing page bytes, and recordCount the number of key bytes to compare. cursor.rowIndex
   * limits the comparison to that many leading columns.
   */
  private static void loadEntryBuffer(RowPointer cursor, AccessDatabase database,
                                      AccessStatement statement, byte[] prefix,
                                      IndexPage page,
                                      int index) throws SQLException {
    cursor.data = page.data;
    int start = page.transform(index);
    int end = page.transform(index + 1);
    // Same prefix handling as loadEntryQuery, but later entries are rebuilt in cursor.buffer.
    if (page.prefixLength > 0) {
      if (index == 0) {
        if (end - start < page.prefixLength) {
          throw SQLState.SQLException(
              "An invalid Access compressed index page " + page.pageNumber,
              139264);
        }
        ArrayUtil.copyBytesInto(cursor.data, start, prefix, 0, page.prefixLength);
      }
      else {
        int length = page.prefixLength + end - start;
        if (cursor.buffer == null || cursor.buffer.length < length) {
          cursor.buffer = new byte[length];
        }
        cursor.data = cursor.buffer;
        ArrayUtil.copyBytesInto(prefix, 0, cursor.data, 0, page.prefixLength);
        ArrayUtil.copyBytesInto(page.data, start, cursor.data,
                                 page.prefixLength, end - start);
        start = 0;
        end = length;
      }
    }
    cursor.fieldIndex = start;
    cursor.offset = end - 4;
    end -= 4;
    if (page.getPageType() == 3) {
      end -= 4;
    }
    cursor.fieldIndex = start;
    // Covering every column means the whole key up to the excluded trailing bytes. For example, a
    // 12-byte entry on a leaf page gives recordCount 8.
    if (statement.columnIndexes.length == cursor.rowIndex) {
      cursor.recordCount = end - start;
    }
    else {
      // Sums flag byte plus value bytes for each leading column. An int column of size 4 followed
      // by another column, with rowIndex 1, gives recordCount 5. A null column adds only its flag
      // byte.
      cursor.recordCount = 0;
      for (int col = 0; col < cursor.rowIndex; ++col) {
        ColumnValue column = database.fields[statement.columnIndexes[col]];
        if (statement.descending[col]) {
          if (cursor.data[start] == -1) {
            ++cursor.recordCount;
            ++start;
            continue;
          }
        }
        else if (cursor.data[start] == 0) {
          ++cursor.recordCount;
          ++start;
          continue;
        }
        ++start;
        switch (column.getType()) {
          case -1:
          case 12:
            int length;
            if (col < statement.columnIndexes.length - 1) {
              for (length = 0; cursor.data[start + length] != 0; ++length) {
                ;
              }
              ++length;
            }
            else {
              length = end - start;
            }
            cursor.recordCount += 1 + length;
            start += length;
            break;
          default:
            cursor.recordCount += 1 + column.getColumnSize();
            start += column.getColumnSize();
            break;
        }
      }
    }
  }

  /**
   * Writes the 12 bytes from headerLength, covering the prev, next and tail links that the setters
   * below update in data.
   */
  private void writeHeader(BaseStream stream) throws SQLException {
    writePart(stream, this.headerLength, 12);
  }

  private void setPrevPage(int page) {
    this.prevPage = page;
    ByteUtil.writeUintLE(this.prevPage, this.data, this.headerLength, 4);
  }

  private void setNextPage(int page) {
    this.nextPage = page;
    ByteUtil.writeUintLE(this.nextPage, this.data, this.headerLength + 4, 4);
  }

  private void setTailPage(int page) {
    this.tailPage = page;
    ByteUtil.writeUintLE(this.tailPage, this.data, this.headerLength + 8, 4);
  }

  /**
   * The length sits where parseHeader reads it: a 2-byte field at 24 in one format, a single byte
   * at 20 in the other. This is why trimPrefix caps it at 255 there.
   */
  private void setPrefixLength(int length) {
    this.prefixLength = length;
    if (AccessPage.isNonZero(this.format)) {
      ByteUtil.writeUintLE(this.prefixLength, this.data, 24, 2);
    }
    else {
      this.data[20] = (byte) this.prefixLength;
    }
  }

  protected IndexPage(AccessPage parent, int pageNumber, byte[] data) throws
      SQLException {
    super(parent, pageNumber, data);
  }

  /**
   * Rejects any page type other than 3 or 4, then reads the header fields into the instance and
   * derives the offset list from the entry bitmap.
   */
  protected void parseHeader() throws SQLException {
    if (this.getPageType() != 4 && this.getPageType() != 3) {
      throw SQLState.SQLException("An invalid Access index page " +
                                  this.pageNumber, 139264);
    }
    this.freeSpace = ByteUtil.readUintLE(this.data, 2, 2);
    this.parentPage = ByteUtil.readUintLE(this.data, 4, 4);
    int pos = 8;
    if (AccessPage.isNonZero(this.format)) {
      pos += 4;
    }
    this.headerLength = pos;
    this.prevPage = ByteUtil.readUintLE(this.data, pos, 4);
    pos += 4;
    this.nextPage = ByteUtil.readUintLE(this.data, pos, 4);
    pos += 4;
    this.tailPage = ByteUtil.readUintLE(this.data, pos, 4);
    pos += 4;
    // The 2-byte or 1-byte prefix length is followed by the sequence byte.
    if (AccessPage.isNonZero(this.format)) {
      this.prefixLength = ByteUtil.readUintLE(this.data, pos, 2);
      pos += 2;
      this.sequence = ByteUtil.unsignedByte(this.data[pos]);
    }
    else {
      this.prefixLength = ByteUtil.unsignedByte(this.data[pos]);
      ++pos;
      this.sequence = ByteUtil.unsignedByte(this.data[pos]);
    }
    this.offsets = new IntList(200);
    int offset;
    int bitmapStart;
    int bitmapEnd;
    // Entries start at 248 or 480 depending on format. Each bitmap byte covers the next 8 offsets
    // after that base.
    if (AccessPage.isZero(this.format)) {
      offset = 248;
      bitmapStart = 22;
      bitmapEnd = 248;
    }
    else {
      offset = 480;
      bitmapStart = 27;
      bitmapEnd = 480;
    }
    // every set bit marks the end offset of an entry
    this.offsets.add(offset);
    // For example, with base 248, bit 3 set in the first bitmap byte means an entry ends at offset
    // 251.
    for (int i = bitmapStart; i < bitmapEnd; ++i) {
      int bits = ByteUtil.unsignedByte(this.data[i]);
      int bit = 0;
      while (bits != 0) {
        if ( (bits & 1) != 0) {
          this.offsets.add(offset + bit);
        }
        bits >>= 1;
        ++bit;
      }
      offset += 8;
    }
    this.prefix = new byte[this.prefixLength];
    // Reading entry 0 loads the shared prefix into this.prefix. This is skipped unless the page
    // has at least two entries.
    if (this.prefixLength > 0 && this.offsets.allocate() > 2) {
      readEntry(this, 0);
    }
  }

  /**
   * Returns a blank index page of owner.pageSize. The owner's page number goes into bytes 4-7, and
   * the links, prefix length and sequence go into the format's header layout.
   */
  protected static byte[] buildPage(AccessPage owner, byte type, int prevPage,
                                    int nextPage, int tailPage, int prefixLength,
                                    short sequence) {
    byte[] data = new byte[owner.pageSize];
    data[0] = type;
    data[1] = 1;
    ByteUtil.writeUintLE(owner.pageNumber, data, 4, 4);
    int pos = 8;
    if (AccessPage.isNonZero(owner.format)) {
      pos += 4;
    }
    ByteUtil.writeUintLE(prevPage, data, pos, 4);
    pos += 4;
    ByteUtil.writeUintLE(nextPage, data, pos, 4);
    pos += 4;
    ByteUtil.writeUintLE(tailPage, data, pos, 4);
    pos += 4;
    if (AccessPage.isNonZero(owner.format)) {
      ByteUtil.writeUintLE(prefixLength, data, pos, 2);
      pos += 2;
      data[pos] = (byte) sequence;
      pos++;
    }
    else {
      data[pos] = (byte) prefixLength;
      ++pos;
      data[pos] = (byte) sequence;
      ++pos;
    }
    // A blank page's free space is everything after the entry base. For example, a 4096-byte page
    // in the 480 layout gets 3616.
    ByteUtil.writeUintLE(data.length -
                         (AccessPage.isZero(owner.format) ? 248 : 480), data, 2, 2);
    return data;
  }

  /**
   * The child page number is held in the last 4 bytes of an intermediate entry.
   */
  private int getChildPage(int index) {
    return ByteUtil.readUintAt(this.data,
                               this.offsets.resolve(index + 1) - 4, 4);
  }

  /**
   * Recursively visits every child referenced by an intermediate page's entries, then the tail
   * chain. Each visited page other than the root is passed to ConditionEvaluator.freePage, after
   * its own subtree.
   */
  protected synchronized void insertKey(RowPointer cursor,
                                        AccessStatement statement, AccessDatabase database,
                                        BaseStream stream) throws SQLException {
    if (this.getPageType() == 3) {
      for (int slot = 0; slot < this.offsets.allocate() - 1; ++slot) {
        loadEntryBuffer(cursor, database, statement, this.prefix, this, slot);
        IndexPageLoader.getPage(ByteUtil.readUintAt(cursor.data, cursor.offset, 4),
                                this, database, stream).insertKey(cursor, statement,
                                                                  database, stream);
      }
    }
    if (this.tailPage != 0) {
      IndexPageLoader.getPage(this.tailPage, this, database, stream).insertKey(cursor,
          statement, database, stream);
    }
    // statement.paramCount holds the root page number, so the root itself is never passed on.
    if (this.pageNumber != statement.paramCount) {
      ConditionEvaluator.freePage(this, statement, database, stream);
    }
  }

  /**
   * Depth-first search that appends reader.readBlock() for every matching leaf entry in key order.
   * Returning on a 'past' entry ends this page's scan, but callers higher up still check their own
   * entries and tails.
   */
  protected synchronized void collectMatches(ByteArrayList result, CompositeCondition criteria,
                                             BlockReader reader,
                                             AccessStatement statement,
                                             AccessDatabase database,
                                             BaseStream stream) throws SQLException {
    for (int slot = 0; slot < this.offsets.allocate() - 1; ++slot) {
      loadEntryQuery(reader, database, statement, this.prefix, this, slot);
      int flags = evaluateCriteria(reader, database, statement, criteria);
      // A child can only hold matches if its separator entry does not lie before the searched
      // keys.
      if ( (flags & 4) == 0 && this.getPageType() == 3) {
        IndexPageLoader.getPage(ByteUtil.readUintAt(reader.buffer, reader.offset, 4),
                                this, database, stream).collectMatches(result, criteria,
            reader, statement, database, stream);
      }
      if ( (flags & 2) != 0) {
        return;
      }
      // Only leaf entries yield results. Intermediate entries are used purely for routing.
      if ( (flags & 1) != 0 && this.getPageType() == 4) {
        result.add(reader.readBlock());
      }
    }
    if (this.tailPage != 0) {
      IndexPageLoader.getPage(this.tailPage, this, database, stream).collectMatches(result,
          criteria, reader, statement, database, stream);
    }
  }

  /**
   * Like collectMatches, but compares only the leading columns selected by cursor.rowIndex against
   * one SingleCondition. It adds cursor.getLocation() for each matching leaf entry.
   */
  protected synchronized void collectRange(ByteArrayList result, SingleCondition key,
                                           RowPointer cursor,
                                           AccessStatement statement,
                                           AccessDatabase database,
                                           BaseStream stream) throws SQLException {
    int start = 0;
    int end = this.offsets.allocate() - 1;
    // Without a shared prefix, stored entries can be compared directly, so a binary search can
    // find the first candidate. With a prefix, the scan must start at entry 0 so the prefix is
    // loaded.
    if (key.operator == 37 && this.prefixLength == 0) {
      start = ArrayUtil.binarySearchIndexedLower(this.data, 0, end, this,
                                                  key.keys[0]);
      if (start < 0) {
        start = -1 - start;
      }
      // When statement.type is not 1 and the key names every index column, only the single entry
      // at the search point is examined.
      if (statement.type != 1 && start < end &&
          key.columns.length == statement.columnIndexes.length) {
        end = start + 1;
      }
    }
    int slot;
    for (slot = start; slot < end; ++slot) {
      loadEntryBuffer(cursor, database, statement, this.prefix, this, slot);
      int flags = searchKey(cursor.data, cursor.fieldIndex, cursor.recordCount, key.keys,
                            key.operator);
      if ( (flags & 4) == 0 && this.getPageType() == 3) {
        IndexPageLoader.getPage(ByteUtil.readUintAt(cursor.data, cursor.offset, 4),
                                this, database, stream).collectRange(result, key, cursor,
            statement, database, stream);
      }
      if ( (flags & 2) != 0) {
        return;
      }
      if ( (flags & 1) != 0 && this.getPageType() == 4) {
        result.add(cursor.getLocation());
      }
    }
    if (this.tailPage != 0) {
      IndexPageLoader.getPage(this.tailPage, this, database, stream).collectRange(result,
          key, cursor, statement, database, stream);
    }
  }

  /**
   * Key used when inserting a row: operator 34 unless statement.type is 1, in which case 32.
   */
  protected static SingleCondition makeCriteria(AccessStatement statement, byte[] record,
                                          AccessDatabase database, BaseStream stream,
                                          String charset) throws SQLException {
    return makeCriteriaFor(statement.type != 1 ? 34 : 32, statement, record, database,
                           stream, charset);
  }

  /**
   * Encodes record's index column values into one key in stored index order. Ascending and
   * descending parts are laid out as the comment below describes, so the result can be compared
   * bytewise with stored entries.
   */
  protected static SingleCondition makeCriteriaFor(int operator, AccessStatement statement,
                                             byte[] record, AccessDatabase database,
                                             BaseStream stream, String charset) throws
      SQLException {
    SingleCondition key = readKeyValues(operator, statement, record, database, stream);
    int count = statement.columnIndexes.length;
    GrowableByteBuffer buffer = new GrowableByteBuffer(10);
    for (int col = 0; col < count; ++col) {
      byte[] encoded = ConditionEvaluator.encodeKey(operator, statement, col,
                                                    key.values[col], charset);
      // ascending parts start with 0x7F (0 for null), descending parts with
      // 0x80 (0xFF for null) followed by the inverted bytes
      if (!statement.descending[col]) {
        if (encoded != null && encoded.length != 0) {
          buffer.writeByte( (byte) 127);
          buffer.write(encoded);
        }
        else {
          buffer.writeByte( (byte) 0);
        }
      }
      else if (encoded != null && encoded.length != 0) {
        buffer.writeByte( (byte) -128);
        for (int i = 0; i < encoded.length; ++i) {
          buffer.writeByte( (byte) (~encoded[i]));
        }
        // Inverted text keys (types -1, 1 and 12) get a trailing zero byte, keeping keys with a
        // common start ordered as stored.
        switch (statement.owner.fields[statement.columnIndexes[col]].getType()) {
          case -1:
          case 1:
          case 12:
            buffer.writeByte( (byte) 0);
            break;
          default:
            break;
        }
      }
      else {
        buffer.writeByte( (byte) -1);
      }
    }
    key.keys = new byte[][] {
        buffer.toByteArray()
    };
    return key;
  }

  /**
   * Builds a SingleCondition over every index column. With a null record, all values stay null.
   */
  private static SingleCondition readKeyValues(int operator, AccessStatement statement,
                                         byte[] record, AccessDatabase database,
                                         BaseStream stream) throws SQLException {
    int count = statement.columnIndexes.length;
    int[] columns = new int[count];
    Object[] values = new Object[count];
    for (int col = 0; col < count; ++col) {
      columns[col] = col;
      if (record != null) {
        values[col] = AccessDataPage.readColumnValue(statement.columnIndexes[col],
            record, 0,
            record.length, database, stream);
      }
    }
    return new SingleCondition(operator, columns, values);
  }

  /**
   * Converts a lookup value into per-column key values. One index column takes value directly,
   * while several require an Object[] holding one entry per column.
   */
  protected static Condition makeKeyCriteria(int operator, AccessStatement statement,
                                             Object value, String charset) throws
      SQLException {
    int count = statement.columnIndexes.length;
    int[] columns = new int[count];
    Object[] values = new Object[count];
    for (int col = 0; col < count; ++col) {
      columns[col] = col;
      if (columns.length == 1) {
        values[col] = BinaryOperation.convert(operator, value,
                                              7, charset);
      }
      else {
        if (! (value instanceof Object[])) {
          throw SQLState.SQLException(
              "Inner error on query optimization with index expression",
              393216);
        }
        values[col] = BinaryOperation.convert(operator, ( (Object[]) value)[col],
            7, charset);
      }
    }
    // A multi-column CompositeCondition is returned unless statement.index equals the column count and
    // endOfData is false; in that case a single SingleCondition is returned.
    if (statement.index != count || statement.endOfData) {
      int[] operators = new int[count];
      for (int col = 0; col < count; ++col) {
        operators[col] = operator;
        columns[col] = col;
      }
      return new CompositeCondition(operators, columns, values);
    }
    return new SingleCondition(operator, columns, values);
  }

  /**
   * Returns the key bytes of the last entry in this subtree, following tail pages down. splitPage
   * uses it to form the parent entry for each half.
   */
  private byte[] serialize(AccessDatabase database, BaseStream stream) throws
      SQLException {
    if (this.tailPage > 0) {
      return IndexPageLoader.getPage(this.tailPage, this, database, stream).serialize(
          database, stream);
    }
    // Without a tail page, the last entry is the largest key. Its trailing child page number is
    // removed on intermediate pages. The page must hold at least one entry here.
    byte[] last = readEntry(this, this.offsets.allocate() - 2);
    if (this.getPageType() == 3) {
      last = ArrayUtil.copyBytes(last, 0, last.length - 4);
    }
    return last;
  }

  /**
   * Inserts the encoded key (keys[0]) into the subtree. It returns null when no split reaches this
   * level, or the two parent entries (left last key plus page, right last key plus page) when this
   * page itself was split.
   */
  protected byte[][] insertEntry(byte[][] keys, RowPointer cursor,
                                 AccessStatement statement, AccessDatabase database,
                                 BaseStream stream) throws SQLException {
    int flags = 0;
    int start = 0;
    int end = this.offsets.allocate() - 1;
    // As in collectRange, the binary search is only possible when entries carry no shared prefix.
    if (this.prefixLength == 0) {
      start = ArrayUtil.binarySearchIndexedUpper(this.data, 0, end, this,
                                                  keys[0]);
      if (start < 0) {
        start = -1 - start;
      }
    }
    int slot;
    for (slot = start; slot < end; ++slot) {
      loadEntryBuffer(cursor, database, statement, this.prefix, this, slot);
      // The 4 extra bytes pull the trailing page bytes into the comparison, so the first entry at
      // or beyond the new key is found.
      flags = searchKey(cursor.data, cursor.fieldIndex, cursor.recordCount + 4, keys, 32);
      if ( (flags & 1) != 0) {
        break;
      }
    }
    if (this.getPageType() == 4) {
      // Statement types 2 and 3 refuse a key whose searchKey result has bit 8 set. All other cases
      // insert at the found slot.
      if (statement.type != 2 && statement.type != 3 || (flags & 8) == 0) {
        return this.splitPage(slot, keys[0], statement, database, stream);
      }
      throw SQLState.SQLException(
          "Failed to insert a duplicate key for conflict with record " +
          ArrayUtil.toHex(cursor.getLocation()),
          143360);
    }
    int childPage;
    // The matching entry's child covers the key. Keys beyond every entry go to the tail page.
    if (slot < this.offsets.allocate() - 1) {
      childPage = ByteUtil.readUintAt(cursor.data,
                                      cursor.offset, 4);
    }
    else {
      // If there is no tail page yet, the last entry's child becomes the tail and that entry is
      // dropped, so the tail covers the highest keys.
      if (this.tailPage == 0 && this.offsets.allocate() > 1) {
        this.setTailPage(this.getChildPage(this.offsets.allocate() - 2));
        this.removeEntryAt(this.offsets.allocate() - 2);
        this.writePage(stream);
      }
      childPage = this.tailPage;
    }
    byte[][] split = IndexPageLoader.getPage(childPage, this, database, stream).insertEntry(
        keys, cursor, statement, database, stream);
    if (split != null) {
      // The split child was the tail: the right half becomes the new tail, and an entry for the
      // left half is inserted at slot.
      if (childPage == this.tailPage) {
        this.setTailPage(ByteUtil.readUintAt(split[1],
            split[1].length - 4, 4));
        split = this.splitPage(slot, split[0], statement, database, stream);
      }
      else {
        // Entry 0 must keep the full prefix. Other entries are trimmed against it, which may first
        // build a prefix.
        byte[] entry;
        if (slot == 0) {
          entry = split[0];
        }
        else {
          entry = this.trimPrefix(split[0], stream);
        }
        // The replacement cannot go in place if it would need to be the new first entry of a
        // prefixed page, or if it outgrows the free space left by the old entry.
        if (slot == 0 && this.prefixLength != 0 ||
            entry.length - (this.offsets.resolve(slot + 1) - this.offsets.resolve(slot))
            > this.freeSpace) {
          this.removeEntry(slot);
          byte[][] upper = this.splitPage(slot, split[1], statement,
              database, stream);
          // This page absorbed split[1] without splitting, so split[0] is inserted in front of it
          // at the same slot.
          if (upper == null) {
            split = this.splitPage(slot, split[0], statement, database,
                                   stream);
          }
          else {
            // This page split as well. Each half's page number is in the last 4 bytes of upper's
            // entries, and split[0] goes to whichever half now holds slot.
            IndexPage left = IndexPageLoader.getPage(
                ByteUtil.readUintAt(upper[0], upper[0].length - 4,
                                    4), this, database, stream);
            int leftCount = left.offsets.allocate() - 1;
            if (left.getPageType() == 3 && left.tailPage > 0) {
              ++leftCount;
            }
            // The left half's count includes its tail page when it is intermediate. For example, 5
            // entries plus a tail gives 6.
            if (leftCount >= slot) {
              left.splitPage(slot, split[0], statement, database, stream);
            }
            else {
              IndexPage right = IndexPageLoader.getPage(
                  ByteUtil.readUintAt(upper[1], upper[1].length - 4,
                                      4), this, database, stream);
              right.splitPage(slot - leftCount, split[0], statement, database,
                              stream);
            }
            split = upper;
          }
        }
        else {
          // The old entry for childPage is replaced by the left half's entry. The right half's
          // entry is then inserted after it, which may split this page.
          this.removeEntryAt(slot);
          this.insertBytesAt(slot, entry);
          split = this.splitPage(slot + 1, split[1], statement, database,
                                 stream);
        }
      }
    }
    return split;
  }

  /**
   * Returns key without this page's shared prefix when it starts with it. If the page is full and
   * has no prefix yet, it first tries to create one from the bytes common to the first and last
   * entries.
   */
  private byte[] trimPrefix(byte[] key, BaseStream stream) throws SQLException {
    if (this.freeSpace < key.length && this.prefixLength == 0) {
      byte[] first = readEntry(this, 0);
      byte[] last = readEntry(this, this.offsets.allocate() - 2);
      int common;
      // Counts identical leading bytes. For example, first 01 02 03 09 and last 01 02 05 give
      // common 2.
      for (common = 0;
           first.length > common && last.length > common && first[common] == last[common];
           ++common) {
        ;
      }
      // The prefix must leave the trailing page bytes outside it. If it would reach into them, it
      // is shortened by 4 on leaves and by 7 on intermediate pages. For example, first length 10
      // and common 8 gives 4.
      if (this.getPageType() == 4) {
        if (common + 4 > first.length) {
          common -= 4;
        }
      }
      else if (common + 7 > first.length) {
        common -= 7;
      }
      if (common > 255 && AccessPage.isZero(this.format)) {
        common = 255;
      }
      if (common > 0) {
        this.rebuildPrefix(first, common, stream);
      }
    }
    // Only keys strictly longer than the prefix and starting with it are trimmed. Others are
    // returned unchanged.
    if (this.prefixLength > 0 && key.length > this.prefixLength &&
        ArrayUtil.compareBytes(this.prefix, key, 0, this.prefixLength) == 0) {
      byte[] trimmed = new byte[key.length - this.prefixLength];
      ArrayUtil.copyBytesInto(key, this.prefixLength, trimmed, 0, trimmed.length);
      return trimmed;
    }
    return key;
  }

  /**
   * Re-stores every entry after the first without the new length-byte prefix. Entry 0 stays whole
   * because it carries the prefix.
   */
  private void rebuildPrefix(byte[] first, int length, BaseStream stream) throws
      SQLException {
    ByteArrayList entries = new ByteArrayList(this.offsets.allocate() - 1);
    for (int i = 1; i < this.offsets.allocate() - 1; ++i) {
      entries.add(readEntry(this, i));
    }
    // Entries are removed before setPrefixLength is called, because removeEntryAt resets the
    // prefix length to 0 once two or fewer offsets remain.
    for (int i = this.offsets.allocate() - 2; i > 0; --i) {
      this.removeEntryAt(i);
    }
    this.setPrefixLength(length);
    this.prefix = new byte[this.prefixLength];
    ArrayUtil.copyBytesInto(first, 0, this.prefix, 0, this.prefixLength);
    for (int i = 0; i < entries.getSize(); ++i) {
      byte[] entry = entries.get(i);
      byte[] trimmed = new byte[entry.length - this.prefixLength];
      ArrayUtil.copyBytesInto(entry, this.prefixLength, trimmed, 0, trimmed.length);
      this.insertBytesAt(i + 1, trimmed);
    }
    this.writePage(stream);
  }

  /**
   * Inserts key at slot. It returns null when it fits on this page, otherwise it moves the entries
   * to two new halves and returns the parent entries for them. The root keeps its page number and
   * becomes their parent.
   */
  private byte[][] splitPage(int slot, byte[] key, AccessStatement statement,
                             AccessDatabase database, BaseStream stream) throws
      SQLException {
    byte[] trimmed = this.trimPrefix(key, stream);
    // A prefixed page only accepts keys that could be trimmed against its prefix.
    if (this.freeSpace >= trimmed.length &&
        (this.prefixLength == 0 || trimmed.length < key.length)) {
      // A new first entry must carry the full prefix. The old first entry is therefore re-stored
      // trimmed, and key is inserted whole in front of it. kept restores the length that
      // removeEntryAt may have cleared.
      if (this.prefixLength != 0 && slot <= 0) {
        byte[] old = readEntry(this, slot);
        int kept = this.prefixLength;
        this.removeEntryAt(slot);
        this.setPrefixLength(kept);
        this.insertBytesAt(slot, this.trimPrefix(old, stream));
        this.insertBytesAt(slot, key);
      }
      else {
        this.insertBytesAt(slot, trimmed);
      }
      this.writePage(stream);
      return (byte[][]) null;
    }
    int leftPage;
    // The root gets a fresh left page and stays in place. Any other page reuses its own number for
    // the left half, so its cached copy is discarded first.
    if (this.pageNumber == statement.paramCount) {
      leftPage = ConditionEvaluator.allocatePage(statement, database, stream);
    }
    else {
      leftPage = this.pageNumber;
      database.pageCache.remove(this.pageNumber);
    }
    int rightPage = ConditionEvaluator.allocatePage(statement, database, stream);
    int splitAt;
    // Normally the split is at the middle entry. When appending at the end, or when key could not
    // be trimmed against the prefix, the split is at slot, so key starts the right half.
    if (slot != this.offsets.allocate() - 1 && (this.prefixLength <= 0 || key != trimmed)) {
      splitAt = (this.offsets.allocate() - 1) / 2;
    }
    else {
      splitAt = slot;
    }
    // The left half links to the new right page and keeps the prefix only if it has entries.
    byte[] data = buildPage(database, this.getPageType(), this.prevPage, rightPage, 0,
                            splitAt == 0 ? 0 : this.prefixLength, this.sequence);
    stream.writeAt(leftPage * this.pageSize, data);
    IndexPage left = IndexPageLoader.reloadPage(leftPage, this, database, stream);
    int i;
    for (i = 0; i < splitAt; ++i) {
      // When key is to become the left half's first entry, the old first entry is copied without
      // its prefix bytes, leaving key as the prefix holder.
      if (i == 0 && slot == 0) {
        left.insertBytes(i, this.data,
                         this.offsets.resolve(i) + this.prefixLength,
                         this.offsets.resolve(i + 1) -
                         this.offsets.resolve(i) - this.prefixLength);
      }
      else {
        left.insertBytes(i, this.data, this.offsets.resolve(i),
                         this.offsets.resolve(i + 1) -
                         this.offsets.resolve(i));
      }
    }
    // The right half inherits this page's next link and tail page, and drops the prefix when it
    // receives no old entries.
    data = buildPage(database, this.getPageType(), leftPage, this.nextPage,
                     this.tailPage, splitAt == this.offsets.allocate() - 1 ? 0 :
                     this.prefixLength, this.sequence);
    stream.writeAt(rightPage * this.pageSize, data);
    IndexPage right = IndexPageLoader.reloadPage(rightPage, this, database, stream);
    if (splitAt != this.offsets.allocate() - 1) {
      i = splitAt;
      // The right half's first entry must be stored whole, so it is rebuilt through readEntry.
      // Later entries are copied in their stored (trimmed) form.
      if (slot != splitAt) {
        right.insertBytesAt(0, readEntry(this, splitAt));
        ++i;
      }
      for (; i < this.offsets.allocate() - 1; ++i) {
        right.insertBytes(i - splitAt, this.data,
                          this.offsets.resolve(i),
                          this.offsets.resolve(i + 1) -
                          this.offsets.resolve(i));
      }
    }
    // The first entry on either side is stored whole, and any other position gets the trimmed key.
    if (slot >= splitAt && splitAt != 0) {
      right.insertBytesAt(slot - splitAt, slot == splitAt ? key : trimmed);
    }
    else {
      left.insertBytesAt(slot, slot == 0 ? key : trimmed);
    }
    // Reading entry 0 refreshes each half's prefix array before serialize and later inserts use
    // it.
    if (left.prefixLength > 0) {
      readEntry(left, 0);
    }
    if (right.prefixLength > 0) {
      readEntry(right, 0);
    }
    // Last keys are taken before tail conversion, so each reflects the half's complete range.
    byte[] leftLast = left.serialize(database, stream);
    byte[] rightLast = right.serialize(database, stream);
    // Intermediate halves without a tail turn their last entry's child into the tail, as
    // insertEntry expects.
    if (left.getPageType() == 3 && left.tailPage == 0) {
      left.setTailPage(left.getChildPage(left.offsets.allocate() - 2));
      left.removeEntryAt(left.offsets.allocate() - 2);
    }
    if (right.getPageType() == 3 && right.tailPage == 0) {
      right.setTailPage(right.getChildPage(right.offsets.allocate() - 2));
      right.removeEntryAt(right.offsets.allocate() - 2);
    }
    left.writePage(stream);
    right.writePage(stream);
    if (this.pageNumber == statement.paramCount) {
      // the root stays in place and becomes an intermediate page over both halves
      data = buildPage(database, (byte) 3, 0, 0, rightPage, 0, ++this.sequence);
      stream.writeAt(this.pageNumber * this.pageSize, data);
      database.pageCache.remove(this.pageNumber);
      this.data = data;
      this.parseHeader();
      this.insertBytesAt(0, appendPageId(leftLast, leftPage));
      this.writePage(stream);
    }
    else if (this.nextPage > 0) {
      IndexPage next = IndexPageLoader.reloadPage(this.nextPage, this, database, stream);
      next.setPrevPage(rightPage);
      next.writeHeader(stream);
    }
    return new byte[][] {
        appendPageId(leftLast, leftPage), appendPageId(rightLast, rightPage)
    };
  }

  /**
   * Builds a parent entry: the given key bytes followed by a 4-byte page number.
   */
  private static byte[] appendPageId(byte[] entry, int page) {
    int length = entry.length + 4;
    byte[] result = ArrayUtil.copyBytes(entry, 0, entry.length, length);
    ByteUtil.writeUint(page, result, length - 4, 4);
    return result;
  }

  private void insertBytesAt(int index, byte[] data) {
    this.insertBytes(index, data, 0, data.length);
  }

  /**
   * Opens a gap of length bytes at entry index's start by shifting later entries up, copies the
   * new bytes in, and shifts the offsets of all following entries. It does not check the length
   * against freeSpace.
   */
  private void insertBytes(int index, byte[] data, int offset, int length) {
    this.freeSpace -= length;
    ByteUtil.writeUintLE(this.freeSpace, this.data, 2, 2);
    int start = this.offsets.resolve(index);
    int end = this.offsets.resolve(this.offsets.allocate() - 1);
    if (end > start) {
      ArrayUtil.copyBytesInto(this.data, start, this.data, start + length, end - start);
    }
    ArrayUtil.copyBytesInto(data, offset, this.data, start, length);
    // Each offset from index onward moves up by length. The old start is then inserted as the new
    // entry's start.
    for (int i = index; i < this.offsets.allocate(); ++i) {
      this.offsets.set(i, this.offsets.resolve(i) + length);
    }
    this.offsets.insert(index, start);
    this.rebuildBitmap();
  }

  /**
   * Rewrites the whole entry bitmap from the offset list, so the stored page matches what
   * parseHeader will derive.
   */
  private void rebuildBitmap() {
    int base;
    int bitmapStart;
    int bitmapEnd;
    if (AccessPage.isZero(this.format)) {
      base = 248;
      bitmapStart = 22;
      bitmapEnd = 248;
    }
    else {
      base = 480;
      bitmapStart = 27;
      bitmapEnd = 480;
    }
    for (int i = bitmapStart; i < bitmapEnd; ++i) {
      this.data[i] = 0;
    }
    for (int i = 1; i < this.offsets.allocate(); ++i) {
      // For example, with base 248 and an entry ending at 261, bit 13 is set, which is bit 5 of
      // the second bitmap byte.
      int bit = this.offsets.resolve(i) - base;
      this.data[bitmapStart + bit / 8] |= 1 << bit % 8;
    }
  }

  /**
   * Finds and removes the leaf entry whose trailing page bytes match rowId, returning true on
   * success. On the way back up it unlinks and frees pages left empty, and it promotes new tail
   * pages as needed.
   */
  protected boolean deleteEntry(SingleCondition key, byte[] rowId, RowPointer cursor,
                                AccessStatement statement, AccessDatabase database,
                                BaseStream stream) throws SQLException {
    int start = 0;
    int end = this.offsets.allocate() - 1;
    if (this.prefixLength == 0) {
      start = ArrayUtil.binarySearchIndexedLower(this.data, 0, end, this,
                                                  key.keys[0]);
      if (start < 0) {
        start = -1 - start;
      }
      if (statement.type != 1 && start < end) {
        end = start + 1;
      }
    }
    for (int slot = start; slot < end; ++slot) {
      loadEntryBuffer(cursor, database, statement, this.prefix, this, slot);
      int flags = searchKey(cursor.data,
          cursor.fieldIndex, cursor.recordCount, key.keys,
          key.operator);
      if (this.getPageType() == 4) {
        if ( (flags & 2) != 0) {
          break;
        }
        if ( (flags & 1) != 0) {
          int rowPage = AccessDatabase.readPageId(rowId);
          // A leaf entry's trailing bytes are a 3-byte data page number and a 1-byte flag. Both
          // must equal rowId's.
          int entryPage = ByteUtil.readUintAt(cursor.data, cursor.offset, 3);
          if (rowPage == entryPage &&
              AccessDatabase.readPageFlag(rowId) ==
              ByteUtil.unsignedByte(cursor.data[cursor.offset + 3])) {
            this.removeEntry(slot);
            this.writePage(stream);
            return true;
          }
        }
      }
      else {
        int childPage = ByteUtil.readUintAt(cursor.data, cursor.offset,
                                            4);
        // The entry's child page is searched unless the entry lies before the key.
        if ( (flags & 4) == 0) {
          IndexPage child = IndexPageLoader.getPage(childPage, this, database, stream);
          if (child.deleteEntry(key, rowId, cursor, statement, database, stream)) {
            // An emptied child is unlinked from its siblings and freed, and its separator entry is
            // removed here.
            if (child.offsets.allocate() == 1 && child.tailPage == 0) {
              this.removeEntry(slot);
              IndexPage sibling;
              if (child.prevPage > 0) {
                sibling = IndexPageLoader.reloadPage(child.prevPage, this, database,
                                                     stream);
                sibling.setNextPage(child.nextPage);
                sibling.writeHeader(stream);
              }
              if (child.nextPage > 0) {
                sibling = IndexPageLoader.reloadPage(child.nextPage, this, database,
                                                     stream);
                sibling.setPrevPage(child.prevPage);
                sibling.writeHeader(stream);
              }
              ConditionEvaluator.freePage(child, statement, database, stream);
              // an emptied root turns back into a leaf page
              if (this.pageNumber == statement.paramCount &&
                  this.offsets.allocate() == 1 && this.tailPage == 0) {
                this.data[0] = 4;
              }
              this.writePage(stream);
            }
            return true;
          }
        }
        if ( (flags & 2) != 0) {
          return false;
        }
      }
    }
    // Keys past every entry live under the tail page.
    if (this.tailPage != 0) {
      IndexPage tail = IndexPageLoader.getPage(this.tailPage, this, database, stream);
      if (tail.deleteEntry(key, rowId, cursor, statement, database, stream)) {
        if (tail.offsets.allocate() == 1 && tail.tailPage == 0) {
          // When the tail empties, the last entry's child becomes the new tail and ends the
          // sibling chain. A page without entries just drops its tail.
          if (this.offsets.allocate() != 1 && this.getPageType() != 4) {
            this.setTailPage(this.getChildPage(this.offsets.allocate() - 2));
            IndexPage last = IndexPageLoader.reloadPage(this.getChildPage(this.offsets.
                allocate() - 2), this, database, stream);
            last.setNextPage(0);
            last.writeHeader(stream);
            this.removeEntryAt(this.offsets.allocate() - 2);
          }
          else {
            this.setTailPage(0);
          }
          IndexPage sibling;
          if (tail.prevPage > 0) {
            sibling = IndexPageLoader.reloadPage(tail.prevPage, this, database, stream);
            sibling.setNextPage(tail.nextPage);
            sibling.writeHeader(stream);
          }
          if (tail.nextPage > 0) {
            sibling = IndexPageLoader.reloadPage(tail.nextPage, this, database, stream);
            sibling.setPrevPage(tail.prevPage);
            sibling.writeHeader(stream);
          }
          ConditionEvaluator.freePage(tail, statement, database, stream);
          if (this.pageNumber == statement.paramCount &&
              this.offsets.allocate() == 1 && this.tailPage == 0) {
            this.data[0] = 4;
          }
          this.writePage(stream);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Removes entry index while keeping the prefix rule that the first entry holds the full prefix.
   */
  private void removeEntry(int index) throws SQLException {
    // the first entry holds the shared prefix, so the next entry takes it over
    if (this.prefixLength > 0 && index == 0 &&
        this.offsets.allocate() > 2) {
      byte[] next = readEntry(this, index + 1);
      // Entry 1 is rewritten whole, starting prefixLength bytes earlier over the end of entry 0.
      // Entry 0's span then shrinks by that amount before removeEntryAt drops it.
      this.offsets.set(index + 1,
                       this.offsets.resolve(index + 1) -
                       this.prefixLength);
      ArrayUtil.copyBytesInto(next, this.data,
                             this.offsets.resolve(index + 1));
    }
    this.removeEntryAt(index);
  }

  /**
   * Closes the gap left by entry index, shifts the later offsets down, returns its bytes to
   * freeSpace and rewrites the bitmap.
   */
  private void removeEntryAt(int index) {
    this.freeSpace += this.offsets.resolve(index + 1) -
        this.offsets.resolve(index);
    ByteUtil.writeUintLE(this.freeSpace, this.data, 2, 2);
    int start = this.offsets.resolve(index);
    int end = this.offsets.resolve(index + 1);
    int last = this.offsets.resolve(this.offsets.allocate() - 1);
    if (last > end) {
      ArrayUtil.copyBytesInto(this.data, end, this.data, start, last - end);
    }
    for (int i = index + 1; i < this.offsets.allocate(); ++i) {
      this.offsets.set(i, this.offsets.resolve(i) - (end - start));
    }
    this.offsets.removeAt(index);
    this.rebuildBitmap();
    // With at most one entry left there is nothing to share, so the prefix length is cleared.
    if (this.prefixLength > 0 && this.offsets.allocate() <= 2) {
      this.setPrefixLength(0);
    }
  }
}
