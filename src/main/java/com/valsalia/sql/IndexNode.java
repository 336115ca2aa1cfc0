/*
 * Reads, searches and changes one 2048-byte page of a disk B-tree index, and loads child pages on
 * demand through loadChild so each node knows its parent and its entry offset there. Leaf pages
 * keep fixed-size bit-packed entries, which grow up from the start of the data area, while each
 * entry's unshared key bytes grow down from its end. Each leaf entry holds a record number, the
 * count of bytes shared with the previous key and the count of trailing pad bytes. Inner pages
 * keep fixed-pitch entries of full key, 4-byte record number and child page id, each keyed by its
 * child's last key. Lookups walk down recursively and decode leaf keys strictly in order, because
 * each key borrows from the one before; inserts and removals edit pages in memory, mark them dirty
 * for flush, and push splits or emptied pages upward by editing and flushing the parent.
 * buildIndex instead writes whole pages from sorted rows, bottom level first.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.RecordBuffer;
import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.Handle;
import com.valsalia.global.IntHolder;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * A page of a B-tree index. Leaf pages hold prefix-compressed keys with record
 * numbers, inner pages hold full keys with record numbers and child page numbers.
 */
public class IndexNode extends IntHolder {

  /**
   * The index file that owns the page store, the node cache and index-wide settings such as
   * keyLength, padByte and indexType.
   */
  protected IndexBlock indexFile;
  /**
   * Node whose inner entry points at this page; null for the node built by the public constructor,
   * and split code uses null to decide that a new top level is needed.
   */
  protected IndexNode parent = null;

  /**
   * Raw header as read from the page: 24 bytes for a leaf, 12 for an inner page; methods that
   * change fields also write them back here so flush can store the bytes as they are.
   */
  protected byte[] header;
  /**
   * The two dirty flags tell flush which of header and pageData to write; flush clears them after
   * writing.
   */
  protected boolean headerDirty = false;

  /**
   * Entry area: 2024 bytes for a leaf and 2036 for an inner page, so header plus data is 2048
   * bytes either way.
   */
  protected byte[] pageData;
  protected boolean dataDirty = false;

  /**
   * Used as the byte position of the page in the page store: flush writes the data part alone at
   * pageId + header.length, and updateLink patches sibling links at a page id plus 4 or 8.
   */
  protected int pageId = 0;
  protected int entryCount = 0;
  /**
   * For a leaf, the byte width of one packed entry (header byte 23); for an inner page, the byte
   * width of each child page id, which stays 4 because readHeader sets it only for leaves.
   */
  protected short entrySize = 4;

  /**
   * Depth limit checked when a child node is built, so a chain of child loads deeper than this,
   * such as a loop of child pointers, raises an SQLException instead of recursing without end.
   */
  protected final static int MAX_DEPTH = 200;
  private int depth = 0;

  /**
   * Relation codes from searchIndex, tested by scan as bit masks: a set KEY_BEFORE bit accepts the
   * key, a set KEY_AFTER bit stops the walk, and KEY_EXACT, having no bits, skips the key but lets
   * the walk go on.
   */
  protected final static int KEY_EXACT = 0;
  protected final static int KEY_BEFORE = 1;
  protected final static int KEY_AFTER = 2;

  /**
   * Extra relation bit from binarySearch; in an inner page it skips that child entirely, and in a
   * leaf it neither accepts the key nor stops.
   */
  private final static int SPLIT_FLAG = 4;

  /**
   * Byte offset of this node's entry in the parent's data; locateInParent uses it as a first guess
   * and overwrites it when it has to search.
   */
  private int entryOffset;
  /**
   * Page flags from the first two header bytes: bit 1 marks a leaf, and bit 0 is set on the page
   * buildIndex or copyIntoNode leaves at the top, then cleared when that page splits.
   */
  private int nodeFlags = 0;
  /**
   * Sibling page ids from header bytes 4 and 8; -1 means no neighbour, which updateLink skips.
   */
  private int leftSibling = 0;
  private int rightSibling = 0;

  /**
   * Unused bytes between the end of the entry slots and the lowest stored key byte, kept in header
   * bytes 12 and 13.
   */
  private int freeSpace = 0;
  /**
   * Keeps the low bitCount bits of the little-endian value read from an entry, dropping
   * length-field bits that share the record number's top byte.
   */
  private int valueMask = 0;
  /**
   * Select the prefix-length field and the trailing-pad field inside an entry; each holds one
   * byte, or two when the field crosses a byte boundary, with element 1 the higher byte.
   */
  private byte[] firstMask = null;
  private byte[] lastMask = null;
  /**
   * Byte index and bit shift inside an entry where the prefix-length field (first) and the
   * trailing-pad field (last) begin.
   */
  private int firstByte, firstBit, lastByte, lastBit;
  /**
   * Widths in bits of the record number, the prefix-length field and the trailing-pad field, from
   * header bytes 20 to 22.
   */
  private short bitCount = 0, secondBitCount = 0, thirdBitCount = 0;

  /**
   * Decoding state shared by materializePage, getCachedOffset and getCachedValue: the key of entry
   * cachedIndex - 1, its slot offset (cachedPosition) and the position of its stored bytes
   * (cachedOffset). Any requested index below the sentinel 88888 makes decoding restart from the
   * first entry.
   */
  private transient byte[] cachedData = null;
  private transient int cachedIndex = 88888;
  private transient int cachedOffset, cachedPosition;

  /**
   * Compares one key with the bound values in ends and returns a relation mask. ends holds pairs:
   * even slots are matched against decoded leaf keys (startIndex 0) and odd slots against
   * inner-page keys (startIndex 1); with n = ends.length / 2 values the search starts at value (n
   * - 1) / 2 over the range 0 to n - 1.
   */
  protected final static int searchIndex(IndexBlock indexFile, byte[] key,
                                         int keyOffset, int keyLength,
                                         byte[][] ends, int startIndex,
                                         BinaryOperation valueHolder) throws SQLException {
    return binarySearch(indexFile, key, keyOffset, keyLength, ends, startIndex,
                        valueHolder, (ends.length / 2 - 1) / 2, 0, ends.length / 2 - 1);
  }

  /**
   * Operators 98 and 95 are decided without a byte comparison; 38, 40 and 41 have their own rules
   * below, and any other operator is mapped from the comparison by ColumnRef.toRelation. In cases
   * 40 and 41 a comparison of Integer.MAX_VALUE counts as a match, like 0.
   */
  private static final int binarySearch(IndexBlock indexFile, byte[] key, int keyOffset, int keyLength,
                                        byte[][] ends, int startIndex,
                                        BinaryOperation value,
                                        int middle, int startIndex2, int endIndex2) throws
      SQLException {

    // Operator 98 accepts every key.
    if (value.operator == 98) {
      return KEY_BEFORE;
    }
    else if (value.operator == 95) {
      // For operator 95, inner pages accept every child. In a leaf the slot remembers the last key
      // seen, so a key equal to it returns KEY_EXACT and is skipped, while each different key is
      // stored and accepted; with keys arriving in order, scan adds one record for each run of
      // equal adjacent keys.
      if (startIndex % 2 == 1) {
        return KEY_BEFORE;
      }
      else {
        // The first key seen fills the empty slot with a copy.
        if (ends[middle * 2 + startIndex] == null) {
          ends[middle * 2 + startIndex] = ArrayUtil.copyBytes(key, keyOffset, keyLength);
        }
        else {
          if (ArrayUtil.compareBytes(key, keyOffset, keyLength, ends[middle * 2 + startIndex]) == 0) {
            return KEY_EXACT;
          }
          else {
            // Overwrites the slot in place, so the slot must already hold at least keyLength
            // bytes.
            ArrayUtil.copyBytesInto(key, keyOffset, ends[middle * 2 + startIndex], 0, keyLength);
          }
        }
        return KEY_BEFORE;
      }
    }

    // Computed only after the two operators above, whose slot may still be empty.
    int comparison = ArrayUtil.compareBytes(key, keyOffset, keyLength, ends[middle * 2 + startIndex]);
    switch (value.operator) {
      case 38: {
        // Full-length equality accepts at once; a key above the bound returns KEY_AFTER and stops
        // the walk, and one below it gets SPLIT_FLAG. Only equality on a shorter key, or a
        // comparison of Integer.MAX_VALUE, reaches the pattern match.
        if ( comparison == 0 && keyLength == indexFile.keyLength) {
          return KEY_BEFORE;
        }
        else if (comparison != 0 && comparison != Integer.MAX_VALUE) {
          if (comparison > 0) {
            return KEY_AFTER;
          }
          return SPLIT_FLAG;
        }
        // Match the key at keyOffset against the whole pattern
        byte[] candidate = ArrayUtil.copyBytes(key, keyOffset, indexFile.keyLength);
        // Trailing zero bytes are trimmed before BinaryOperation.match runs against value.right;
        // only a Boolean true accepts the key, and any other result skips it.
        Object isLike = BinaryOperation.match(ArrayUtil.trimTrailing(candidate, (byte) 0), (Object[]) value.right, 32, null);

        if (isLike instanceof Boolean && ((Boolean) isLike).booleanValue()) {
          return KEY_BEFORE;
        }
        return KEY_EXACT;
      }
      case 40: {
        // Binary search over the bound values, which relies on them ascending; a key equal to one
        // of them is accepted. With values 10, 20, 30 the middle starts at 1: key 25 moves to
        // middle 2, is below 30 and returns KEY_EXACT; key 35 cannot pass the last value and
        // returns KEY_AFTER; key 5 ends at middle 0 and returns SPLIT_FLAG.
        if (comparison != 0 && comparison != Integer.MAX_VALUE) {
          if (comparison > 0) {
            startIndex2 = middle + 1;
          }
          else {
            endIndex2 = middle - 1;
          }
          int newMiddle = (startIndex2 + endIndex2) / 2;
          if (startIndex2 <= endIndex2 && newMiddle != middle) {
            return binarySearch(indexFile, key, keyOffset, keyLength, ends, startIndex, value, newMiddle, startIndex2, endIndex2);
          }
          if (comparison > 0) {
            return (middle >= ends.length / 2 - 1) ? KEY_AFTER : KEY_EXACT;
          }
          return middle <= 0 ? SPLIT_FLAG : KEY_EXACT;
        }
        return KEY_BEFORE;
      }
      // Walks upward one value at a time from the starting middle value: a key below the current
      // value gets SPLIT_FLAG, a key equal to a value or below the last one is accepted, and a key
      // above the last stops the walk. With two values a and b the walk starts at a, so exactly
      // the keys from a to b are accepted.
      case 41: {
        if (comparison != 0 && comparison != Integer.MAX_VALUE) {
          if (middle < endIndex2) {
            if (comparison >= 0) {
              return binarySearch(indexFile, key, keyOffset, keyLength, ends, startIndex, value, middle + 1, startIndex2, endIndex2);
            }
            return SPLIT_FLAG;
          }
          return comparison <= 0 ? KEY_BEFORE : KEY_AFTER;
        }
        return KEY_BEFORE;
      }
      default:
        return ColumnRef.toRelation(comparison, value.operator);
    }
  }

