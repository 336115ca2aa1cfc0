package com.valsalia.global;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 以双向循环链表实现的ObjectList</br>
 */
public class LinkedObjectList extends ObjectList implements Cloneable,
		Serializable {

	/**
	 * 链表头哨兵，next指向第一个元素，previous指向最后一个元素
	 */
	private transient Entry header = new Entry(null, null, null);

	/**
	 * 构造方法，默认LinkedObjectList，将header指向自身</br>
	 */
	public LinkedObjectList() {
		// 初始化指向自身
		header.next = header.previous = header;
	}

	/**
	 * 向LinkedObjectList添加对象值
	 */
	public void add(Object object) {
		// Inserting before the sentinel appends at the tail, because header.previous is the last
		// element.
		addBefore(object, header);
	}

	/**
	 * 向list第一个开始添加</br>
	 */
	public void addFirst(Object object) {
		addBefore(object, header.next);
	}

	/**
	 * 向list最后添加</br>
	 */
	public void addLast(Object object) {
		addBefore(object, header);
	}

	/**
	 * 删除list的头</br>
	 */
	public Object removeFirst() {
		// On an empty list header.next is the sentinel itself, so this returns null and unlinks
		// the sentinel, making size negative; callers must check size first.
		Object first = header.next.value;
		unlink(header.next);
		return first;
	}

	/**
	 * 从list删除最后一个对象 </br>
	 */
	public Object removeLast() {
		Object last = header.previous.value;
		unlink(header.previous);
		return last;
	}

	/**
	 * 从list删除某一个值 </br>
	 * 
	 * @param o
	 */
	public boolean remove(Object o) {
		if (o == null) {
			for (Entry e = header.next; e != header; e = e.next) {
				if (e.value == null) {
					unlink(e);
					return true;
				}
			}
		} else {
			for (Entry e = header.next; e != header; e = e.next) {
				if (o.equals(e.value)) {
					unlink(e);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 将该Entry从链表中摘除</br>
	 * 
	 * @param e
	 */
	private void unlink(Entry e) {
		e.previous.next = e.next;
		e.next.previous = e.previous;
		size--;
	}

	/**
	 * 复制出一个包含相同元素的新链表</br>
	 */
	public Object clone() {
		LinkedObjectList clone = new LinkedObjectList();
		for (Entry e = header.next; e != header; e = e.next) {
			clone.addBefore(e.value, clone.header);
		}
		return clone;
	}

	/**
	 * 将LinkedObjectList转化为一个Object数组 </br>
	 */
	public Object[] toArray() {
		Object[] result = new Object[size];
		// addAll fills the given array from index 0 in list order and needs it to be at least size
		// long.
		this.addAll(result);
		return result;
	}

	public void addAll(Object[] objects) {
		int i = 0;

		for (Entry e = header.next; e != header; e = e.next) {
			objects[i++] = e.value;
		}
	}

	/**
	 * 清空LinkedObjectList的链表元素</br>
	 */
	public void clear() {
		// 初始化指向自身
		header.next = header.previous = header;
		size = 0;
	}

	// Positional Access Operations

	public Object get2(int index) {
		return entry(index).value;
	}

	public Object set(int index, Object element) {
		Entry e = entry(index);
		Object oldVal = e.value;
		e.value = element;
		return oldVal;
	}

	public void insert(int index, Object element) {
		// An index equal to size appends; any other index must be in 0..size-1 or entry throws.
		addBefore(element, (index == size ? header : entry(index)));
	}

	public Object removeAt(int index) {
		Entry e = entry(index);
		unlink(e);
		return e.value;
	}

	/**
	 * 返回指定index的Entry对象，从距离较近的一端开始查找。
	 */
	private Entry entry(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
					+ size);
		Entry e = header;
		// 前半部分从头向后查找
		if (index < (size / 2)) {
			for (int i = 0; i <= index; i++) {
				e = e.next;
			}
		} else { // 后半部分从尾向前查找
			for (int i = size; i > index; i--)
				e = e.previous;
		}
		return e;
	}

	/*
	 * Search Operations
	 */

	public int indexOf(Object o) {
		int index = 0;
		if (o == null) {
			for (Entry e = header.next; e != header; e = e.next) {
				if (e.value == null)
					return index;
				index++;
			}
		} else {
			for (Entry e = header.next; e != header; e = e.next) {
				// indexOf compares with SqlValueConverter.valuesEqual while remove and lastIndexOf
				// use equals, so they can disagree on which elements match.
				if (SqlValueConverter.valuesEqual(e.value, o))
					 return index;
				index++;
			}
		}
		return -1;
	}

	public int lastIndexOf(Object o) {
		int index = size;
		if (o == null) {
			for (Entry e = header.previous; e != header; e = e.previous) {
				index--;
				if (e.value == null)
					return index;
			}
		} else {
			for (Entry e = header.previous; e != header; e = e.previous) {
				index--;
				if (o.equals(e.value))
					return index;
			}
		}
		return -1;
	}

	/**
	 * 在e之前插入一个值为o的新Entry并返回它
	 */
	protected Entry addBefore(Object o, Entry e) {
		// The new entry takes e as next and e.previous as previous; both neighbours are then
		// relinked to it.
		Entry newEntry = new Entry(o, e, e.previous);
		newEntry.previous.next = newEntry;// 前一个Entry指向新Entry
		newEntry.next.previous = newEntry;// e的前置对象指向新Entry
		size++;
		 return newEntry;
	}

	/**
	 * 将LinkedObjectList对象写入传入的ObjectOutputStream对象</br>
	 * 
	 * @param oos
	 * @exception IOException
	 */
	private synchronized void writeObject(ObjectOutputStream oos)
			throws IOException {
		// The header is transient, so the list is written as a count followed by the values in
		// order, and readObject rebuilds the sentinel before re-adding them.
		oos.writeInt(size);
		for (Entry e = header.next; e != header; e = e.next) {
			oos.writeObject(e.value);
		}
	}

	/**
	 * 从传入的ObjectInputStream信息初始化LinkedObjectList对象</br>
	 * 
	 * 
	 * @param in
	 * @exception IOException
	 * @exception ClassNotFoundException
	 */
	private synchronized void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		int count = in.readInt();
		size = 0;
		// 初始化LinkedList对象
		header = new Entry(null, null, null);
		header.next = header.previous = header;
		// 进入线性循环赋值，add会累加size
		for (int i = 0; i < count; i++)
			add(in.readObject());
	}

}
