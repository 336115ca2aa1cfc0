/*
 * Parallel per-column arrays. swap exchanges the two entries of values, indexes, names and lengths
 * when values has exactly two entries; it leaves types untouched and does nothing for any other
 * count.
 */
package com.valsalia.sql;

 public class ColumnMeta {
    public int[] types;
    public Object[] values;
    public int[][] indexes;
    public String[] names;
    public int[] lengths;

    public void swap() {
        // indexes, names and lengths need at least two entries whenever values has exactly two.
        if (this.values.length == 2) {
            Object temp;
            temp = this.values[0];
            this.values[0] = this.values[1];
            this.values[1] = temp;
            final int[] indexesTemp = this.indexes[0];
            this.indexes[0] = this.indexes[1];
            this.indexes[1] = indexesTemp;
            final String namesTemp = this.names[0];
            this.names[0] = this.names[1];
            this.names[1] = namesTemp;
            final int lengthsTemp = this.lengths[0];
            this.lengths[0] = this.lengths[1];
            this.lengths[1] = lengthsTemp;
        }
    }
}