  /**
   * Gathers the record numbers of every leaf below this node in key order, and sorts them
   * ascending only when indexFile.sortResult[0] is set.
   */
  protected final IntList collectRecords() throws SQLException {
    IntList recordSet = new IntList();
    appendTo(recordSet);
    if (indexFile.sortResult[0]) {
      recordSet.sortAscending();
    }
    return recordSet;
  }

  /**
   * Flushes the index file first, then writes only the dirty parts of this page: both together
   * through writeTwoAt, or the data alone at pageId + header.length. Returns true when this page
   * wrote anything, otherwise the index file's result.
   */
  public boolean flush() throws SQLException {
    boolean returnValue = indexFile.flush();
    if (headerDirty && dataDirty) {
      indexFile.getPage().writeTwoAt(pageId, header, pageData);
      headerDirty = false;
      dataDirty = false;
    }
    else if (headerDirty) {
      indexFile.getPage().writeAt(pageId, header);
      headerDirty = false;
    }
    else if (dataDirty){
      indexFile.getPage().writeAt(pageId+header.length, pageData);
      dataDirty = false;
    }
    else {
      return returnValue;
    }
    return true;
  }

  /**
   * Returns the byte offset of this node's entry in the parent. It checks the cached entryOffset
   * first, then compares the child-id field of every parent entry with the 4-byte form of pageId,
   * and throws when there is no parent or no entry points here.
   */
  private final int locateInParent() throws SQLException {
    if (parent == null) {
      throw SQLState.SQLException("Please reindex index expression " + indexFile.expression +
                                  ": Failed to find his parent node for a child index node at:" + pageId,
                                  143360);
    }

    if (entryOffset < parent.entryCount && pageId == ByteUtil.readUintAt(parent.pageData,
        entryOffset + indexFile.keyLength + 4, parent.entrySize)) {
      return entryOffset;
    }

    byte[] pageNumber = ByteUtil.intToBytes(pageId);
    entryOffset = 0;
    // The search restarts from offset 0 because inserts or removals in the parent shift its
    // entries and can leave the cached offset pointing at another child.
    for (int i = 0; i < parent.entryCount; i++) {
      if (ArrayUtil.compareBytes(parent.pageData,
                                   entryOffset + indexFile.keyLength + 4, parent.entrySize, pageNumber) == 0) {
        return entryOffset;
      }
      entryOffset += indexFile.keyLength + 4 + parent.entrySize;
    }

    throw SQLState.SQLException("Please reindex index expression " + indexFile.expression +
                                ": Failed to find a child node at:" + pageId + " in his parent node.",
                                143360);
  }

  /**
   * Opens the node at indexFile.nodeCount with no parent; loadChild attaches every node below it.
   */
  public IndexNode(IndexBlock indexFile) throws SQLException {
    this.indexFile = indexFile;
    pageId = indexFile.nodeCount;
    readHeader();
  }

  /**
   * Reuses the cached node for childNodeId when it belongs to this parent object, or to another
   * object for the same parent page, in which case it is rebound here. A node cached under a
   * different parent page is replaced by a freshly read one, since split and removal code follows
   * child.parent.
   */
  private static IndexNode loadChild(IndexNode parent, int childNodeId, int entryOffset) throws SQLException {
    IndexNode child = parent.indexFile.getNode(childNodeId);
    if (child != null) {
      if (child.parent != parent) {
        if(child.parent.pageId == parent.pageId){
          child.parent = parent;
        }
        else{
          child = null;
        }
      }
    }
    if (child == null) {
      child = new IndexNode(parent, childNodeId, entryOffset);
      parent.indexFile.cacheNode(child);
    }

    return child;
  }

  /**
   * Depth grows by one per level, so a chain of more than MAX_DEPTH nested child loads raises an
   * SQLException naming the parent page.
   */
  private IndexNode(IndexNode parent, int pageId, int entryOffset) throws SQLException {
    this.parent = parent;
    this.indexFile = parent.indexFile;
    this.pageId = pageId;
    depth = parent.depth + 1;
    if (this.depth > MAX_DEPTH) {
      throw SQLState.SQLException("Please reindex index expression "
                                  + indexFile.expression
                                  + ": Found some recursive information at:" +
                                  parent.pageId,
                                  143360);
    }
    this.entryOffset = entryOffset;
    readHeader();
  }

  /**
   * Reads the two flag bytes first because they decide the header size, then rereads header and
   * data together. Example: bitCount 16 with both length fields 4 bits wide and masks 0x0F gives
   * firstByte 2, firstBit 0, firstMask {0x0F}, lastByte 2, lastBit 4 and lastMask {0xF0}, so both
   * lengths share entry byte 2.
   */
  private void readHeader() throws SQLException {
    byte[] header2 = new byte[2];
    indexFile.getPage().readAt(pageId, header2);
    nodeFlags = ByteUtil.readUintLE(header2, 0, 2);

    boolean isLeaf = (nodeFlags & 2) != 0;

    if (isLeaf) {
      header = new byte[24];
      pageData = new byte[2024];
    }
    else {
      header = new byte[12];
      pageData = new byte[2036];
    }

    indexFile.getPage().readTwoAt(pageId, header, pageData);

    entryCount = ByteUtil.readUintLE(header, 2, 2);
    leftSibling = ByteUtil.readUintLE(header, 4, 4);
    rightSibling = ByteUtil.readUintLE(header, 8, 4);
    if (isLeaf) {
      freeSpace = ByteUtil.readUintLE(header, 12, 2);
      valueMask = ByteUtil.readUintLE(header, 14, 4);
      short prefixMask = ByteUtil.unsignedByte(header[18]);
      short suffixMask = ByteUtil.unsignedByte(header[19]);
      bitCount = ByteUtil.unsignedByte(header[20]);
      secondBitCount = ByteUtil.unsignedByte(header[21]);
      thirdBitCount = ByteUtil.unsignedByte(header[22]);
      entrySize = ByteUtil.unsignedByte(header[23]);

      firstByte = bitCount / 8;
      firstBit = bitCount % 8;
      // A field needs a second mask byte when its bits run past the end of its start byte.
      firstMask = new byte[(firstBit + secondBitCount > 8 ? 2 : 1)];
      firstMask[0] = (byte) (prefixMask << firstBit);
      if (firstMask.length == 2) {
        firstMask[1] = (byte) (prefixMask >>> (8 - firstBit));
      }

      lastByte = (bitCount + secondBitCount) / 8;
      lastBit = (bitCount + secondBitCount) % 8;
      lastMask = new byte[(lastBit + thirdBitCount > 8 ? 2 : 1)];
      lastMask[0] = (byte) (suffixMask << lastBit);
      if (lastMask.length == 2) {
        lastMask[1] = (byte) (suffixMask >>> (8 - lastBit));
      }
    }
  }

  /**
   * Assembles the masked entry bytes as a little-endian value, highest mask byte first, keeps only
   * the bits the mask selects and shifts them down to bit 0. With mask {0xF0}, bit offset 4 and
   * entry byte 0x5A the result is 5.
   */
  private final static int readBits(byte[] mask, byte[] buffer,
                                    int offset, int bitOffset) {
    int bits = 0;
    for (int index = mask.length - 1; index >= 0; index--) {
      bits = (bits << 8) | (mask[index] & buffer[offset + index] & 0xff);
    }
    return bits >>> bitOffset;
  }

  /**
   * Leaves read each record number from the first ceil(bitCount / 8) bytes of the entry, at most
   * 4, and mask it; bitCount 12 reads 2 bytes and masks with 0xFFF. Record number 0 is never
   * added. Inner pages recurse into every child in entry order.
   */
  protected final void appendTo(IntList recordSet) throws SQLException {
    int offset = 0;
    if ((nodeFlags & 2) != 0) {
      int size = bitCount / 8 + ((bitCount % 8 == 0) ? 0 : 1);
      if (size > 4) {
        size = 4;
      }
      for (int i = 0; i < entryCount; i++) {
        int recordNumber = (ByteUtil.readUintLE(pageData, offset, size)) & valueMask;
        if (recordNumber > 0) {
          recordSet.add(recordNumber);
        }
        offset += entrySize;
      }
    }
    else {
      for (int i = 0; i < entryCount; i++) {
        IndexNode child = loadChild(this, ByteUtil.readUintAt(pageData,
            offset + indexFile.keyLength + 4, entrySize), offset);
        child.appendTo(recordSet);
        offset += indexFile.keyLength + 4 + entrySize;
      }
    }
  }

  /**
   * Returns copies of every leaf key below this node in stored order, each expanded to keyLength
   * bytes.
   */
  protected ObjectList collectKeys() throws SQLException{
    ObjectArrayList keys = new ObjectArrayList();
    fillKeys(keys);
    return keys;
  }

  private final void fillKeys(ObjectList keys) throws SQLException{

    int offset = 0;
    // Keys are decoded in order into one reused buffer: bytes before keyOffset stay from the
    // previous key, the stored bytes come from just below the previous key's bytes, and the rest
    // is padByte. Decoding entry k therefore needs entries 0 to k - 1 first.
    if ((nodeFlags & 2) != 0) {
      byte[] decodedKey = new byte[indexFile.keyLength];

      int keyBufferOffset = - entrySize;
      int keyBufferPosition = pageData.length;
      int keyOffset = 0, suffixLength = 0, length = 0;
      if (bitCount / 8 + ((bitCount % 8 == 0) ? 0 : 1) > 4) {
        int keyBufferSize = 4;
      }

      for (int i = 0; i < entryCount; i++) {
        keyBufferOffset += entrySize;
        keyOffset = readBits(firstMask, pageData, keyBufferOffset + firstByte, firstBit);
        suffixLength = readBits(lastMask, pageData, keyBufferOffset + lastByte, lastBit);

        length = indexFile.keyLength - keyOffset - suffixLength;
        // A negative stored length means the prefix and pad counts of this entry add up to more
        // than keyLength.
        if (length < 0) {
          throw SQLState.SQLException("Please reindex index expression "
                                      + indexFile.expression
                                      + ": Found some corrupted information at:" +
                                      pageId,
                                      143360);
        }
        keyBufferPosition -= length;

        for (int j = 0; j < length; j++) {
          decodedKey[j + keyOffset] = pageData[keyBufferPosition + j];
        }
        for (int j = keyOffset + length; j < decodedKey.length; j++) {
          decodedKey[j] = indexFile.padByte;
        }
        // Cloned because the next entry overwrites decodedKey.
        keys.add(ArrayUtil.cloneBytes(decodedKey));
      }
    }
    else {
      for (int i = 0; i < entryCount; i++) {
        loadChild(this, ByteUtil.readUintAt(pageData,
            offset + indexFile.keyLength + 4, entrySize), offset).fillKeys(keys);
        offset += indexFile.keyLength + 4 + entrySize;
      }
    }
  }

