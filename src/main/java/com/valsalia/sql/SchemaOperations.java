package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectHashTable;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;
import java.util.WeakHashMap;

/**
 * ATTACH, DETACH and DROP INDEX for BaseConnection.executeOne. An attached database is an alias
 * that a table name can use as its catalog; qualifiedName replaces it with the database path.
 */
class SchemaOperations {

    /** per connection, the attached aliases and their paths */
    private static final WeakHashMap attachments = new WeakHashMap();

    private SchemaOperations() {
    }

    /**
     * ATTACH DATABASE path AS alias.
     *
     * @return 1
     */
    protected static int attach(BaseConnection connection, String path, String alias) throws SQLException {
        String name = BaseConnection.normalizeName(alias);
        if (name == null || path == null) {
            throw SQLState.SQLException("Failed to attach database " + path + " as " + alias
                    + " since it is an invalid name.", 249856);
        }
        synchronized (attachments) {
            ObjectHashTable aliases = (ObjectHashTable) attachments.get(connection);
            if (aliases == null) {
                aliases = new ObjectHashTable(10, true);
                attachments.put(connection, aliases);
            }
            if (aliases.get(name) != null) {
                throw SQLState.SQLException("Failed to attach database " + path + " as " + name
                        + " since the alias is in use.", 249856);
            }
            aliases.put(name, BaseConnection.normalizeName(path));
        }
        return 1;
    }

    /**
     * DETACH DATABASE: removes the alias, or, without one, the attachment of that name.
     *
     * @return 1, or 0 when there was nothing to detach and IF EXISTS was given
     */
    protected static int detach(BaseConnection connection, boolean ifExists, String name, String alias)
            throws SQLException {
        String key = BaseConnection.normalizeName(alias != null ? alias : name);
        synchronized (attachments) {
            ObjectHashTable aliases = (ObjectHashTable) attachments.get(connection);
            if (key != null && aliases != null && aliases.remove(key) != null) {
                return 1;
            }
        }
        if (ifExists) {
            return 0;
        }
        throw SQLState.SQLException("Failed to detach database " + key + " because it isn't attached.", 212992);
    }

    /**
     * The path of an attached alias, or the catalog itself when it is no alias.
     */
    protected static String resolveCatalog(BaseConnection connection, String catalog) {
        if (catalog == null) {
            return null;
        }
        synchronized (attachments) {
            ObjectHashTable aliases = (ObjectHashTable) attachments.get(connection);
            String path = aliases == null ? null : (String) aliases.get(catalog);
            return path == null ? catalog : path;
        }
    }

    /**
     * DROP INDEX table.index: the schema part of the name is the table, the name part the index.
     *
     * @return what the connection's dropIndexes gives
     */
    protected static int dropIndex(BaseConnection connection, boolean ifExists, QualifiedName index)
            throws SQLException {
        if (index.getSchema() == null) {
            throw SQLState.SQLException("Syntax Error: DROP INDEX needs the table of index " + index.getTable()
                    + ", as table.index", 270336);
        }
        QualifiedName table = new QualifiedName(index.getCatalog(), null, index.getSchema(), null);
        ObjectArrayList names = new ObjectArrayList(1);
        names.add(index.getTable());
        return connection.dropIndexes(ifExists, table, null, names);
    }
}
