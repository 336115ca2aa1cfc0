/*
 * Holds the name lists, text fields and flag bits for one catalog entry. It resolves a name to a
 * position by checking column names first and alias names second, ignoring case in both.
 */
package com.valsalia.sql.access;

import com.valsalia.global.ObjectArrayList;

class NameIndex {
  ObjectArrayList fieldNames = new ObjectArrayList();
  StringBuffer buffer = new StringBuffer(250);
  String groupName;
  ObjectArrayList aliasNames = new ObjectArrayList();
  ObjectArrayList columnNames = new ObjectArrayList();
  ObjectArrayList indexNames = new ObjectArrayList();
  ObjectArrayList relationNames = new ObjectArrayList();
  String ownerName;
  ObjectArrayList constraintNames = new ObjectArrayList();
  String triggerNames;
  ObjectArrayList viewNames = new ObjectArrayList();
  String schemaName;
  String comment;
  String sourceName;
  String cachedString;
  int flags;

  @Override
  public String toString() {
    // Computed on the first call and reused after that. The text is Object's default identity
    // string, not something built from the names.
    if (cachedString == null) {
      cachedString = super.toString();
    }
    return cachedString;
  }

  boolean isDeleted() {
    // Bit 8 marks a deleted entry; flags 10 is both deleted and hidden.
    return (flags & 8) != 0;
  }

  boolean isHidden() {
    // Either bit 2 or bit 4 counts as hidden, so flags 2, 4 and 6 all return true.
    return (flags & 6) != 0;
  }


  /**
   * Find the index of the given name
   *
   */
  protected int indexOfName(String name) {
    // Returns -1 when both lists are empty. A null name throws NullPointerException as soon as
    // either list has an element, because equalsIgnoreCase is called on the name.
    for (int i = 0; i < columnNames.size(); ++i) {
      if (name.equalsIgnoreCase( (String) columnNames.get(i))) {
        return i;
      }
    }
    // support alias map
    for (int i = 0; i < aliasNames.size(); ++i) {
      // Reached only when no column matched, so a column wins over an alias with the same
      // spelling. The index returned is the alias's position in aliasNames, which equals a column
      // position only if both lists are kept in step.
      if (name.equalsIgnoreCase( (String) aliasNames.get(i))) {
        return i;
      }
    }
    return -1;
  }

}