  /**
   * Adds the record numbers of all keys that match the condition to result.
   */
  public void scan(Handle result,
                   BinaryOperation op,
                   byte[][] ends) throws SQLException {
    int offset = 0;
    // Leaf keys are tested against the even slots of ends; the walk stops at the first key whose
    // relation has KEY_AFTER, which relies on the leaf keys ascending.
    if ((nodeFlags & 2) != 0) {
      byte[] decodedKey = new byte[indexFile.keyLength];
      int keyBufferOffset = - entrySize;
      int keyBufferPosition = pageData.length;
      int keyOffset = 0, suffixLength = 0, length = 0;
      int keyBufferSize = bitCount / 8 + ((bitCount % 8 == 0) ? 0 : 1);
      if (keyBufferSize > 4) keyBufferSize = 4;

      for (int i = 0; i < entryCount; i++) {
        keyBufferOffset += entrySize;
        keyOffset = readBits(firstMask, pageData, keyBufferOffset + firstByte, firstBit);
        suffixLength = readBits(lastMask, pageData, keyBufferOffset + lastByte, lastBit);

        length = indexFile.keyLength - keyOffset - suffixLength;
        keyBufferPosition -= length;

        for (int j = 0; j < length; j++) {
          decodedKey[j + keyOffset] = pageData[keyBufferPosition + j];
        }
        for (int j = keyOffset + length; j < decodedKey.length; j++) {
          decodedKey[j] = indexFile.padByte;
        }

        int relation = searchIndex(indexFile, decodedKey, 0, indexFile.keyLength, ends, 0, op);
        if ( (relation & KEY_AFTER) != 0) {
          break;
        }
        if ( (relation & KEY_BEFORE) != 0) {
          // Record number 0 is never added to the result.
          int value = (ByteUtil.readUintLE(pageData, keyBufferOffset, keyBufferSize)) & valueMask;
          if (value > 0) {
            result.add(value);
          }
        }
      }
    }
    else {

      // Inner pages test each entry key, the last key of its child, against the odd slots: a child
      // is skipped on SPLIT_FLAG, otherwise scanned, and a KEY_AFTER entry is still scanned before
      // the loop stops, because keys below its last key may match.
      int entryPitch = indexFile.keyLength + 4 + entrySize;
      int start = 0;
      int end = this.entryCount;
      // Operator 37 starts at the first entry not below ends[1], found by binary search, whose
      // negative result encodes the insertion point as -1 - position. When indexType is not 1 and
      // the bound has the full key length, only that one child is scanned.
      if (op.operator == 37) {
        start = ArrayUtil.binarySearchRecordsLower(pageData, 0, this.entryCount, entryPitch, ends[1]);
        if (start < 0) {
          start = -1 - start;
        }
        if ( indexFile.indexType != 1){

          if (start < this.entryCount && indexFile.keyLength == ends[1].length){
            end = start + 1;
          }
        }
        offset = start * entryPitch;
      }

      for (int i = start; i < end; i++) {
        int relation = searchIndex(indexFile, pageData,
                                       offset, indexFile.keyLength, ends, 1, op);

        if ( (relation & SPLIT_FLAG) == 0){
          loadChild(this, ByteUtil.readUintAt(pageData,
            offset + indexFile.keyLength + 4, entrySize), offset).scan(result, op, ends);

          if ( (relation & KEY_AFTER) != 0) {
            break;
          }
        }
        offset += entryPitch;
      }
    }
  }

  /**
   * Returns the record number stored with key ends[0], guided by ends[1] in inner pages, or 0 when
   * there is none; a leaf gives up at its first greater key.
   */
  public int findValue(byte[][] ends) throws SQLException {

    int offset = 0;
    if ((nodeFlags & 2) != 0) {
      byte[] decodedKey = new byte[indexFile.keyLength];
      int keyBufferOffset = - entrySize;
      int keyBufferPosition = pageData.length;
      int keyOffset = 0, suffixLength = 0, length = 0;
      int keyBufferSize = bitCount / 8 + ((bitCount % 8 == 0) ? 0 : 1);
      if (keyBufferSize > 4) keyBufferSize = 4;

      for (int i = 0; i < entryCount; i++) {
        keyBufferOffset += entrySize;
        keyOffset = readBits(firstMask, pageData, keyBufferOffset + firstByte, firstBit);
        suffixLength = readBits(lastMask, pageData, keyBufferOffset + lastByte, lastBit);

        length = indexFile.keyLength - keyOffset - suffixLength;
        keyBufferPosition -= length;

        for (int j = 0; j < length; j++) {
          decodedKey[j + keyOffset] = pageData[keyBufferPosition + j];
        }
        for (int j = keyOffset + length; j < decodedKey.length; j++) {
          decodedKey[j] = indexFile.padByte;
        }
        int relation = ArrayUtil.compareBytes(decodedKey, 0, indexFile.keyLength, ends[0]);

        if (relation > 0) {
          return 0;
        }
        if (relation == 0) {
          int value = (ByteUtil.readUintLE(pageData, keyBufferOffset, keyBufferSize)) & valueMask;
          return value;
        }
      }
    }
    else {
      // Starting from the first entry not below ends[1], each child whose key is not below it is
      // searched; the first nonzero result wins, and the loop ends after the first entry strictly
      // above ends[1]. When indexType is not 1 only one child is tried.
      int entryPitch = indexFile.keyLength + 4 + entrySize;
      int end = this.entryCount;
      int start = ArrayUtil.binarySearchRecordsLower(pageData, 0, this.entryCount, entryPitch, ends[1]);

      if (start < 0) {
        start = -1 - start;
      }
      if ( indexFile.indexType != 1){
        if (start < this.entryCount){
          end = start + 1;
        }
      }

      offset = start * entryPitch;
      for (int i = start; i < end; i++) {
        int relation = ArrayUtil.compareBytes(pageData, offset, indexFile.keyLength, ends[1]);
        if (relation >= 0) {
          int value = loadChild(this, ByteUtil.readUintAt(pageData, offset + indexFile.keyLength + 4, entrySize), offset).findValue(ends);

          if (value > 0){
            return value;
          }

          if (relation > 0){
            break;
          }
        }
        offset += entryPitch;
      }
    }

    return 0;
  }

  /**
   * Counts how many bytes at the end of buffer equal byteValue; with pad byte 0, "ab" followed by
   * two zeros gives 2, and a buffer made only of pad gives its full length.
   */
  private final static int countTrailing(byte[] buffer, byte byteValue) {
    int i = buffer.length - 1;
    while (i >= 0 && buffer[i] == byteValue) {
      i--;
    }
    return buffer.length - 1 - i;
  }

  /**
   * Counts leading bytes equal in a and b, looking at no more than posB bytes; both arrays must
   * hold at least posB bytes.
   */
  private final static int commonPrefix(byte[] a, byte[] b, int posB) {
    int i = 0;
    while (i < posB && a[i] == b[i]) {
      i++;
    }
    return i;
  }

  /**
   * Writes a whole leaf entry at offset: the record number in little-endian bytes, zeros up to
   * preMaskValue bytes (callers pass the entry size), then ORs in the prefix length and trailing
   * pad count. The record number must fit in bitCount bits or its top byte would overlap the
   * length fields, so callers widen the layout first.
   */
  private static void writeBitFields(byte[] buffer, int offset,
                                     int recordNumber, int prefixLength,
                                     int suffixLength, int preMaskValue,
                                     byte[] firstMask, int firstByte,
                                     int firstBit, byte[] lastMask,
                                     int lastByte, int lastBit) {
    int i = 0;
    // Record number 0 writes no bytes here; 300 with a 3-byte entry writes 0x2C, 0x01, then 0x00
    // from the clearing loop.
    while (recordNumber > 0) {
      buffer[offset + i] = (byte)(recordNumber & 0xFF);
      recordNumber>>>=8;
      i++;
    }

    // clear the rest of the entry
    while (i < preMaskValue) {
      buffer[offset + i] = 0;
      i++;
    }

    buffer[offset + firstByte] |= (byte)((prefixLength << firstBit) & 0xFF);

    if (firstMask.length == 2) {
      buffer[offset + firstByte + 1] |= (byte) (prefixLength >>> (8 - firstBit));
    }

    buffer[offset + lastByte] |= (byte)((suffixLength << lastBit) & 0xFF);

    if (lastMask.length == 2) {
      buffer[offset + lastByte + 1] |= (byte) (suffixLength >>> (8 - lastBit));
    }
  }

  /**
   * Rewrites only the two length fields of an existing entry: it clears the prefix bits of
   * firstByte and zeroes every later byte, keeping the record number bits below them, then ORs in
   * the new values. Used when a neighbouring key changes the bytes this entry shares with its
   * predecessor.
   */
  private void writeKeyBits(byte[] buffer, int entryOffset, int prefixLength, int suffixLength) {
    buffer[entryOffset + firstByte] &= (0xFF ^ firstMask[0]);
    for (int i = firstByte + 1; i < entrySize; i++) {
      buffer[entryOffset + i] = 0;
    }
    buffer[entryOffset + firstByte] |= (byte)((prefixLength << firstBit) & 0xFF);
    if (firstMask.length == 2) {
      buffer[entryOffset + firstByte + 1] |= (byte) (prefixLength >>> (8 - firstBit));
    }
    buffer[entryOffset + lastByte] |= (byte)((suffixLength << lastBit) & 0xFF);
    if (lastMask.length == 2) {
      buffer[entryOffset + lastByte + 1] |= (byte) (suffixLength >>> (8 - lastBit));
    }
  }

  /**
   * Widens the record number field of every entry by inc bytes.
   */
  private void expandEntries(int inc) {
    // Works from the last entry down and writes from the top of the widened slot area, so each
    // entry's new slot starts no lower than its old one and every source byte is read before it
    // can be overwritten. Key bytes at the end of pageData stay put, so freeSpace must cover
    // entryCount * inc beforehand.
    int allocation = (entrySize + inc) * entryCount - 1;
    int swapBits = 1 << firstBit;
    int index;

    // Byte-aligned case: the inc zero bytes go between the record bytes and the length bytes, so
    // the length fields keep their bit positions within their bytes.
    if (firstBit == 0) {
      for (index = (entryCount - 1) * entrySize; index >= 0; index -= entrySize) {
        for (int j = entrySize - 1; j >= firstByte; j--) {
          pageData[allocation--] = pageData[index + j];
        }
        for (int j = 0; j < inc; j++) {
          pageData[allocation--] = 0;
        }
        for (int j = firstByte - 1; j >= 0; j--) {
          pageData[allocation--] = pageData[index + j];
        }
      }
    }
    else {
      // When firstByte is shared, it is split: its low firstBit bits, the record number's top
      // bits, stay in place, its high bits move with the length fields inc bytes later, and inc -
      // 1 zero bytes fill the gap. Example: firstBit 4, inc 1, byte 0xA3 becomes 0x03 followed by
      // 0xA0.
      swapBits = swapBits - 1;
      byte oriByte, operatedByte = (byte) swapBits;
      operatedByte = (byte) (~operatedByte);

      for (index = (entryCount - 1) * entrySize; index >= 0; index -= entrySize) {
        for (int j = entrySize - 1; j > firstByte; j--) {
          pageData[allocation--] = pageData[index + j];
        }

        oriByte = pageData[index + firstByte];
        pageData[allocation--] = (byte) (oriByte & operatedByte);

        for (int j = 0; j < inc - 1; j++) {
          pageData[allocation--] = 0;
        }
        oriByte = pageData[index + firstByte];
        pageData[allocation--] = (byte) (oriByte & (byte) (swapBits));

        for (int j = firstByte - 1; j >= 0; j--) {
          pageData[allocation--] = pageData[index + j];
        }
      }
    }
    // Header copies are updated together with the fields so a later flush stores the widened
    // layout. Example: entrySize 3 and bitCount 16 with inc 1 become 4 and 24, with valueMask
    // 0xFFFFFF and firstByte 3.
    freeSpace -= entryCount * inc;
    ByteUtil.writeUintLE(freeSpace, header, 12, 2);
    bitCount += inc * 8;
    header[20] = (byte) bitCount;

    valueMask = bitCount < 32 ? 0xFFFFFFFF >>> (32 - bitCount) : 0xFFFFFFFF;
    ByteUtil.writeUintLE(valueMask, header, 14, 4);
    entrySize += inc;
    header[23] = (byte) entrySize;

    short prefixMask = ByteUtil.unsignedByte(header[18]);
    short suffixMask = ByteUtil.unsignedByte(header[19]);

    firstByte = bitCount / 8;
    firstBit = bitCount % 8;
    firstMask = new byte[(firstBit + secondBitCount > 8 ? 2 : 1)];
    firstMask[0] = (byte) (prefixMask << firstBit);
    if (firstMask.length == 2) {
      firstMask[1] = (byte) (prefixMask >>> (8 - firstBit));
    }

    lastByte = (bitCount + secondBitCount) / 8;
    lastBit = (bitCount + secondBitCount) % 8;
    lastMask = new byte[(lastBit + thirdBitCount > 8 ? 2 : 1)];
    lastMask[0] = (byte) (suffixMask << lastBit);
    if (lastMask.length == 2) {
      lastMask[1] = (byte) (suffixMask >>> (8 - lastBit));
    }
  }

