/*
 * Stores objects in a synchronized int-keyed table under rising ids, writes each id through
 * ByteUtil.writeUint into a byte array at a given offset with width 4, then reads that id back to
 * fetch the object (getObject) or fetch and remove it (takeObject).
 */
package com.valsalia.global;

/**
 * 将对象登记在表中并分配整数id</br>
 * 写入时把id作为4字节的handle写入字节数组；读取时从字节数组中取出id，</br>
 * 返回该id对应的对象。
 */
public class HandleTable {
	private transient IntHashtable table = new IntHashtable();
	private transient int nextId = 0;

	/**
	 * 为对象分配id，并将其作为handle写入bytes的offset处
	 * 
	 * @param object
	 *            指定的对象obj
	 * @param bytes
	 *            需要写入的字节数组
	 * @param offset
	 *            某一部分开始位置
	 */
	public void writeHandle(Object object, byte[] bytes, int offset) {
		int entry = addEntry(object);

		ByteUtil.writeUint(entry, bytes, offset, 4);
	}

	public Object takeObject(byte[] bytes, int offset) {
		int entry = ByteUtil.readUintAt(bytes, offset, 4);

		return removeEntry(entry);
	}

	public Object getObject(byte[] bytes, int offset) {
		int entry = ByteUtil.readUintAt(bytes, offset, 4);

		return table.get(entry);
	}

	private synchronized Object removeEntry(int index) {
		return table.remove(index);
	}

	private synchronized int addEntry(Object object) {
		// Incrementing before storing makes the first id 1, so id 0 is never handed out.
		nextId++;
		table.put(nextId, object);

		return nextId;
	}

}
