package com.valsalia.sql;

/**
 * A savepoint in the savepoint list of a TransactionContext: the number of operations and of
 * statements the transaction held when it was set, so that a rollback to it undoes only later
 * work. The list finds and removes a savepoint by its name; an unnamed one has the name null.
 */
public class SavepointInfo {
	private static int lastId=0;
	private final int id;
	private final String name;
	protected final int operationIndex;
	protected final int statementIndex;

	protected SavepointInfo(String name, int operationIndex, int statementIndex) {
		synchronized(SavepointInfo.class) {
			// One counter serves all savepoints and is read under the class lock, so concurrent
			// savepoints get distinct, increasing ids.
			this.id=++lastId;
		}
		this.name=name;
		this.operationIndex=operationIndex;
		this.statementIndex=statementIndex;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * A savepoint equals its own name, so indexOf and remove of the list work with the name.
	 */
	@Override
	public boolean equals(Object o) {
		if (o==this) return true;
		// null equals an unnamed savepoint, so looking up null finds it.
		if (o==null) return name==null;
		// Only a String with the same name matches; another SavepointInfo equals only itself.
		return o instanceof String && o.equals(name);
	}
}