  /**
   * Makes the next materializePage call restart from the first entry, since the split is about to
   * rearrange pageData under the cached positions.
   */
  private void invalidateCache() {
    cachedIndex = 88888;
  }

  /**
   * Position of the stored key bytes of entry index - 1, decoding forward only when the cache is
   * elsewhere.
   */
  private int getCachedOffset(int index) {
    if (cachedIndex != index) {
      materializePage(index);
    }
    return cachedOffset;
  }

  /**
   * Decodes the first index keys of this leaf and returns a copy of the last one.
   */
  private byte[] materializePage(int index) {
    // Continues from the cached entry when index is ahead of it, otherwise restarts from entry 0;
    // decoding has to be sequential because each key borrows its prefix from the one before. The
    // returned array is a copy because cachedData keeps changing.
    if (cachedIndex != index) {
      int iterations;
      if (index < cachedIndex) {
        iterations = index;
        cachedPosition = -entrySize; cachedOffset = pageData.length;
        if (cachedData == null) {
          cachedData = new byte[indexFile.keyLength];
        }
      }
      else {
        // Resuming recomputes cachedPosition from cachedIndex but reuses cachedOffset and
        // cachedData as they were left.
        iterations = index - cachedIndex; cachedPosition = (cachedIndex - 1)*entrySize;
      }
      for (int i = 0; i < iterations; i++) {
        cachedPosition += entrySize;
        int keyOffset = readBits(firstMask, pageData, cachedPosition + firstByte, firstBit);
        int suffixLength = readBits(lastMask, pageData, cachedPosition + lastByte, lastBit);
        int length = indexFile.keyLength - keyOffset - suffixLength;

        cachedOffset -= length;
        for (int j = 0; j < length; j++) {
          cachedData[j + keyOffset] = pageData[cachedOffset + j];
        }
        for (int j = keyOffset + length; j < cachedData.length; j++) {
          cachedData[j] = indexFile.padByte;
        }
      }
      cachedIndex = index;
    }
    byte[] returnedData = new byte[ cachedData.length];
    for (int i = 0; i < cachedData.length; i++){
      returnedData[i] = cachedData[i];
    }
    return returnedData;
  }

  /**
   * Record number of entry index - 1, read from its slot with the same width rule as appendTo.
   */
  private int getCachedValue(int index) {
    if (cachedIndex != index) {
      materializePage(index);
    }
    int keyBufferSize = bitCount / 8 + ( (bitCount % 8 == 0) ? 0 : 1);
    if (keyBufferSize > 4) keyBufferSize = 4;
    return (ByteUtil.readUintLE(pageData, cachedPosition, keyBufferSize)) & valueMask;
  }

  /**
   * Finds the insertion point by decoding keys in order, then hands the position and the
   * neighbouring keys to splitAndInsert. Returns true; a key longer than keyLength, or a duplicate
   * when indexType is not 1, raises an SQLException.
   */
  private boolean insertIntoLeaf(byte[][] ends, int recordNumber) throws
      SQLException {
    if (ends[0].length > indexFile.keyLength) {
      throw SQLState.SQLException(
          "An unknown error when insert: keyLength is " + indexFile.keyLength +
          " but the value length is " +
          ends[0].length,
          139264);
    }
    int rangeComparable = indexFile.indexType != 1 ? 34 : 32;

    int keyBufferOffset = - 1;
    byte[] commonPrefix = new byte[indexFile.keyLength];

    int commonPrefixLength = 0;
    byte[] decodedKey = new byte[indexFile.keyLength];

    keyBufferOffset = - entrySize;
    int keyBufferPosition = pageData.length;
    int keyOffset = 0, suffixLength = 0, length = 0;
    int index = 0;

    while (index < entryCount) {
      keyBufferOffset += entrySize;
      // Read the shared prefix length and the padding length of this entry
      keyOffset = readBits(firstMask, pageData, keyBufferOffset + firstByte, firstBit);
      suffixLength = readBits(lastMask, pageData, keyBufferOffset + lastByte, lastBit);

      length = indexFile.keyLength - keyOffset - suffixLength;

      if (length < 0) {
        throw SQLState.SQLException("Please reindex index expression "
                                    + indexFile.expression
                                    + ": Found some corrupted information at:" +
                                    pageId,
                                    143360);
      }
      keyBufferPosition -= length;

      // Rebuild the full key
      for (int j = 0; j < length; j++) {
        decodedKey[j + keyOffset] = pageData[keyBufferPosition + j];
      }
      for (int j = keyOffset + length; j < decodedKey.length; j++) {
        decodedKey[j] = indexFile.padByte;
      }

      int comparison = ArrayUtil.compareBytes(decodedKey, ends[0]);

      // Entries whose ColumnRef.toRelation result lacks the KEY_BEFORE bit are passed over, and
      // the first entry that has it is where the new key goes; the relation code depends on
      // indexType.
      if ( (ColumnRef.toRelation(comparison, rangeComparable) & KEY_BEFORE) == 0) {
        // Keep the previous key for compressing the new one
        for (int j = 0; j < length; j++) {
          commonPrefix[j + keyOffset] = decodedKey[j + keyOffset];
        }
        // Only the positions that were real data in the older previous key but are padding now
        // need the pad byte: suffixLength - commonPrefixLength of them, where commonPrefixLength
        // holds the previous entry's trailing pad count. Earlier positions came from the stored
        // bytes and later ones were already padding.
        for (int j = 0; j < suffixLength - commonPrefixLength; j++) {
          commonPrefix[keyOffset + length + j] = indexFile.padByte;
        }

        commonPrefixLength = suffixLength;
        index++;
        continue;
      }
      // When indexType is not 1, stopping on a key that compares as 0, Integer.MAX_VALUE or
      // Integer.MIN_VALUE is rejected as a duplicate.
      if (indexFile.indexType != 1 &&
          (comparison == 0 || comparison == Integer.MAX_VALUE || comparison == Integer.MIN_VALUE)) {
        throw SQLState.SQLException(
            "Failed to insert a duplicate key of Record " + recordNumber,
            143360);
      }
      break;
    }

    // Appending after the last entry: keyBufferOffset moves to the free slot, and there is no
    // following key to recompress.
    if (index == entryCount) {
      keyBufferOffset += entrySize;
      keyOffset = 0;
      suffixLength = 0;
      length = 0;
    }

    // After the loop, keyBufferOffset, keyBufferPosition and decodedKey describe the following
    // entry, whose slot the new entry takes, and commonPrefix holds the key before it.
    splitAndInsert(index, ends, recordNumber, commonPrefix, decodedKey, keyBufferPosition,
                   keyBufferOffset, keyOffset, length, suffixLength);

    // Set after splitAndInsert, which after a split calls this method again on the same node, so
    // the node ends marked dirty either way.
    headerDirty = true;
    dataDirty = true;
    return true;
  }

