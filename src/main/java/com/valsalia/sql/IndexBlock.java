package com.valsalia.sql;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.RegionLock;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.SqlValueConverter;

import java.sql.SQLException;

/**
 * One index tag of a compound index file: its 1024-byte header at pageOffset and its B-tree of
 * 2048-byte nodes in the same file. The header holds the root node (nodeCount), the head of the
 * list of freed nodes, the key length, the flags and the order. Keys are the key values of rows
 * as bytes, cut or padded with padByte to keyLength.
 */
public class IndexBlock extends IndexDefinition {

    private static final int NODE_SIZE = 2048;

    private BaseStream[] files;

    private int fileIndex;

    /**
     * Position of the tag header in the file.
     */
    public int pageOffset;

    /**
     * Position of the root node.
     */
    public int nodeCount;

    private int freeList;

    public int keyLength;

    public byte padByte;

    /**
     * 1 when equal keys may repeat, 0 for a unique index.
     */
    public int indexType;

    /**
     * Whether the record numbers a lookup collects are handed out sorted.
     */
    public boolean[] sortResult = new boolean[1];

    private String encoding;

    private boolean headerDirty = false;

    private IntHashtable nodes = new IntHashtable();

    private IndexNode root;

    /**
     * Opens the tag whose header is at pageOffset in files[fileIndex]; compiledExpression gives
     * the key and ordering, when set, the filter of the rows in the index.
     */
    public IndexBlock(BaseStream[] files, int fileIndex, int pageOffset, Object compiledExpression, Object ordering, int padByte,
            String encoding) throws SQLException {
        this.files = files;
        this.fileIndex = fileIndex;
        this.pageOffset = pageOffset;
        this.compiledExpression = compiledExpression;
        this.ordering = ordering;
        this.padByte = (byte) padByte;
        this.encoding = encoding;
        // The first 16 header bytes hold the root at 0 and the freed-node list at 4 (4 bytes
        // each), the key length at 12 (2 bytes) and the flags at 14.
        byte[] head = new byte[16];
        getPage().readAt(pageOffset, head);
        this.nodeCount = ByteUtil.readUintLE(head, 0, 4);
        this.freeList = ByteUtil.readUintLE(head, 4, 4);
        this.keyLength = ByteUtil.readUintLE(head, 12, 2);
        // The inherited length mirrors keyLength.
        this.length = keyLength;
        // Flag bit 1 set marks a unique tag (indexType 0); clear allows repeated keys (indexType
        // 1).
        this.indexType = (head[14] & 1) != 0 ? 0 : 1;
        byte[] order = new byte[1];
        // The order byte sits at offset 502 of the header; its bit 1 sets sortResult.
        getPage().readAt(pageOffset + 502, order);
        this.sortResult[0] = (order[0] & 1) != 0;
    }

    public BaseStream getPage() {
        return files[fileIndex];
    }

    /**
     * The root node of the tree.
     */
    public IndexNode getEntry() throws SQLException {
        // setHeadPointer can move the root, so the cached root is rebuilt whenever its page no
        // longer matches nodeCount.
        if (root == null || root.pageId != nodeCount) {
            root = new IndexNode(this);
        }
        return root;
    }

    public IndexNode getNode(int pageId) {
        return (IndexNode) nodes.get(pageId);
    }

    public void cacheNode(IndexNode node) {
        nodes.put(node.pageId, node);
    }

    public void releaseNode(IndexNode node) {
        nodes.remove(node.pageId);
    }

    /**
     * A node for a new page: a freed one when there is one, else one at the end of the file.
     */
    public int allocateHeader() throws SQLException {
        int pageId;
        if (freeList != 0) {
            pageId = freeList;
            byte[] next = new byte[4];
            // A freed node's first 4 bytes hold the next freed node, and 0 ends the list.
            getPage().readAt(pageId, next);
            freeList = ByteUtil.readUintLE(next, 0, 4);
        } else {
            long end = getPage().length();
            // The end of the file is rounded up to a multiple of 512: end 5000 gives 5120, and end
            // 4608 stays 4608.
            pageId = (int) (end % 512 == 0 ? end : end + 512 - end % 512);
            // Writing a zeroed node extends the file, so the next allocation starts past this
            // page.
            getPage().writeAt(pageId, new byte[NODE_SIZE]);
        }
        // The header is marked for writing on both paths; flush writes it.
        headerDirty = true;
        return pageId;
    }

    /**
     * Puts a node no longer used on the list of freed nodes.
     */
    public void freePage(int pageId) throws SQLException {
        byte[] next = new byte[4];
        // The freed page links to the old head and becomes the new head, so the last page freed is
        // the first reused.
        ByteUtil.writeUintLE(freeList, next, 0, 4);
        getPage().writeAt(pageId, next);
        // The page leaves the cache so that getNode does not return its old node.
        nodes.remove(pageId);
        freeList = pageId;
        headerDirty = true;
    }

    /**
     * Makes the node at pageId the root.
     */
    public void setHeadPointer(int pageId) {
        nodeCount = pageId;
        headerDirty = true;
    }

    /**
     * Writes the root and the freed-node list to the header when they changed; returns whether it
     * wrote.
     */
    public boolean flush() throws SQLException {
        if (!headerDirty) {
            return false;
        }
        // Only the root and the freed-node list are written back; the key length and flags are
        // left as they are.
        byte[] head = new byte[8];
        ByteUtil.writeUintLE(nodeCount, head, 0, 4);
        ByteUtil.writeUintLE(freeList, head, 4, 4);
        getPage().writeAt(pageOffset, head);
        headerDirty = false;
        return true;
    }

    /**
     * Locks the tag for writing its tree, waiting up to wait milliseconds.
     */
    public RegionLock openCursor(boolean shared, int wait) throws SQLException {
        // The lock covers the 1024-byte header region; it is exclusive unless shared is true.
        return getPage().lockRange(this, pageOffset, 1024, !shared, wait);
    }

    private byte[] toKey(Object value, String encoding) throws SQLException {
        // A byte[] value is used as is; other values are converted with the given encoding, or
        // with the tag's encoding when none is given.
        byte[] bytes = value instanceof byte[] ? (byte[]) value : SqlValueConverter.toBytes(value, encoding == null ? this.encoding : encoding);
        byte[] key = new byte[keyLength];
        // Keys are cut or padded to keyLength: with keyLength 8, a 3-byte value keeps its 3 bytes
        // and gets 5 padByte bytes. A null conversion gives all padding.
        int n = bytes == null ? 0 : Math.min(bytes.length, keyLength);
        if (n > 0) {
            System.arraycopy(bytes, 0, key, 0, n);
        }
        for (int i = n; i < keyLength; i++) {
            key[i] = padByte;
        }
        return key;
    }

    /**
     * Adds the key of a row to the tree; false when it could not be added.
     */
    public boolean search(Object value, int record, String encoding) throws SQLException {
        byte[] key = toKey(value, encoding);
        // The same key fills both slots of the pair.
        return getEntry().insert(new byte[][] { key, key }, record);
    }

    /**
     * Takes the key of a row out of the tree; false when it was not there.
     */
    public boolean exists(Object value, int record, String encoding) throws SQLException {
        byte[] key = toKey(value, encoding);
        // The same key fills both slots of the pair.
        return getEntry().insertRecord(new byte[][] { key, key }, record);
    }
}
