package com.valsalia.sql.access;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * <p>A helper class for building nested JOIN clauses.
 * <p>Each join spec is a string array of left table, join type,
 * right table and ON condition. Every node keeps its specs and the
 * child nodes of those specs, grouped by LEFT JOIN, INNER JOIN and
 * other joins.</p>
 */
class JoinNode
{
// JOIN TYPE
	/** join type as label 0*/
	private static final int JOIN_LEFT=0;
	/** join type as label 1*/
	private static final int JOIN_INNER=1;
	/** join type as label 2*/
	private static final int JOIN_OTHER=2;
	/** number of join kinds*/
	private static final int KIND_COUNT=3;

	/** table name.*/
	String tableName;

	/** join specs of this table, per join kind*/
	com.valsalia.global.ObjectArrayList[] joinSpecs;
	/** table info of nodes corresponding to join spec*/
	com.valsalia.global.ObjectArrayList[] children;

	/**
	 * Matching is exact and case sensitive: "left join" or "RIGHT JOIN" counts as JOIN_OTHER.
	 */
	private static final int joinKindOf(String join)
 	{
 		if("LEFT JOIN".equals(join))
 			return JOIN_LEFT;
 		if("INNER JOIN".equals(join))
 			return JOIN_INNER;
 		return JOIN_OTHER;
 	}

	/**
	* @param tableName
	*/
	private JoinNode(String tableName)
	{
		this.tableName = tableName;
		this.joinSpecs = com.valsalia.global.ObjectArrayList.createArray(KIND_COUNT,5);
		this.children = com.valsalia.global.ObjectArrayList.createArray(KIND_COUNT,5);
	}

 	/**
 	 * Add a join or a sub-join spec.
 	 * @param joinKind kind of the join
 	 * @param spec join spec (string array with length of 4)
 	 */
 	private boolean attachSpec(int joinKind,String[] spec)
 	{
 		JoinNode parentNode;
 		int index;
 		// child build from parent
 		if(tableName.equalsIgnoreCase(spec[0])) // parent test
 		{
 			// Taken here when this node is the left table of the spec; the right table becomes a
 			// new child.
 			joinSpecs[joinKind].add((Object)spec);
 			children[joinKind].add(new JoinNode(spec[2]));
 			return true;
 		}
 		// parent build from child
 		if((joinKind == JOIN_INNER) && tableName.equalsIgnoreCase(spec[2]))
 		{
 			// Only INNER joins may attach from the right side. The same array is stored and then
 			// swapped below, so the caller's spec is changed too.
 			joinSpecs[joinKind].add((Object)spec);
 			parentNode = new JoinNode(spec[0]);
			children[joinKind].add(parentNode);
			spec[2] = spec[0]; // swap the parent and child
 			spec[0] = tableName;
 			return true;
 		}
 		// ask the child nodes to take it
 		for(index=0;index<children[joinKind].size();++index)
 		{
 			if((parentNode = (JoinNode)children[joinKind].get(index)).attachSpec(joinKind,spec))
 			{
 				return true;
 			}
 		}
 		// False means neither this node nor any node below it could take the spec.
 		return false;
 	}

