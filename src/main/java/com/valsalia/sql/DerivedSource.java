package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.SqlIdentifier;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A source whose rows are computed rather than stored: a subclass supplies them as a ResultSet
 * through getResultSet, and this class reads that result once, on the first open, and then serves
 * its rows as a cursor. A row's id is its 1-based number in that result.
 */
abstract class DerivedSource extends AbstractCursor implements RowAccessor {

    /** the text of the statement the source was built from */
    protected String sql;

    protected FileOptions options;

    /**
     * Empty until setColumns, so counts and lookups work before any columns are set.
     */
    private ResultColumn[] columns = new ResultColumn[0];

    /** the rows read from the result, each an array of column values; null until opened */
    private ObjectArrayList rows;

    /** the index of the current row, -1 before the first */
    private int position = -1;

    protected DerivedSource(String sql, FileOptions options) {
        super(sql);
        this.sql = sql;
        this.options = options;
    }

    /**
     * The rows of the source.
     */
    protected abstract ResultSet getResultSet() throws SQLException;

    /**
     * Sets the columns of the source from column descriptions or values, one per column.
     */
    protected void setColumns(Object[] descriptions, boolean updatable, String charset) {
        // Built in a new array and swapped in whole, so a failure partway leaves the old columns
        // in place.
        ResultColumn[] cols = new ResultColumn[descriptions.length];
        for (int i = 0; i < descriptions.length; i++) {
            SqlIdentifier meta = ResultColumn.fromValue(descriptions[i], charset);
            // The column's index is its position in this source.
            ResultColumn col = new ResultColumn(null, i,
                    meta.getAlias() != null ? meta.getAlias() : meta.getColumnName(),
                    meta.getDataType(), meta.getPictureLength(), meta.getCharSetId(),
                    meta.getFraction(), meta.getFlags(), charset);
            col.owner = this;
            cols[i] = col;
        }
        columns = cols;
    }

    @Override
    protected int getColumnCount() {
        return columns.length;
    }

    @Override
    protected ResultColumn getColumn(int position) {
        return columns[position];
    }

    @Override
    protected ResultColumn findColumn(String name) throws SQLException {
        for (int i = 0; i < columns.length; i++) {
            String alias = columns[i].getAlias();
            // The alias, when set, is matched instead of the column name, ignoring case; the first
            // match wins.
            if (name.equalsIgnoreCase(alias != null ? alias : columns[i].getColumnName())) {
                return columns[i];
            }
        }
        return null;
    }

    private ObjectArrayList loadRows() throws SQLException {
        // The result is read only once; later calls reuse the rows until releaseRows drops them.
        if (rows == null) {
            ResultSet rs = getResultSet();
            ObjectArrayList list = new ObjectArrayList(16);
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    // JDBC columns count from 1, the row array from 0.
                    row[i] = rs.getObject(i + 1);
                }
                list.add((Object) row);
            }
            rows = list;
        }
        return rows;
    }

    @Override
    public void open() throws SQLException {
        // Rewinds to before the first row without reading the result again.
        loadRows();
        position = -1;
    }

    @Override
    public void close() throws SQLException {
        releaseRows(-1);
    }

    /**
     * Moves by step rows from the current one; false, at before-first or after-last, when that
     * leaves the rows.
     */
    @Override
    public boolean moveTo(int step) throws SQLException {
        // Reading the rows here lets a move work before open.
        int count = loadRows().size();
        position += step;
        if (position >= 0 && position < count) {
            return true;
        }
        // Leaving the rows parks the position at -1 or at count. Example: 3 rows, position 1, step
        // 5 gives 6, parked at 3; step -4 gives -3, parked at -1.
        position = position < 0 ? -1 : count;
        return false;
    }

    @Override
    public int getRecordCount() throws SQLException {
        return loadRows().size();
    }

    @Override
    public int getFieldCount() {
        return columns.length;
    }

    @Override
    public int countRows(boolean isNew) throws SQLException {
        return loadRows().size();
    }

    @Override
    public byte[] getBytes() throws SQLException {
        // Null when the cursor is not on a row.
        if (rows == null || position < 0 || position >= rows.size()) {
            return null;
        }
        // The row id is the 1-based number: position 0 gives the bytes of 1.
        return ByteUtil.intToBytes(position + 1);
    }

    @Override
    public boolean tryBytes(byte[] raw) throws SQLException {
        if (raw == null) {
            return false;
        }
        // Reads the number back as getBytes writes it: the bytes of 1 give position 0.
        int row = ByteUtil.readUint(raw) - 1;
        // A null or out-of-range id leaves the position as it was.
        if (row < 0 || row >= loadRows().size()) {
            return false;
        }
        position = row;
        return true;
    }

    /**
     * A derived source has no records of its own to hand to a visitor.
     */
    @Override
    public boolean accept(com.valsalia.paradox.RowFilter visitor) throws SQLException {
        return false;
    }

    @Override
    public int getCount() {
        // The number of columns.
        return columns.length;
    }

    @Override
    public Object getValue(ResultColumn c, int index, String name) throws SQLException {
        if (rows == null || position < 0 || position >= rows.size()) {
            throw SQLState.SQLException("No current row in " + sql, 393216);
        }
        Object[] row = (Object[]) rows.get(position);
        // Columns are matched by identity, so a column of another source is rejected even with the
        // same name.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] == c) {
                return row[i];
            }
        }
        throw SQLState.SQLException("Column " + c + " is not a column of " + sql, 393216);
    }

    /**
     * The number of the current row, from 1; 0 before the first.
     */
    public int getIndex() {
        return position + 1;
    }

    public boolean isRowValid() throws SQLException {
        return rows != null && position >= 0 && position < rows.size();
    }

    public Object getColumnValue(ResultColumn column, int mode, String charset) throws SQLException {
        return getValue(column, mode, charset);
    }

    @Override
    protected void releaseRows(int debug) throws SQLException {
        // Dropping the rows makes the next open or move read the result again.
        if (rows != null) {
            rows.clear();
            rows = null;
        }
        position = -1;
    }
}