  /**
   * Stores the new key in this leaf when it fits, otherwise splits the page and inserts again. The
   * space needed is one entry plus the new key's unshared, non-pad bytes, plus one byte per
   * existing and new entry for each byte the record number field grows, minus the bytes the
   * following key stops storing because it now shares more.
   */
  private void splitAndInsert(int index, byte[][] ends, int recordNumber,
                            byte[] commonPrefix, byte[] input0, int keyBufferPosition,
                            int entryOffset, int keyOffset, int length, int suffixLength) throws SQLException {

    int preMaskValue = countTrailing(ends[0], indexFile.padByte);
    int commonPrefixLength = index == 0 ? 0 : commonPrefix(commonPrefix, ends[0], ends[0].length - preMaskValue);

    // prefixMask here counts the new key bytes to store: key length minus bytes shared with the
    // previous key minus trailing pad.
    int prefixMask = ends[0].length - commonPrefixLength - preMaskValue;
    if (prefixMask < 0) {
      throw SQLState.SQLException("Please reindex index expression "
                                    + indexFile.expression
                                    + ": Found some corrupted information at:" +
                                    pageId,
                                    143360);
    }

    int requiredSpace = entrySize + prefixMask;
    int additionalSpace = bitLength(recordNumber);
    int recordNumberExpansion = 0;
    // Widen the record number field when the new record number needs more bits
    while (additionalSpace > bitCount) {

      additionalSpace -= 8;
      recordNumberExpansion ++;
      // Example: bitCount 16 and record number 70000, which needs 17 bits, take one step and add
      // entryCount + 1 bytes.
      requiredSpace += entryCount + 1;
    }

    int startIndex2Changed = 0;

    if (index < entryCount) {
      // The following key may share more bytes with the new key than with its old predecessor
      startIndex2Changed = commonPrefix(ends[0], input0, input0.length - suffixLength);
      // Example with keyLength 8 and pad 0: previous "plain", following "plumber" stored with
      // keyOffset 2. New key "plum" shares 2 bytes with "plain" and stores "um"; "plumber" now
      // shares 4 bytes with "plum", so it stores 2 bytes fewer.
      startIndex2Changed -= keyOffset;
      if (startIndex2Changed != 0) {
        keyOffset += startIndex2Changed;
        length -= startIndex2Changed;
        requiredSpace -= startIndex2Changed;
      }
    }

    if (freeSpace >= requiredSpace) {
      // Widening shifts the new entry's slot by inc bytes per earlier entry; expandEntries already
      // charged freeSpace for the existing entries, so only the new entry's extra bytes stay in
      // requiredSpace.
      if (recordNumberExpansion > 0) {
        expandEntries(recordNumberExpansion);
        entryOffset += index * recordNumberExpansion;
        requiredSpace -= entryCount * (recordNumberExpansion);
      }
      if (index < entryCount) {
        if (startIndex2Changed != 0) {
          writeKeyBits(pageData, entryOffset, keyOffset, suffixLength);
        }

        // Make room for the new entry and for the key bytes
        ArrayUtil.copyBytesInto(pageData, entryOffset, pageData, entryOffset + entrySize, entryCount * entrySize - entryOffset);
        // Key bytes grow down from the end of pageData, so the bytes of later entries, from
        // keyAreaStart up to the following key, move down by the net new bytes. The following
        // key's shortened bytes go just below the space kept for the new key, which takes the top
        // of the following key's old range.
        int keyAreaStart = freeSpace + entryCount * entrySize;
        ArrayUtil.copyBytesInto(pageData, keyAreaStart, pageData, keyAreaStart + startIndex2Changed - prefixMask,
                keyBufferPosition - keyAreaStart);

        ArrayUtil.copyBytesInto(input0, keyOffset, pageData,
                                 keyBufferPosition + startIndex2Changed - prefixMask, length);
      }
      // commonPrefixLength is the prefix-length field, preMaskValue the trailing pad count and
      // entrySize the entry width.
      writeBitFields(pageData, entryOffset, recordNumber,
                                 commonPrefixLength, preMaskValue, entrySize,
                                 firstMask, firstByte, firstBit,
                                 lastMask, lastByte, lastBit);

      ArrayUtil.copyBytesInto(ends[0], commonPrefixLength, pageData,
                               keyBufferPosition + startIndex2Changed - prefixMask + length,
                               prefixMask);

      entryCount++;
      ByteUtil.writeUintLE(entryCount, header, 2, 2);
      freeSpace -= requiredSpace;
      ByteUtil.writeUintLE(freeSpace, header, 12, 2);
    }
    else {
      // Picks the first index that moves to the new page: index 0 becomes 1, entryCount becomes
      // entryCount - 1, and other positions map to one third, one half or two thirds. With 30
      // entries, index 5 gives 10, index 15 gives 15 and index 25 gives 20.
      int startIndex = index;
      if (startIndex == 0) {
        startIndex++;
      }
      else if (startIndex == entryCount) {
        startIndex--;
      }
      else if (startIndex > entryCount * 2 / 3) {
        startIndex = entryCount * 2 / 3;
      }
      else if (startIndex > entryCount / 3) {
        startIndex = entryCount / 2;
      }
      else {
        startIndex = entryCount / 3;
      }

      int movedCount = entryCount - startIndex;
      boolean insertLeft = index < startIndex;
      byte[] newPageData = new byte[pageData.length];
      // materializePage(k) yields entry k - 1, so splitKey, splitValue and splitOffset belong to
      // the last kept entry, nextKey to the first moved entry and lastKey to the last entry, whose
      // lastOffset is the lowest used key byte.
      byte[] splitKey = materializePage(startIndex);
      int splitValue = getCachedValue(startIndex);
      int splitOffset = getCachedOffset(startIndex);
      byte[] nextKey = materializePage(startIndex + 1);
      int nextOffset = getCachedOffset(startIndex + 1);
      int nextTrailing = countTrailing(nextKey, indexFile.padByte);
      byte[] lastKey = materializePage(entryCount);
      int lastOffset = getCachedOffset(entryCount);
      int lastValue = getCachedValue(entryCount);
      invalidateCache();

      // The first moved entry is stored without a shared prefix
      int nextKeyLength = nextKey.length - nextTrailing;
      ArrayUtil.copyBytesInto(nextKey, 0, newPageData, newPageData.length - nextKeyLength, nextKeyLength);
      ArrayUtil.copyBytesInto(pageData, startIndex * entrySize, newPageData, 0, movedCount * entrySize);
      writeKeyBits(newPageData, 0, 0, nextTrailing);
      // The other moved entries keep their compressed form because their predecessors move with
      // them; their key bytes, from lastOffset up to nextOffset, are copied just below the first
      // moved key.
      ArrayUtil.copyBytesInto(pageData, lastOffset, newPageData,
                               newPageData.length - nextKeyLength - (nextOffset - lastOffset), nextOffset - lastOffset);
      // newFreeSpace is the data size minus the moved slots and copied key bytes; keptFreeSpace is
      // the gap between the kept slots and the lowest key byte of the last kept entry.
      int newFreeSpace = newPageData.length - movedCount * entrySize - nextKeyLength - (nextOffset - lastOffset);
      int keptFreeSpace = splitOffset - startIndex * entrySize;
      // A top page keeps its page id and becomes the inner node, so both halves need new pages;
      // otherwise this page's id stays with one half.
      int newPageId = indexFile.allocateHeader();
      int movedPageId;
      if (parent == null) {
        movedPageId = indexFile.allocateHeader();
      }
      else {
        movedPageId = pageId;
        indexFile.setHeadPointer(pageId);
      }
      // Bit 0 is cleared because neither half stays at the top.
      if ((nodeFlags & 1) != 0) {
        nodeFlags &= 0xfffe;
        ByteUtil.writeUintLE(nodeFlags, header, 0, 2);
      }
      // New key goes into the lower half: this node keeps the lower entries in place, and the
      // upper entries are written now to newPageId, linked between this page and the old right
      // neighbour.
      if (insertLeft) {
        updateLink(rightSibling, newPageId, true);
        ByteUtil.writeUintLE(movedCount, header, 2, 2);
        ByteUtil.writeUintLE(movedPageId, header, 4, 4);
        ByteUtil.writeUintLE(newFreeSpace, header, 12, 2);
        indexFile.getPage().writeTwoAt(newPageId, header, newPageData);
        entryCount = startIndex;
        ByteUtil.writeUintLE(entryCount, header, 2, 2);
        ByteUtil.writeUintLE(leftSibling, header, 4, 4);
        rightSibling = newPageId;
        ByteUtil.writeUintLE(rightSibling, header, 8, 4);
        freeSpace = keptFreeSpace;
        ByteUtil.writeUintLE(freeSpace, header, 12, 2);
      }
      else {
        // Otherwise the lower entries, with the old pageData, are written to newPageId between the
        // old left neighbour and this page, and this node takes the upper entries.
        updateLink(leftSibling, newPageId, false);
        ByteUtil.writeUintLE(startIndex, header, 2, 2);
        ByteUtil.writeUintLE(movedPageId, header, 8, 4);
        ByteUtil.writeUintLE(keptFreeSpace, header, 12, 2);
        indexFile.getPage().writeTwoAt(newPageId, header, pageData);
        entryCount = movedCount;
        ByteUtil.writeUintLE(entryCount, header, 2, 2);
        leftSibling = newPageId;
        ByteUtil.writeUintLE(leftSibling, header, 4, 4);
        ByteUtil.writeUintLE(rightSibling, header, 8, 4);
        freeSpace = newFreeSpace;
        ByteUtil.writeUintLE(freeSpace, header, 12, 2);
        pageData = newPageData;
      }
      if (parent == null) {
        // This page becomes the new root over the two halves
        insertIntoLeaf(ends, recordNumber);
        // The half held in memory, now including the new key, is written to movedPageId. After the
        // swap movedPageId names the lower half and newPageId the upper half, so copyIntoNode
        // gives this node one entry for each, keyed by each half's last key.
        indexFile.getPage().writeTwoAt(movedPageId, header, pageData);
        if (!insertLeft) {
          int swap = newPageId;
          newPageId = movedPageId;
          movedPageId = swap;
        }
        if (index == startIndex) {
          splitKey = ends[1];
          splitValue = recordNumber;
        }
        else if (index == startIndex + movedCount) {
          lastKey = ends[1];
          lastValue = recordNumber;
        }
        copyIntoNode(this, splitKey, 0, splitValue, movedPageId, lastKey, 0, lastValue, newPageId);
      }
      else {
        // Parent entries are keyed by their child's last key. When the lower half stays here, this
        // page's parent entry takes the lower half's last key and a new entry for the upper half
        // follows it; otherwise a new entry for the lower half goes before the existing one, which
        // still matches this page.
        int parentOffset = locateInParent();
        if (insertLeft) {
          if (index == startIndex) {
            splitKey = ends[1];
            splitValue = recordNumber;
          }
          ArrayUtil.copyBytesTruncated(splitKey, parent.pageData, parentOffset, indexFile.keyLength);
          ByteUtil.writeUint(splitValue, parent.pageData, parentOffset + indexFile.keyLength, 4);
          parent.insertEntryAt(parentOffset + indexFile.keyLength + 4 + parent.entrySize, lastKey, lastValue, newPageId);
        }
        else {
          parent.insertEntryAt(parentOffset, splitKey, splitValue, newPageId);
        }
        // The parent is written before the retry, which may split this page again.
        parent.flush();
        insertIntoLeaf(ends, recordNumber);
      }
    }
  }

