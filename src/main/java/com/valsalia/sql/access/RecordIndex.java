package com.valsalia.sql.access;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.global.IntIntMap;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.LongList;

import java.sql.SQLException;

class RecordIndex {
  IntHashtable pageRefs = new IntHashtable(32);

  /**
   * Row number known for each page.
   */
  IntIntMap counts = new IntIntMap(32);
  /**
   * Values waiting for a page whose row number is not yet known, keyed by
   * page number.
   */
  IntHashtable overflow = new IntHashtable();

  /**
   * Creates the per-page list on first use, so callers never need to seed a key.
   */
  protected static void appendValue(IntHashtable overflow, int key, long value) {
    LongList values = (LongList) overflow.get(key);
    if (values == null) {
      values = new LongList(3);
      overflow.put(key, values);
    }
    values.add(value);
  }

  /**
   * Write the given value at the row known for the given page, or keep it
   * until that row is known.
   */
  protected void emit(long value, int pageNumber, BaseStream file) throws SQLException {
    // get the row known for this page
    int rowNumber = counts.get(pageNumber);
    // Integer.MAX_VALUE means no row has been recorded for this page yet.
    if (rowNumber == Integer.MAX_VALUE) {
      // no row yet: keep the value in the overflow map
      appendValue(overflow, pageNumber, value);
    } else {
      file.writeIntReversedAt(value, rowNumber);
    }
  }

  /**
   * Write any saved "overflow" values for the given page and remember its
   * row number.
   */
  protected void flush(int pageNumber, int rowNumber, BaseStream file) throws SQLException {
    // The list is removed rather than read, so flushing the same page twice does not write its
    // values twice.
    LongList values = (LongList) overflow.remove(pageNumber);
    if (values != null) {
      for (int i = 0; i < values.getSize(); i++) {
        file.writeIntReversedAt(values.get(i), rowNumber);
      }
    }
    // The row is recorded only after the buffered values are written; after that, emit writes
    // straight to the file.
    counts.put(pageNumber, rowNumber);

  }
}
