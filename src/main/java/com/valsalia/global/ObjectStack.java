/*
 * Array-backed stack where top indexes the last pushed element and is -1 when empty. Push doubles
 * the array when full. Pop, peek, get and set return null for positions outside 0..top instead of
 * throwing.
 */
package com.valsalia.global;

/**
 * 基于Object[]实现的栈，从Object[]中进行pop和push</br>
 */
public class ObjectStack {
	private Object[] elements;// 底层实际存储的Object数组
	private int top;// 栈顶元素的下标，初始值为-1，表示空栈即还没有任何元素入栈

	/**
	 * 空构造函数，默认将实现为元素个数为10的Object数组
	 */
	public ObjectStack() {
		this(10);
	}

	/**
	 * 带参数n，将底层Object初始化为元素个数为n的Object
	 */
	public ObjectStack(int n) {
		elements = new Object[n];
		top = -1;
	}

	/**
	 * 弹出（移除）栈顶的一个对象
	 */
	public Object pop() {
		Object theTopObject = null;
		if (top >= 0) {
			theTopObject = elements[top--];
		}

		return theTopObject;
	}

	/**
	 * 访问并获取栈顶的一个对象
	 */
	public Object peek() {
		Object theTopObject = null;
		if (top >= 0) {
			theTopObject = elements[top];
		}

		return theTopObject;
	}

	/**
	 * 如果没有任何元素，返回true
	 */
	public boolean isEmpty() {
		return top < 0;
	}

	/**
	 * 获取第n个元素
	 */
	public Object get(int n) {
		Object theObject = null;
		// Positions count from the bottom, so 0 is the first element pushed and top is the newest.
		if (n >= 0 && n <= top) {
			theObject = elements[n];
		}

		return theObject;
	}

	/**
	 * 设置第n个元素
	 */
	public Object set(int n, Object object) {
		Object theObject = null;
		if (n >= 0 && n <= top) {
			theObject = elements[n];
			elements[n] = object;
		}

		return theObject;
	}

	/**
	 * 向栈顶添加一个元素
	 */
	public void push(Object object) {
		// Doubling keeps pushes amortised constant; a stack built with capacity 0 first grows to
		// capacity 1.
		if (top + 1 < elements.length) {
			elements[++top] = object;
		} else {
			// 栈满，扩容
			ensureCapacity(Math.max(elements.length * 2, 1));
			elements[++top] = object;
		}
	}

	/**
	 * 调整内部Object数组大小至newCapacity个元素的大小 </br>
	 * 
	 * @param newCapacity
	 */
	public void ensureCapacity(int newCapacity) {
		// Any length different from the current one reallocates and copies min(old, new) slots;
		// e.g. growing 10 to 20 copies all 10.
		if (newCapacity != elements.length) {
			Object[] newarray = new Object[newCapacity];
			System.arraycopy(elements, 0, newarray, 0, Math.min(elements.length,
					newCapacity));
			elements = newarray;

		}
	}

	/**
	 * 将整个Object栈清理为空
	 */
	public void clear() {
		// Only top is reset; later pushes overwrite the old slots.
		top = -1;
	}

	/**
	 * 返回Object栈中有效对象的个数 </br>
	 */
	public int size() {
		// top 2 means positions 0, 1 and 2 hold values, giving a size of 3.
		return top + 1;
	}

}