  /**
   * Inserts a full inner entry at byte offset by shifting later entries up, when one more
   * entryPitch fits; with keyLength 10 the pitch is 18 and 2036 / 18 gives 113 entries. Otherwise
   * it splits like splitAndInsert, counting the new entry among entryCount + 1, and the upper part
   * always goes to the new page.
   */
  private void insertEntryAt(int offset, byte[] key, int recordNumber, int childPageId) throws SQLException {
    int entryPitch = indexFile.keyLength + 4 + entrySize;
    if (pageData.length / entryPitch > entryCount) {
      ArrayUtil.copyBytesInto(pageData, offset, pageData, offset + entryPitch, entryCount * entryPitch - offset);
      ArrayUtil.copyBytesTruncated(key, pageData, offset, indexFile.keyLength);
      ByteUtil.writeUint(recordNumber, pageData, offset + indexFile.keyLength, 4);
      ByteUtil.writeUint(childPageId, pageData, offset + indexFile.keyLength + 4, entrySize);
      entryCount++;
      ByteUtil.writeUintLE(entryCount, header, 2, 2);
    }
    else {
      // The page is full: the upper entries go to a new page
      byte[] newPageData = new byte[pageData.length];
      int startIndex = offset / entryPitch;
      if (startIndex == 0) {
        startIndex++;
      }
      else if (startIndex == entryCount + 1) {
        startIndex--;
      }
      else if (startIndex > entryCount * 2 / 3) {
        startIndex = entryCount * 2 / 3;
      }
      else if (startIndex > entryCount / 3) {
        startIndex = entryCount / 2;
      }
      else {
        startIndex = entryCount / 3;
      }
      int movedCount = entryCount + 1 - startIndex;
      // New entry in the lower part: after the shift, old entry startIndex - 1 becomes entry
      // startIndex, so copying to the new page starts there.
      if (offset < startIndex * entryPitch) {
        int splitOffset = (startIndex - 1) * entryPitch;
        ArrayUtil.copyBytesInto(pageData, splitOffset, newPageData, 0, movedCount * entryPitch);
        ArrayUtil.copyBytesInto(pageData, offset, pageData, offset + entryPitch, splitOffset - offset);
        ArrayUtil.copyBytesTruncated(key, pageData, offset, indexFile.keyLength);
        ByteUtil.writeUint(recordNumber, pageData, offset + indexFile.keyLength, 4);
        ByteUtil.writeUint(childPageId, pageData, offset + indexFile.keyLength + 4, entrySize);
      }
      else {
        // New entry in the upper part: it is written into newPageData between the moved entries
        // before and after offset.
        int splitOffset = startIndex * entryPitch;
        ArrayUtil.copyBytesInto(pageData, splitOffset, newPageData, 0, offset - splitOffset);
        ArrayUtil.copyBytesTruncated(key, newPageData, offset - splitOffset, indexFile.keyLength);
        ByteUtil.writeUint(recordNumber, newPageData, offset - splitOffset + indexFile.keyLength, 4);
        ByteUtil.writeUint(childPageId, newPageData, offset - splitOffset + indexFile.keyLength + 4, entrySize);
        ArrayUtil.copyBytesInto(pageData, offset, newPageData, offset - splitOffset + entryPitch,
                                 entryCount * entryPitch - offset);
      }
      if ((nodeFlags & 1) != 0) {
        nodeFlags &= 0xfffe;
        ByteUtil.writeUintLE(nodeFlags, header, 0, 2);
      }
      int newPageId = indexFile.allocateHeader();
      int movedPageId;
      if (parent == null) {
        movedPageId = indexFile.allocateHeader();
      }
      else {
        movedPageId = pageId;
        indexFile.setHeadPointer(pageId);
      }
      ByteUtil.writeUintLE(movedCount, header, 2, 2);
      ByteUtil.writeUintLE(movedPageId, header, 4, 4);
      indexFile.getPage().writeTwoAt(newPageId, header, newPageData);
      // The new page goes to the right of the lower part, and the left neighbour's right link is
      // pointed at movedPageId, which is this page's id unless this was the top page.
      updateLink(rightSibling, newPageId, true);
      entryCount = startIndex;
      ByteUtil.writeUintLE(entryCount, header, 2, 2);
      ByteUtil.writeUintLE(leftSibling, header, 4, 4);
      rightSibling = newPageId;
      ByteUtil.writeUintLE(rightSibling, header, 8, 4);
      updateLink(leftSibling, movedPageId, false);
      // A top page writes its lower part elsewhere and becomes a two-entry inner node. Otherwise
      // this page's parent entry takes the lower part's last key and record number, and a new
      // parent entry for the upper part follows it.
      if (parent == null) {
        indexFile.getPage().writeTwoAt(movedPageId, header, pageData);
        int lastOffset = (startIndex - 1) * entryPitch;
        int lastValue = ByteUtil.readUintAt(pageData, lastOffset + indexFile.keyLength, 4);
        int newLastOffset = (movedCount - 1) * entryPitch;
        int newLastValue = ByteUtil.readUintAt(newPageData, newLastOffset + indexFile.keyLength, 4);
        copyIntoNode(this, pageData, lastOffset, lastValue, movedPageId, newPageData, newLastOffset, newLastValue, newPageId);
      }
      else {
        int lastOffset = (startIndex - 1) * entryPitch;
        int lastValue = ByteUtil.readUintAt(pageData, lastOffset + indexFile.keyLength, 4);
        int parentOffset = locateInParent();
        ArrayUtil.copyBytesInto(pageData, lastOffset, parent.pageData, parentOffset, indexFile.keyLength);
        ByteUtil.writeUint(lastValue, parent.pageData, parentOffset + indexFile.keyLength, 4);
        int newLastOffset = (movedCount - 1) * entryPitch;
        int newLastValue = ByteUtil.readUintAt(newPageData, newLastOffset + indexFile.keyLength, 4);
        parent.insertEntryAt(parentOffset + indexFile.keyLength + 4 + parent.entrySize,
                             ArrayUtil.copyBytes(newPageData, newLastOffset, indexFile.keyLength), newLastValue, newPageId);
        parent.flush();
      }
    }
    headerDirty = true;
    dataDirty = true;
  }

  /**
   * Patches one sibling link directly in the page store: with rightOrLeft true it writes dest into
   * the left link, offset 4, of page midNodeId, otherwise into its right link, offset 8. A
   * midNodeId of -1 writes nothing and returns false.
   */
  private boolean updateLink(int midNodeId, int dest, boolean rightOrLeft) throws SQLException{
    if (midNodeId == -1){
      return false;
    }
    indexFile.getPage().writeIntAt(midNodeId + (rightOrLeft ? 4 : 8), dest);
    indexFile.setHeadPointer(midNodeId);
    return true;
  }

  /**
   * Number of significant bits, 0 for 0 and for negative values; 10 gives 4 and 70000 gives 17.
   */
  protected static final int bitLength(int value) {
    int i = 0;
    while (value > 0) {
      i++;
      value /= 2;
    }
    return i;
  }

  /**
   * Int with the low bits bits set; lowMask(4) is 0x0F.
   */
  private static final int lowMask(int bits) {
    int i2 = 0;
    for (int j = 0; j < bits; j++) {
      i2 <<= 1; i2++;
    }
    return i2;
  }

  /**
   * Builds a leaf header where bitCount is the width of each length field, leaving entrySize * 8 -
   * 2 * bitCount bits for the record number. Example: entrySize 3 and bitCount 4 give 16 record
   * bits, valueMask 0xFFFF and length masks 0x0F.
   */
  protected static final void initHeader(byte[] header, int headerFlag,
                                       int entryCount,
                                       int freeSpace, int leftSibling,
                                       int rightSibling, int bitCount,
                                       int entrySize) {
    writeHeader(header, headerFlag, entryCount, leftSibling, rightSibling);

    ByteUtil.writeUintLE(freeSpace, header, 12, 2);
    header[20] = (byte) (entrySize * 8 - bitCount * 2);
    header[21] = (byte)bitCount; header[22] = header[21]; header[23] = (byte)entrySize;
    // Widths of 32 bits or more keep the full mask; a larger width would otherwise give a negative
    // shift count, which Java takes modulo 32.
    ByteUtil.writeUintLE(0xFFFFFFFF >>> ( (header[20] >= 32) ? 0 : (32 - header[20])), header, 14, 4);
    header[18] = (byte)lowMask(bitCount); header[19] = header[18];
  }

  /**
   * Turns node into an inner node with the two given entries.
   */
  private static final void copyIntoNode(IndexNode node, byte[] idx1,
                                                       int begin1, int entry1,
                                                       int entry2,
                                                       byte[] idx2,
                                                       int begin2,
                                                       int entry3, int entry4) {
    // A 24-byte leaf header is replaced by the 12-byte inner layout and every leaf decoding field
    // is reset. The entries become (idx1 key, entry1 record, entry2 child) and (idx2 key, entry3
    // record, entry4 child), each with a 4-byte record number and a 4-byte child id.
    if (node.header.length == 24) {
      node.header = new byte[12];
      node.pageData = new byte[2036];

      node.freeSpace = 0;
      node.valueMask = 0;
      node.bitCount = 0;
      node.secondBitCount = 0;
      node.thirdBitCount = 0;
      node.firstByte = 0;
      node.firstBit = 0;
      node.lastByte = 0;
      node.lastBit = 0;
      node.firstMask = null;
      node.lastMask = null;
      node.entrySize = 4;
    }
    // Flags 1: not a leaf, and bit 0 marks the top page. Nothing is marked dirty here; both
    // callers set the dirty flags before returning.
    node.nodeFlags = 1;
    ByteUtil.writeUintLE(node.nodeFlags, node.header, 0, 2);
    node.entryCount = 2;
    ByteUtil.writeUintLE(node.entryCount, node.header, 2, 2);
    node.leftSibling = -1;
    ByteUtil.writeUintLE(node.leftSibling, node.header, 4, 4);
    node.rightSibling = -1;
    ByteUtil.writeUintLE(node.rightSibling, node.header, 8, 4);

    int offset = 0;
    ArrayUtil.copyBytesInto(idx1, begin1, node.pageData, offset, node.indexFile.keyLength);
    offset += node.indexFile.keyLength;
    ByteUtil.writeUint(entry1, node.pageData, offset, 4);
    offset += 4;
    ByteUtil.writeUint(entry2, node.pageData, offset, node.entrySize);
    offset += node.entrySize;
    ArrayUtil.copyBytesInto(idx2, begin2, node.pageData, offset, node.indexFile.keyLength);
    offset += node.indexFile.keyLength;
    ByteUtil.writeUint(entry3, node.pageData, offset, 4);
    offset += 4;
    ByteUtil.writeUint(entry4, node.pageData, offset, node.entrySize);
  }

  /**
   * Writes the 12-byte part shared by leaf and inner headers: flags, entry count and both sibling
   * ids, little-endian.
   */
  protected static final void writeHeader(byte[] header, int headerFlag,
                                       int entryCount, int leftSibling,
                                       int rightSibling) {
    ByteUtil.writeUintLE(headerFlag, header, 0, 2);
    ByteUtil.writeUintLE(entryCount, header, 2, 2);
    ByteUtil.writeUintLE(leftSibling, header, 4, 4);
    ByteUtil.writeUintLE(rightSibling, header, 8, 4);
  }

  /**
   * Creates an empty leaf with 3-byte entries and length fields sized for keyLength, writes it as
   * a fresh 2048-byte page and loads it as a child at entryOffset.
   */
  private IndexNode newChildNode(int entryOffset) throws SQLException {
    byte[] childHeader = new byte[2048];
    initHeader(childHeader, 2, 0, 2024, - 1, - 1, bitLength(indexFile.keyLength),
                   3);

    int childNodeId = indexFile.allocateHeader();
    indexFile.getPage().writeAt(childNodeId, childHeader);

    return loadChild(this, childNodeId, entryOffset);
  }

  /**
   * Bulk-loads the rows of r through buildIndex into the tree below this node, then flushes the
   * index file.
   */
  public void addRecords(RecordBuffer r) throws SQLException{
    buildIndex(indexFile.padByte, this, r, indexFile.keyLength);

    indexFile.flush();
  }