	/**
	 * Create a chain by add some data from parameter node
	 */
	private boolean mergeInto(JoinNode rootNode)
	{
		int joinKind = 0;
		JoinNode parentNode;

		// On equal names the other node's specs and children are appended here. Otherwise this
		// node is searched for as a leaf of an all INNER chain under rootNode, and only then
		// handed down to the children.
		if(tableName.equalsIgnoreCase(rootNode.tableName))
		{
			for(;joinKind<KIND_COUNT;++joinKind)
			{
				joinSpecs[joinKind].appendAllElements(rootNode.joinSpecs[joinKind]);
				children[joinKind].appendAllElements(rootNode.children[joinKind]);
			}
			return true;
		}
		// only added for Inner Join type
		if(reorderChain(rootNode,new com.valsalia.global.IntList(),rootNode))
		{
			return true;
		}
		// Ask all children to merge

		for(;joinKind<KIND_COUNT;++joinKind)
		{
			for(int i=0;i<children[joinKind].size();++i)
			{
				if(	(parentNode = (JoinNode)children[joinKind].get(i)).mergeInto(rootNode))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * if tableName is terminal of parameter node's INNER-child?
	 * if yes, reorder the INNER JOIN chain from rootNode
	 * @param rootNode The Root of INNER-JOIN
	 * @param fixlist indexes of the path from rootNode
	 * @param table the node to search
	 */
	private boolean reorderChain(JoinNode rootNode,com.valsalia.global.IntList fixlist,JoinNode table)
	{
		String[] tmpSpec;
		int i = 0,j;
		JoinNode thisParent = null;

		// A chain qualifies only if each node on it has INNER joins and no LEFT or other joins.
		if( table.joinSpecs[0].size() != 0 // Left
				|| table.joinSpecs[2].size() != 0 // Other
				|| table.joinSpecs[1].size() ==0) // INNER none
		{
			return false;
		}
		for(;i<table.joinSpecs[1].size();++i)// Inner
		{
			fixlist.add(i);
			if(tableName.equalsIgnoreCase( ((String[])table.joinSpecs[1].get(i))[2]))
			{
				thisParent = rootNode;
				for(j=0;j<fixlist.allocate();++j)
				{
					int idx = fixlist.resolve(j);
					// move the spec from parent to child
					tmpSpec = (String[])thisParent.joinSpecs[1].removeAt(idx);
					// Walks the recorded path from the root and reverses each spec on it, so the
					// node that was found becomes a free root. That root is then merged into this
					// node of the same name.
					JoinNode anotherParent = (JoinNode)thisParent.children[1].removeAt(idx);
					anotherParent.joinSpecs[1].add((Object)tmpSpec);
					anotherParent.children[1].add( thisParent);
					tmpSpec[2] = tmpSpec[0];
					tmpSpec[0] =  anotherParent.tableName;
					thisParent = anotherParent;
				}
				// now thisParent stay in a free Table, and then Merge it
				mergeInto(thisParent);
				return true;
			}
			// else not found
			if(reorderChain(rootNode,fixlist,(JoinNode)table.children[1].get(i)) )
			{
				return true;
			}
			// Backtrack: drop this branch's index before trying the next sibling.
			fixlist.removeAt(fixlist.allocate()-1);
		}
		return false;
	}

	/**
	 * Merges the nodes of the list into each other where possible,
	 * removing the merged ones.
	 */
	protected static final void mergeDuplicates(com.valsalia.global.ObjectArrayList nodeTable)
	{
		JoinNode node1,node2;

		for(int i=0;i<nodeTable.size();++i)
		{
			node1 = (JoinNode)nodeTable.get(i);
			for(int j=0;j<nodeTable.size();++j)
			{
				node2 = (JoinNode)nodeTable.get(j);
				// Removal shifts later nodes down, so j is stepped back to avoid skipping the one
				// that moves into slot j.
				if(node1!=node2 && node1.mergeInto(node2))
				{
					nodeTable.removeAt(j);
					--j;
				}
			}
		}
	}


	protected static final void collectNodes(JoinNode root,com.valsalia.global.ObjectArrayList joinTablelist)
	{
		collectNodesInto(root,joinTablelist, new com.valsalia.global.ObjectHashTable(100, true) );
	}

	protected static final void collectNodesInto(JoinNode root,com.valsalia.global.ObjectArrayList joinTablelist,com.valsalia.global.ObjectHashTable childs_table)
	{
		String[] spec;
		JoinNode child,old;

		// a table seen before takes over the repeated child, whose spec goes to joinTablelist
		childs_table.put(root.tableName,root);
		// Only INNER children are walked. A child whose table name was already seen is merged into
		// the earlier node. Its spec leaves this node and goes to joinTablelist, and the walk then
		// continues into the earlier node.
		for(int i=0;i<root.children[JOIN_INNER].size();++i)//Inner
		{
			spec = (String[])root.joinSpecs[JOIN_INNER].get(i);
			child = (JoinNode)root.children[JOIN_INNER].get(i);
			if((old = (JoinNode)childs_table.get(child.tableName))!=null && old!=child)
			{
				old.mergeInto(child);
				root.joinSpecs[ JOIN_INNER].removeAt(i);
				root.children[ JOIN_INNER].removeAt(i);
				joinTablelist.add((Object)spec);
				// Steps back because removeAt shifted the next spec into slot i.
				--i;
				child=old;
			}
			collectNodesInto(child,joinTablelist,childs_table);
		}
	}

	/**
	 * add a spec to the node that takes it, or to a new node
	 * @param sublist the nodes
	 * @param spec join spec
	 */
	protected static final void addJoin(com.valsalia.global.ObjectArrayList sublist,String[] spec)
	{
		JoinNode find = null;
		int joinKind = joinKindOf(spec[1]);

 		// FIND && ADD it to EXISTS one
		for(int i=0;i<sublist.size();++i)
		{
			JoinNode node = (JoinNode)sublist.get(i);
			if(node.attachSpec(joinKind,spec))
			{
				find=node;
				break;
			}
		}
		// A spec no existing tree accepts starts a new root named after its left table.
		if(find==null)
		{
			( find = new JoinNode(spec[0])).attachSpec(joinKind,spec);
			sublist.add(find);
		}
	}

	/**
	 * Builds the JOIN clause of this node and its children.
	 * @param sql clause that replaces the right table of children_singlespec
	 * @param children_singlespec the spec to replace
	 * @param lists collects the indexes of the used tables
	 * @param singlelist table names and aliases
	 * @param tableInfo names the view in error messages
	 * @param regs holds the view for error messages
	 */
	protected final String buildSql(String sql,String[] children_singlespec
		, com.valsalia.global.IntList lists
		, NameIndex singlelist, TableInfo tableInfo,com.valsalia.concurrent.FileOptions regs) throws SQLException
	{
		StringBuffer buffer=new StringBuffer(100);
		String joined=null;

		// INNER and other joins are chained first, LEFT joins last. Each join wraps the text so far as its left
		// side: "(A INNER JOIN B ON c1) INNER JOIN C ON c2".
		for(int kind=JOIN_INNER;kind<=KIND_COUNT;++kind)
		{
			int joinKind=kind%KIND_COUNT;
			for(int child=0;child<children[joinKind].size();++child)
			{
				String[] spec=(String[])joinSpecs[joinKind].get(child);
				JoinNode childNode=(JoinNode)children[joinKind].get(child);

				int leftIndex=singlelist.indexOfName(spec[0]);
				// Each spec must name tables known to singlelist; otherwise the view being built
				// is named in the error.
				if (leftIndex < 0) {
					throw SQLState.SQLException("Failed to find table " + spec[0] +
												" in View " + tableInfo.decodeName(regs.encoding),
												270336);
				}
				int rightIndex=singlelist.indexOfName(spec[2]);
				if (rightIndex < 0) {
					throw SQLState.SQLException("Failed to find table " + spec[2] +
												" in View " + tableInfo.decodeName(regs.encoding),
												270336);
				}
				String left;
				if(joined==null) // root table
				{
					left=(String)singlelist.aliasNames.get(leftIndex);
				}
				else
				{
					left="("+joined+")";
				}

				String right;
				// Compared by identity, so only the exact array passed down takes sql as its right
				// side.
				if(children_singlespec == spec)
				{
					right = "("+sql+")";
				}
				else if(childNode.children[JOIN_LEFT].size()+childNode.children[JOIN_INNER].size()
						+childNode.children[JOIN_OTHER].size()>0)// Has subnodes, build join subsql
				{
					right = "("
							+childNode.buildSql(sql,children_singlespec,lists,singlelist,tableInfo,regs)
							+")";
				}
				else
				{
					right = (String)singlelist.aliasNames.get(rightIndex);
				}
				// record the used tables
				if(!lists.contains(rightIndex))
				{
					lists.add(rightIndex);
				}
				if(!lists.contains(leftIndex))
				{
					lists.add(leftIndex);
				}

				buffer.setLength(0);
				buffer
					.append(left)
					.append(' ')
					.append(spec[1])
					.append(' ')
					.append(right)
					.append(" ON ")
					.append(spec[3]);

				joined =buffer.toString();
			}
		}
		// Null when this node has no joins at all.
		return joined;
	}
}
