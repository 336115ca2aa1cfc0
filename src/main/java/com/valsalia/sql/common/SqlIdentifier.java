/*
 * Column descriptor that adds a catalog, a column index, a name and an alias to ColumnType, with a
 * qualified flag that makes toString prefix the catalog's display name. buildNameIndex maps every
 * lookup form of a result schema to the column's position: bare name, alias, catalog- or
 * table-prefixed name and toString form. Along the way it marks columns qualified where names
 * collide across catalogs. Serialization is hand-written, so writeObject and readObject must keep
 * the same field order. hashCode hashes appendTo, which uses the catalog and index but not the
 * name.
 */
package com.valsalia.sql.common;

import com.valsalia.global.IndexMap;
import com.valsalia.global.StringAppender;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
* A named column that may be qualified by its catalog.
*/
public class SqlIdentifier extends ColumnType implements StringAppender , Serializable {
  private String schemaName = null;
  private int columnIndex = -1;
  private QualifiedName catalog;
  private static final QualifiedName EMPTY_CATALOG = new QualifiedName("");
  private String name = null;
  private String alias = null;
  private boolean qualified = false;
  private String cachedKey;

  private static final long VERSION_ID = 7632469809955703455L;

  public final void setSchemaName(String schemaName1) {
    this.schemaName = schemaName1;
  }

  public final String getSchemaName() {
    return schemaName;
  }

  public SqlIdentifier(QualifiedName catalog_, int columnIndex_, String name_
                  , int dataType_ , int pictureLength_
                  , int charSetId_ , int fraction_ , int flags_ , String schemaName1) {
    this.catalog = catalog_;
    this.columnIndex = columnIndex_;
    this.name = name_;
    // The alias starts equal to the name, which buildNameIndex treats as having no distinct alias.
    this.alias = name_;
    setDataType(dataType_);
    setPictureLength(pictureLength_);
    setCharSetId(charSetId_);
    setFraction(fraction_);
    setFlags(flags_);

    setSchemaName(schemaName1);
  }

  public SqlIdentifier(QualifiedName catalog_, int columnIndex_, String name_, ColumnType col2) {
    this.catalog = catalog_;
    this.columnIndex = columnIndex_;
    this.name = name_;
    this.alias = name_;
    copyColumnType(col2);

  }

  public SqlIdentifier() {
  }

  @Override
  protected Object clone() {
    SqlIdentifier schemaColumn = new SqlIdentifier();
    schemaColumn.copyFrom(this);
    return schemaColumn;
  }

  /**
   * Alias, qualified and cachedKey are not copied, so a clone starts with a null alias and
   * unqualified; buildNameIndex sets the alias afterwards.
   */
  public void copyFrom(SqlIdentifier left) {
    super.copyColumnType(left);

    schemaName = left.schemaName;
    catalog = left.catalog;
    columnIndex = left.columnIndex;
    name = left.name;
  }

  public int getColumnIndex() {
    return columnIndex;
  }

  public QualifiedName getCatalog() {
    if (catalog == null)
      return EMPTY_CATALOG;
    else
      return catalog;
  }