  /**
   * Writes the sorted keys of r as leaf pages, then builds the upper levels
   * until a single page is left, which goes to the root page.
   */
  private static final void buildIndex(byte header0X00, IndexNode header,
                                       RecordBuffer r,
                                       int maxLength) throws
      SQLException {
    // Each row read from r starts with its 4-byte record number; for upper levels newKey is reused
    // as key, record number and child page id, maxLength + 8 bytes, and these rows are collected
    // in _as.
    byte[] newKey = new byte[maxLength + 8];
    RecordBuffer _as = new RecordBuffer(0, newKey.length, 0, 0, new int[0], null, r.getConfig());

    int headerFlag = 2;
    // Width in bits of each length field for keys of maxLength bytes.
    int leaf = bitLength(maxLength);
    int suffixMask = 2;
    // Smallest entry size that leaves at least 6 record number bits; maxLength 10 needs 4-bit
    // length fields, and 2 bytes already leave 8 bits.
    while (suffixMask * 8 - leaf * 2 < 6) {
      suffixMask++;
    }

    // One leaf layout for each width of the record number field
    byte[][] pages = new byte[7 - suffixMask][];
    byte[][] firstMasks = new byte[pages.length][];
    byte[][] lastMasks = new byte[pages.length][];
    int[] entrySizes = new int[pages.length];
    int[] bitCounts = new int[pages.length];
    int[] firstBytes = new int[pages.length];
    int[] firstBits = new int[pages.length];
    int[] lastBytes = new int[pages.length];
    int[] lastBits = new int[pages.length];

    // The prepared layouts have entry sizes from suffixMask up to 6 bytes, each with masks and bit
    // positions computed as readHeader would.
    for (int i = 0; i < pages.length; i++) {
      pages[i] = new byte[2048];
      initHeader(pages[i], headerFlag, 0, 2024, - 1, - 1, leaf, suffixMask + i);

      byte[] buffer = pages[i];
      ByteUtil.readUintLE(buffer, 14, 4);
      int prefixMask = ByteUtil.unsignedByte(buffer[18]);
      int suffixMaskValue = ByteUtil.unsignedByte(buffer[19]);
      int bitCount = ByteUtil.unsignedByte(buffer[20]);
      int secondBitCount = ByteUtil.unsignedByte(buffer[21]);
      int thirdBitCount = ByteUtil.unsignedByte(buffer[22]);
      int entrySize = ByteUtil.unsignedByte(buffer[23]);

      int firstByte = bitCount / 8;
      int firstBit = bitCount % 8;

      byte[] firstMask = new byte[ (firstBit + secondBitCount > 8 ? 2 : 1)];

      firstMask[0] = (byte) (prefixMask << firstBit);

      if (firstMask.length == 2) {
        firstMask[1] = (byte) (prefixMask >>> (8 - firstBit));
      }

      int lastByte = (bitCount + secondBitCount) / 8;
      int lastBit = (bitCount + secondBitCount) % 8;

      byte[] lastMask = new byte[ (lastBit + thirdBitCount > 8 ? 2 : 1)];
      lastMask[0] = (byte) (suffixMaskValue << lastBit);
      if (lastMask.length == 2) {
        lastMask[1] = (byte) (suffixMaskValue >>> (8 - lastBit));
      }

      firstMasks[i] = firstMask;
      lastMasks[i] = lastMask;
      entrySizes[i] = entrySize;
      bitCounts[i] = bitCount;
      firstBytes[i] = firstByte;
      firstBits[i] = firstBit;
      lastBytes[i] = lastByte;
      lastBits[i] = lastBit;
    }

    int leftPage = -1, nextPage = -1;
    byte[] preKey = new byte[maxLength];
    byte[] curKey = new byte[maxLength];
    int recordNumber = 0, recordNo = 0, buf = 2024;
    int currentPage = 0;

    for (int index = 0; index < r.getFieldCount(); index++) {
      r.readTail(index, curKey);
      r.readRow(index, newKey);

      int recordSpace = ByteUtil.readUintAt(newKey, 0, 4);
      int keyBitLength = bitLength(recordSpace);

      if (keyBitLength > bitCounts[currentPage]) {
        // Switch to a wider layout and restart the current page
        do {
          currentPage ++;
        }
        while (bitCounts[currentPage] < keyBitLength);
        buf = 2024;
        // When the page already holds entries in a narrower layout they are dropped and index
        // moves back, so the loop rereads from the page's first row in the wider layout; the
        // layout narrows again only after the page is written.
        if (recordNo > 0) {
          ArrayUtil.clearBytes(pages[currentPage], 24, 2024);
          index -= recordNo;
          index--;
          recordNo = 0;
          continue;
        }
      }

      // Trailing pad count of the current key; the first entry of each page shares no prefix, so
      // every page decodes on its own.
      int startIndex2Changed = countTrailing(curKey, header0X00);
      int i = recordNo == 0 ? 0 : commonPrefix(preKey, curKey,
                                                    curKey.length -
                                                    startIndex2Changed);

      int prefixLength = curKey.length - i - startIndex2Changed;

      // Entries go at 24 + recordNo * entrySize, as the buffer includes the 24-byte header, and
      // key bytes at the top. recordNo * entrySize + buf equals 2024 minus the key bytes stored so
      // far, so each key lands just below the previous one.
      if (buf >= entrySizes[currentPage] + prefixLength) {

        writeBitFields(pages[currentPage], 24 + recordNo * entrySizes[currentPage],
                                   recordSpace, i, startIndex2Changed, entrySizes[currentPage],
                                   firstMasks[currentPage], firstBytes[currentPage], firstBits[currentPage],
                                   lastMasks[currentPage], lastBytes[currentPage], lastBits[currentPage]);

        ArrayUtil.copyBytesInto(curKey, i, pages[currentPage],
                                 24 + recordNo * entrySizes[currentPage] + buf -
                                 prefixLength, prefixLength);

        buf -= entrySizes[currentPage] + prefixLength;

        recordNo++;

        // The swap keeps the last stored key in preKey, both for compressing the next key and for
        // the upper-level row.
        byte[] keytemp = preKey;
        preKey = curKey;
        curKey = keytemp;
        recordNumber = recordSpace;
      }
      else {
        // Page is full: it takes the id reserved by the previous full page, whose right link
        // already points at it, and reserves the next id for its own right link. The current row
        // is retried on a fresh page in the narrowest layout.
        int childPageIdx;

        if (nextPage == -1) {
          childPageIdx = header.indexFile.allocateHeader();
        }
        else {
          childPageIdx = nextPage;
          header.indexFile.setHeadPointer(childPageIdx);
        }
        nextPage = header.indexFile.allocateHeader();
        initHeader(pages[currentPage], headerFlag, recordNo, buf, leftPage,
                       nextPage, leaf, entrySizes[currentPage]);

        header.indexFile.getPage().writeAt(childPageIdx, pages[currentPage]);
        leftPage = childPageIdx;

        ArrayUtil.clearBytes(pages[currentPage], 24, 2024);

        // The last key of the written page goes to the upper level
        System.arraycopy(preKey, 0, newKey, 0, maxLength);
        ByteUtil.writeUint(recordNumber, newKey, maxLength, 4);
        ByteUtil.writeUint(childPageIdx, newKey, maxLength + 4, 4);
        _as.appendRow(newKey, 0, null);

        recordNo = 0; buf = 2024;
        currentPage = 0;
        index--;
      }
    }

    // With no full page written, the single leaf becomes the top page with bit 0; with no rows at
    // all that is an empty leaf at header.pageId. Otherwise the last leaf takes the reserved id,
    // ends the right chain with -1 and adds its last key to the upper level.
    int lastPage;
    if (nextPage == -1) {
      lastPage = header.pageId;
      headerFlag |= 1;
    }
    else {
      lastPage = nextPage;
      nextPage = -1;

      System.arraycopy(preKey, 0, newKey, 0, maxLength);
      ByteUtil.writeUint(recordNumber, newKey, maxLength, 4);
      ByteUtil.writeUint(lastPage, newKey, maxLength + 4, 4);
      _as.appendRow(newKey, 0, null);
    }

    initHeader(pages[currentPage], headerFlag, recordNo, buf, leftPage, nextPage, leaf,
                   entrySizes[currentPage]);
    header.indexFile.getPage().writeAt(lastPage, pages[currentPage]);

    // Builds inner levels: each pass packs rows preIndex to pageSize - 1 into pages of limit2
    // entries and appends one row per written page, so the next pass reads the level above. A
    // level that fits one page goes to header.pageId with bit 0 and appends nothing, ending the
    // loop; maxLength 10 gives 113 entries per page.
    if (_as.getFieldCount() > 0) {
      int limit = 2036;
      byte[] pageBuffer = new byte[2048];
      headerFlag = 0;
      writeHeader(pageBuffer, headerFlag, 0, - 1, - 1);

      int limit2 = limit / newKey.length;
      int pageSize, preIndex;

      for (preIndex = 0; (pageSize = _as.getFieldCount()) > preIndex; preIndex = pageSize) {
        int prevPage = -1;
        int nextUpperPage = -1;
        recordNo = 0;
        ArrayUtil.clearBytes(pageBuffer, 12, limit);

        for (int i = preIndex; i < pageSize; i++) {
          _as.readRow(i, newKey);
          if (limit2 > recordNo) {
            ArrayUtil.copyBytesInto(newKey, 0, pageBuffer, 12 + recordNo * newKey.length,
                                     newKey.length);
            recordNo++;
          }
          else {
            int pageIdx;
            if (nextUpperPage == -1) {
              pageIdx = header.indexFile.allocateHeader();
            }
            else {
              pageIdx = nextUpperPage;
              header.indexFile.setHeadPointer(pageIdx);
            }
            nextUpperPage = header.indexFile.allocateHeader();

            writeHeader(pageBuffer, headerFlag, recordNo, prevPage, nextUpperPage);
            header.indexFile.getPage().writeAt(pageIdx, pageBuffer);
            prevPage = pageIdx;

            ArrayUtil.clearBytes(pageBuffer, 12, limit);

            // The last key of the written page goes one level up
            _as.readRow(i - 1, newKey);
            // Only the child id changes; the row keeps the key and record number of the last entry
            // on the written page.
            ByteUtil.writeUint(pageIdx, newKey, maxLength + 4, 4);
            _as.appendRow(newKey, 0, null);
            recordNo = 0;
            i--;
          }
        }
        int upperPage;
        if (nextUpperPage == -1) {
          upperPage = header.pageId;
          headerFlag |= 1;
        }
        else {
          upperPage = nextUpperPage;
          nextUpperPage = -1;
          // newKey still holds this level's last row, the last entry of the final page, which now
          // points at upperPage.
          ByteUtil.writeUint(upperPage, newKey, maxLength + 4, 4);
          _as.appendRow(newKey, 0, null);
        }
        writeHeader(pageBuffer, headerFlag, recordNo, prevPage, nextUpperPage);
        header.indexFile.getPage().writeAt(upperPage, pageBuffer);
      }
    }
    _as.close();
  }

