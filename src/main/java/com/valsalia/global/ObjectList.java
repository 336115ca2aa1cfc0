/*
 * Abstract base for object lists whose storage comes from subclasses; it holds the element count
 * in the protected size field and a cursor for stepping through elements. The cursor rests at -1
 * before the first element or at size after the last.
 */
package com.valsalia.global;

public abstract class ObjectList {

	protected transient int size;
	private transient int cursor = -1;

	public final int size() {
		return this.size;
	}

	public final boolean contains(Object elem) {
		return (indexOf(elem) >= 0);
	}

	@Override
	public abstract Object clone();

	public abstract Object[] toArray();

	public abstract void copyTo(Object[] t);

	public abstract void add(Object elem);

	public abstract void clear();

	public abstract Object get(int index);

	public abstract Object set(int index, Object elem);

	public abstract void insert(int index, Object elem);

	public abstract Object removeAt(int index);

	public abstract boolean remove(Object elem);

	public abstract int indexOf(Object elem);

	public abstract int lastIndexOf(Object elem);

	public void resetCursor() {
		this.cursor = -1;
	}

	public void markCursor() {
		this.cursor = size();
	}

	public boolean moveCursor(int step) {
		this.cursor += step;
		// Out-of-range moves clamp to -1 or size, so markCursor followed by moveCursor(-1) lands
		// on the last element.
		if ((this.cursor >= 0) && (this.cursor < size()))
			return true;
		if (this.cursor < 0) {
			this.cursor = -1;
		} else {
			this.cursor = size();
		}
		return false;
	}

	public Object current() {
		// Only valid after moveCursor has returned true, since -1 or size is not a stored index.
		return get(this.cursor);
	}
}