  @Override
  public String getColumnName() {
    return name;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public void setQualified(boolean qualified) {
    this.qualified = qualified;
  }

  /**
   * Independent of the qualified flag: true when the catalog has no table or the index is
   * negative.
   */
  public boolean isUnqualified() {
    QualifiedName catalog1 = getCatalog();
    return catalog1.getTable() == null || catalog1.getTable().length() == 0 || columnIndex < 0;
  }

  public void setCachedKey(String key) {
    cachedKey = key;
  }

  /**
   * Computed lazily from the data type name unless setCachedKey stored a key first.
   */
  public String getKey() {
    if (cachedKey == null)
      cachedKey = JdbcTypes.nameOf(getDataType());
    return cachedKey;
  }

  /**
   * This order is the stream format: index, catalog, name, alias, qualified flag, then the five
   * ColumnType ints and the schema name; readObject reads in the same order. cachedKey is not
   * written, so getKey rebuilds it after reading.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(columnIndex);
    if (catalog == null)
      out.writeObject(null);
    else
      out.writeObject(catalog.clone());
    out.writeObject(name);
    out.writeObject(alias);
    out.writeBoolean(qualified);

    out.writeInt(getPictureLength());
    out.writeInt(getDataType());
    out.writeInt(getCharSetId());
    out.writeInt(getFraction());
    out.writeInt(getFlags());

    out.writeObject(getSchemaName());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    columnIndex = in.readInt();
    catalog = (QualifiedName) in.readObject();
    name = (String) in.readObject();
    alias = (String) in.readObject();
    qualified = in.readBoolean();

    setPictureLength(in.readInt());
    setDataType(in.readInt());
    setCharSetId(in.readInt());
    setFraction(in.readInt());
    setFlags(in.readInt());

    setSchemaName((String) in.readObject());
  }

  @Override
  public String toString() {
    if (catalog == null || !qualified)
      return alias;
    else
      return catalog.getDisplayName() + "." + alias;
  }

  /*
  * Generate hash code for this identifier.
  */
  @Override
  public int hashCode() {
    StringBuffer temp = appendTo(new StringBuffer());
    return temp.toString().hashCode();
  }

  /**
   * The key is made from the lower-cased catalog name plus the column index (as one char), not the
   * column name, so identifiers that differ only in name share a hash.
   */
  @Override
  public StringBuffer appendTo(StringBuffer sb) {
    if (catalog != null) {
      sb.append(catalog.getDisplayName().toLowerCase());
      sb.append('.');
    }
    // The index is appended as a single char, so catalog display name Emp with index 2 gives emp.
    // followed by char 2.
    return sb.append((char) getColumnIndex());
  }

  public static final IndexMap buildNameIndex(SqlIdentifier[] schema) {
    // The code below treats a non-negative result of put as the index that already held the key.
    IndexMap nameIndex = new IndexMap(schema.length << 4, true);
    for (int i = 0; i < schema.length; i++) {
      SqlIdentifier schemaColumn = schema[i];
      if (schemaColumn != null) {
        QualifiedName catalog = schemaColumn.getCatalog();
        boolean useDefCat = true;
        // On a clash the bare name is put back to the earlier index n, so it stays with the first
        // column. Columns sharing the same catalog object skip the prefixed key. A different
        // catalog marks the new column qualified, and the earlier one too when its alias matches
        // both the new name and alias. With two columns named id from catalogs with tables a and b
        // and no catalog aliases, id and a.id map to 0, b.id maps to 1, and both columns become
        // qualified.
        int n = nameIndex.put(schemaColumn.getColumnName(), i);
        if (n >= 0) {
          SqlIdentifier column1 = schema[n];
          if (schemaColumn != column1) {
            if (catalog == column1.getCatalog())
              useDefCat = false;
            else {
              if (column1.getAlias().equalsIgnoreCase(schemaColumn.getColumnName())) {
                if (column1.getAlias().equalsIgnoreCase(schemaColumn.getAlias()))
                  column1.setQualified(true);
              }
              schemaColumn.setQualified(true);
            }
          }
          nameIndex.put(schemaColumn.getColumnName(), n);
        } else if (schemaColumn.qualified) {
          schema[i] = (SqlIdentifier) schemaColumn.clone();
          schema[i].setAlias(schemaColumn.getAlias());
          schemaColumn = schema[i];
        }
        if (useDefCat) {
          if (catalog.getAlias() != null)
            nameIndex.put(catalog.getAlias() + "." + schemaColumn.getColumnName(), i);
          else
            nameIndex.put(catalog.getTable() + "." + schemaColumn.getColumnName(), i);
        }
        // Unlike the bare name, a clashing alias is not restored, so the later column keeps it. An
        // alias seen for the first time clears the qualified flag.
        if (!schemaColumn.getAlias().equalsIgnoreCase(schemaColumn.getColumnName())) {
          boolean useDefCat2 = true;
          n = nameIndex.put(schemaColumn.getAlias(), i);
          if (n >= 0) {
            SqlIdentifier column1 = schema[n];
            if (schemaColumn != column1) {
              if (catalog == column1.getCatalog())
                useDefCat2 = false;
              else {
                if (column1.getAlias().equalsIgnoreCase(schemaColumn.getAlias()))
                  column1.setQualified(true);
                schemaColumn.setQualified(true);
              }
            }
          } else
            schemaColumn.setQualified(false);
          if (useDefCat2) {
            if (catalog.getAlias() != null)
              nameIndex.put(catalog.getAlias() + "." + schemaColumn.getAlias(), i);
            else
              nameIndex.put(catalog.getTable() + "." + schemaColumn.getAlias(), i);
          }
        }
      }
    }
    // toString forms are added last so they override earlier keys. Then every alias that differs
    // case-sensitively from its name is put again for its column.
    for (int i = 0; i < schema.length; i++) {
      String name = schema[i].toString();
      nameIndex.put(name, i);
    }
    for (int i = 0; i < schema.length; i++) {
      if (!schema[i].getAlias().equals(schema[i].getColumnName()))
        nameIndex.put(schema[i].getAlias(), i);
    }
    return nameIndex;
  }
}