  /**
   * Leaves insert directly. Inner pages choose a child by binary search on ends[1], exact when
   * indexType is not 1 and upper otherwise, then descend and flush the child after inserting; the
   * leaf does the real work, and splits travel back up through the parents.
   */
  public boolean insert (byte[][] ends, int recordNumber) throws SQLException {

    if ( (nodeFlags & 2) != 0) {
      return insertIntoLeaf(ends, recordNumber);
    }
    int i;
    int startIndex2Changed, endIndex2, predicate;
    int entryOffset2;

    int entryPitch = indexFile.keyLength + 4 + entrySize;
    if (indexFile.indexType != 1){
      startIndex2Changed = ArrayUtil.binarySearchRecords(pageData, 0, entryCount, entryPitch, ends[1]);
      endIndex2 = 0;
    }
    else{
      startIndex2Changed = ArrayUtil.binarySearchRecordsUpper(pageData, 0, entryCount, entryPitch, ends[1]);
      endIndex2 = 1;
    }

    // A negative result is the insertion point encoded as -1 - position, and endIndex2 becomes 1.
    if (startIndex2Changed < 0) {
      startIndex2Changed = -1 - startIndex2Changed;
      endIndex2 = 1;
    }

    entryOffset2 = startIndex2Changed * entryPitch;

    predicate = -1;
    // When indexType is not 1, predicate compares the previous entry's key with ends[1]; past the
    // last entry it replaces endIndex2, so 0 there means the key equals the last entry's key.
    if (startIndex2Changed > 0 && indexFile.indexType != 1){

      predicate = ArrayUtil.compareBytes(pageData, entryOffset2 - entryPitch,
                                           indexFile.keyLength, ends[1]);
      if (startIndex2Changed == entryCount){
        endIndex2 = predicate;
      }
    }

    IndexNode childNode;
    // An inner page with no entries gets a new leaf child holding just this key, plus an entry for
    // it keyed by ends[1].
    if (this.entryCount == 0) {
      childNode = newChildNode(0);

      childNode.insert(ends, recordNumber);
      childNode.flush();

      insertEntryAt(entryOffset2, ends[1], recordNumber, childNode.pageId);

      return true;
    }
    else if (startIndex2Changed == this.entryCount && endIndex2 == 0){

      // The last entry's record number is replaced and the position moves back onto it, so the key
      // is inserted into the last child below.
      startIndex2Changed --;
      entryOffset2 -= entryPitch;
      ByteUtil.writeUint(recordNumber, pageData, entryOffset2 + indexFile.keyLength, 4);
      dataDirty = true;
      this.flush();
    }

    if (startIndex2Changed >= this.entryCount) {
      // The key is past the last entry: raise the last keys down the rightmost path
      childNode = this;
      do{
        i = childNode.entryCount - 1;

        // Each level's last entry takes ends[1] and recordNumber and is flushed before descending,
        // so the last keys along the right edge match the new largest key. The loop stops at a
        // leaf or at an inner page with no entries, which then receives the key.
        entryOffset2 = i * (indexFile.keyLength + 4 + childNode.entrySize);
        ArrayUtil.copyBytesTruncated(ends[1], childNode.pageData, entryOffset2, childNode.indexFile.keyLength);
        ByteUtil.writeUint(recordNumber, childNode.pageData, entryOffset2 + indexFile.keyLength, 4);
        childNode.dataDirty = true;
        childNode.flush();

        childNode = loadChild(childNode,
                              ByteUtil.readUintAt(childNode.pageData,
                                            entryOffset2 + indexFile.keyLength + 4,
                                            childNode.entrySize), entryOffset2);

      }while (childNode.entryCount > 0 && (childNode.nodeFlags & 2) == 0);
    }
    else {

      childNode = loadChild(this, ByteUtil.readUintAt(pageData, entryOffset2 + indexFile.keyLength + 4, entrySize), entryOffset2);

      // The key may belong to the previous child when it equals that child's last key
      if (endIndex2 > 0 && predicate == 0 && ArrayUtil.compareBytes(childNode.pageData, 0, indexFile.keyLength, ends[1]) > 0){
        entryOffset2 -= entryPitch;

        childNode = loadChild(this, ByteUtil.readUintAt(pageData, entryOffset2 + indexFile.keyLength + 4, entrySize), entryOffset2);
      }

    }

    boolean inserted = childNode.insert(ends, recordNumber);
    childNode.flush();
    return inserted;
  }

  /**
   * Removes the entry with key ends[0] and this exact record number, returning false when a
   * greater key or the end of the leaf is reached first. The following key is recompressed against
   * the previous key and the key bytes are closed up; a leaf emptied under a parent is unlinked,
   * freed and removed from the parent.
   */
  private boolean deleteFromLeaf(byte[][] ends, int recordNumber) throws
      SQLException {

    int rangeComparable = indexFile.indexType != 1 ? 34 : 32;

    int keyBufferOffset = - 1;
    byte[] commonPrefix = new byte[indexFile.keyLength];

    int commonPrefixLength = 0;
    byte[] decodedKey = new byte[indexFile.keyLength];

    keyBufferOffset = - entrySize;
    int keyBufferPosition = pageData.length;
    int keyOffset = 0, suffixLength = 0, length = 0;

    int keyBufferSize = bitCount / 8 + ((bitCount % 8 == 0) ? 0 : 1);
    if (keyBufferSize > 4) keyBufferSize = 4;

    int index;
    for (index = 0; index < entryCount; index++) {
      keyBufferOffset += entrySize;
      keyOffset = readBits(firstMask, pageData, keyBufferOffset + firstByte, firstBit);
      suffixLength = readBits(lastMask, pageData, keyBufferOffset + lastByte, lastBit);

      length = indexFile.keyLength - keyOffset - suffixLength;
      keyBufferPosition -= length;

      for (int j = 0; j < length; j++) {
        decodedKey[j + keyOffset] = pageData[keyBufferPosition + j];
      }
      for (int j = keyOffset + length; j < decodedKey.length; j++) {
        decodedKey[j] = indexFile.padByte;
      }

      int comparison = ArrayUtil.compareBytes(decodedKey, ends[0]);

      if (comparison > 0) {
        return false;
      }

      // Equal keys with other record numbers are passed over.
      if (comparison == 0 && ((ByteUtil.readUintLE(pageData, keyBufferOffset, keyBufferSize)) & valueMask) == recordNumber) {
        break;
      }

      for (int j = 0; j < length; j++) {
        commonPrefix[j + keyOffset] = decodedKey[j + keyOffset];
      }
      for (int j = 0; j < suffixLength - commonPrefixLength; j++) {
        commonPrefix[keyOffset + length + j] = indexFile.padByte;
      }

      commonPrefixLength = suffixLength;
    }

    if (index == entryCount) {
      return false;
    }

    int removedLength = length;
    if (index < entryCount - 1) {
      int oldLength = length;
      int oldPosition = keyBufferPosition;
      // Shift the following entries over the removed one
      ArrayUtil.copyBytesInto(pageData, keyBufferOffset + entrySize, pageData,
              keyBufferOffset,
              (entryCount - index - 1) *
              entrySize);

      // The following key must be recompressed against the previous key
      int nextKeyOffset = readBits(firstMask, pageData, keyBufferOffset + firstByte, firstBit);
      int nextSuffixLength = readBits(lastMask, pageData, keyBufferOffset + lastByte, lastBit);
      int nextLength = indexFile.keyLength - nextKeyOffset - nextSuffixLength;
      // After the shift the following entry's fields sit at keyBufferOffset, and its stored bytes
      // lie just below the removed key's bytes; decodedKey still holds the removed key, so the
      // following key's prefix is already in place.
      int nextPosition = keyBufferPosition - nextLength;
      for (int j = 0; j < nextLength; j++) {
        decodedKey[j + nextKeyOffset] = pageData[nextPosition + j];
      }
      for (int j = nextKeyOffset + nextLength; j < decodedKey.length; j++) {
        decodedKey[j] = indexFile.padByte;
      }

      int sharedLength;
      if (index == 0) {
        sharedLength = 0;
      }
      else {
        sharedLength = commonPrefix(commonPrefix, decodedKey, decodedKey.length - nextSuffixLength);
      }
      // Example with keyLength 3: previous "ab", removed "abc" stored as "c", following "abd"
      // stored as "d". The following key shares 2 bytes with "ab" and keeps storing 1 byte, so 1
      // key byte is freed along with the slot.
      int storedLength = removedLength + nextLength;
      int newLength = indexFile.keyLength - sharedLength - nextSuffixLength;
      removedLength = storedLength - newLength;

      // The key bytes of later entries, and the free gap below them, move up by removedLength; the
      // following key's new bytes then end where the removed key's bytes ended.
      ArrayUtil.copyBytesInto(pageData, entryCount * entrySize, pageData,
              entryCount * entrySize + removedLength, nextPosition - entryCount * entrySize);

      ArrayUtil.copyBytesInto(decodedKey, sharedLength, pageData,
                               oldPosition + oldLength - newLength,
                               newLength);
      writeKeyBits(pageData, keyBufferOffset, sharedLength, nextSuffixLength);
    }

    int freed = removedLength + entrySize;
    entryCount--;
    ByteUtil.writeUintLE(entryCount, header, 2, 2);
    freeSpace += freed;
    ByteUtil.writeUintLE(freeSpace, header, 12, 2);

    if (parent != null && entryCount == 0) {
      // Unlink the empty page and drop its entry from the parent
      updateLink(leftSibling, rightSibling, false);
      updateLink(rightSibling, leftSibling, true);

      int parentOffset = locateInParent();
      indexFile.freePage(pageId);

      indexFile.releaseNode(this);

      parent.removeEntryAt(parentOffset);
      parent.flush();
    }

    headerDirty = true;
    dataDirty = true;
    return true;
  }

  /**
   * Removes the inner entry at entryOffset2 by shifting later entries down, and when a page under
   * a parent empties it unlinks, frees and removes it upward the same way deleteFromLeaf does.
   */
  private void removeEntryAt(int entryOffset2) throws SQLException{
    int entryPitch = indexFile.keyLength + 4 + entrySize;
    ArrayUtil.copyBytesInto(pageData, entryOffset2 + entryPitch, pageData, entryOffset2,
            (entryCount - 1) * entryPitch - entryOffset2);
    entryCount--;

    ByteUtil.writeUintLE(entryCount, header, 2, 2);

    if (parent != null && entryCount == 0) {
      // Unlink the empty page and drop its entry from the parent
      updateLink(leftSibling, rightSibling, false);
      updateLink(rightSibling, leftSibling, true);

      int entryOffset = locateInParent();
      indexFile.freePage(pageId);

      indexFile.releaseNode(this);

      parent.removeEntryAt(entryOffset);
      parent.flush();
    }
    headerDirty = true;
    dataDirty = true;
  }

  /**
   * Removes the leaf entry holding this key and record number through insertInto, and returns
   * whether one was removed.
   */
  protected boolean insertRecord(byte[][] ends, int recordNumber) throws SQLException {
    return insertInto(ends, ByteUtil.intToBytes(recordNumber), recordNumber);
  }

  /**
   * At a leaf this removes the matching entry. Inner pages start at the first entry not below
   * ends[1], try each child whose entry compares not below it, and stop after the first strictly
   * greater entry; when indexType is not 1 only one child is tried. The child that removed the
   * entry is flushed before true is returned.
   */
  private boolean insertInto(byte[][] ends, byte[] idxPred, int recordNumber) throws SQLException {

    if ((nodeFlags & 2) != 0) {
      return deleteFromLeaf(ends, recordNumber);
    }

    int i = 0, startIndex2Changed, endIndex2;
    int entryPitch = indexFile.keyLength + 4 + entrySize;

    startIndex2Changed = ArrayUtil.binarySearchRecordsLower(pageData, 0, entryCount, entryPitch, ends[1]);
    endIndex2 = entryCount;

    if (startIndex2Changed < 0) {
      startIndex2Changed = -1 - startIndex2Changed;
    }
    if (indexFile.indexType != 1 && startIndex2Changed < entryCount){
      endIndex2 = startIndex2Changed + 1;
    }

    int entryOffset2 = startIndex2Changed * entryPitch;

    for (i = startIndex2Changed; i < endIndex2; i++, entryOffset2 += entryPitch) {
      int comparison = ArrayUtil.comparePrefix(pageData, entryOffset2, ends[1]);

      if (comparison >= 0) {
        IndexNode childNode =
            loadChild(this, ByteUtil.readUintAt(pageData,
                               entryOffset2 + indexFile.keyLength + 4, entrySize), entryOffset2);

        if (childNode.insertInto(ends, idxPred, recordNumber)) {
          childNode.flush();

          return true;
        }

        if (comparison > 0) {
          return false;
        }
      }
    }

    return false;
  }
}
