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
	private transient ListNode header = new ListNode(null, null, null);

	/**
	 * 构造方法，默认LinkedObjectList，将header指向自身</br>
	 */
	public LinkedObjectList() {
		// 初始化指向自身
		header.next = header.prev = header;
	}

	/**
	 * 向LinkedObjectList添加对象值
	 */
	public void add(Object object) {
		// Inserting before the sentinel appends at the tail, because header.prev is the last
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
		Object first = header.next.item;
		unlink(header.next);
		return first;
	}

	/**
	 * 从list删除最后一个对象 </br>
	 */
	public Object removeLast() {
		Object last = header.prev.item;
		unlink(header.prev);
		return last;
	}

	/**
	 * 从list删除某一个值 </br>
	 * 
	 * @param o
	 */
	public boolean remove(Object o) {
		if (o == null) {
			for (ListNode e = header.next; e != header; e = e.next) {
				if (e.item == null) {
					unlink(e);
					return true;
				}
			}
		} else {
			for (ListNode e = header.next; e != header; e = e.next) {
				if (o.equals(e.item)) {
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
	private void unlink(ListNode e) {
		e.prev.next = e.next;
		e.next.prev = e.prev;
		size--;
	}

	/**
	 * 复制出一个包含相同元素的新链表</br>
	 */
	public Object clone() {
		LinkedObjectList clone = new LinkedObjectList();
		for (ListNode e = header.next; e != header; e = e.next) {
			clone.addBefore(e.item, clone.header);
		}
		return clone;
	}

	/**
	 * 将LinkedObjectList转化为一个Object数组 </br>
	 */
	public Object[] toArray() {
		Object[] result = new Object[size];
		// copyTo fills the given array from index 0 in list order and needs it to be at least size
		// long.
		this.copyTo(result);
		return result;
	}

	public void copyTo(Object[] objects) {
		int i = 0;

		for (ListNode e = header.next; e != header; e = e.next) {
			objects[i++] = e.item;
		}
	}

	/**
	 * 清空LinkedObjectList的链表元素</br>
	 */
	public void clear() {
		// 初始化指向自身
		header.next = header.prev = header;
		size = 0;
	}

	// Positional Access Operations

	public Object get(int index) {
		return entry(index).item;
	}

	public Object set(int index, Object element) {
		ListNode e = entry(index);
		Object oldVal = e.item;
		e.item = element;
		return oldVal;
	}

	public void insert(int index, Object element) {
		// An index equal to size appends; any other index must be in 0..size-1 or entry throws.
		addBefore(element, (index == size ? header : entry(index)));
	}

	public Object removeAt(int index) {
		ListNode e = entry(index);
		unlink(e);
		return e.item;
	}

	/**
	 * 返回指定index的Entry对象，从距离较近的一端开始查找。
	 */
	private ListNode entry(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
					+ size);
		ListNode e = header;
		// 前半部分从头向后查找
		if (index < (size / 2)) {
			for (int i = 0; i <= index; i++) {
				e = e.next;
			}
		} else { // 后半部分从尾向前查找
			for (int i = size; i > index; i--)
				e = e.prev;
		}
		return e;
	}

	/*
	 * Search Operations
	 */

	public int indexOf(Object o) {
		int index = 0;
		if (o == null) {
			for (ListNode e = header.next; e != header; e = e.next) {
				if (e.item == null)
					return index;
				index++;
			}
		} else {
			for (ListNode e = header.next; e != header; e = e.next) {
				// indexOf compares with SqlValueConverter.valuesEqual while remove and lastIndexOf
				// use equals, so they can disagree on which elements match.
				if (SqlValueConverter.valuesEqual(e.item, o))
					 return index;
				index++;
			}
		}
		return -1;
	}

	public int lastIndexOf(Object o) {
		int index = size;
		if (o == null) {
			for (ListNode e = header.prev; e != header; e = e.prev) {
				index--;
				if (e.item == null)
					return index;
			}
		} else {
			for (ListNode e = header.prev; e != header; e = e.prev) {
				index--;
				if (o.equals(e.item))
					return index;
			}
		}
		return -1;
	}

	/**
	 * 在e之前插入一个值为o的新Entry并返回它
	 */
	protected ListNode addBefore(Object o, ListNode e) {
		// The new entry takes e as next and e.prev as previous; both neighbours are then
		// relinked to it.
		ListNode newEntry = new ListNode(o, e.prev, e);
		newEntry.prev.next = newEntry;// 前一个Entry指向新Entry
		newEntry.next.prev = newEntry;// e的前置对象指向新Entry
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
		for (ListNode e = header.next; e != header; e = e.next) {
			oos.writeObject(e.item);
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
		header = new ListNode(null, null, null);
		header.next = header.prev = header;
		// 进入线性循环赋值，add会累加size
		for (int i = 0; i < count; i++)
			add(in.readObject());
	}

}
