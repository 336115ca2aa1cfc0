/*
 * Holds a table of rows, each an ObjectArrayList of cell values, together with upper-cased column
 * names and a cursor that marks the current row, in the manner of a scrollable ResultSet. Rows are
 * copied from one JDBC ResultSet, or from several that share the first one's columns, or are added
 * and edited by hand. Columns, rows and the cursor are all counted from 1, and lookups by name
 * upper-case the name and turn it into a position. The cursor starts at 0, before the first row,
 * so next, first or setCursor must run before any cell is read.
 */
package com.valsalia.swing.data;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.paradox.StringSplitter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * a view class which holds current rows of data(conditions).
 */
public class ResultGrid {

	protected ObjectArrayList rows;
	protected ObjectArrayList columns;
	/**
	 * 0 means before the first row; a value n from 1 to the row count points at rows entry n-1.
	 */
	private int cursor;
	private boolean valid = true;
	/** creates an empty resultGrid */
	public ResultGrid(){
		rows = new ObjectArrayList();
		columns = new ObjectArrayList();
		cursor = 0;
	}
	public ResultGrid(ResultSet rs) throws SQLException{
		this();		
		int nCols = rs.getMetaData().getColumnCount();
		for (int i=0; i<nCols; i++){
			// JDBC columns start at 1, hence i+1; names go through addColumnName so they are
			// stored upper-cased.
			addColumnName(rs.getMetaData().getColumnName(i+1));
		}		
		while(rs.next()){
			ObjectArrayList row = new ObjectArrayList();
			for (int i=0; i<nCols; i++) row.add(rs.getObject(i+1));
			rows.add(row);
		}
	}
	public ResultGrid(ResultSet[] rsArray) throws SQLException{
		this();
		// Column names and count come only from the first result set, so the array must hold at
		// least one, and every later set is read with that same nCols.
		int nCols = rsArray[0].getMetaData().getColumnCount();
		for (int i=0; i<nCols; i++){
			addColumnName(rsArray[0].getMetaData().getColumnName(i+1));
		}		
		for (int i=0; i<rsArray.length; i++){
			ResultSet rs = rsArray[i];
			while(rs.next()){
				ObjectArrayList row = new ObjectArrayList();
				for (int i2=0; i2<nCols; i2++) row.add(rs.getObject(i2+1));
				rows.add(row);
			}
		}
	}
	/** starts at 1 */
	public String getColumnName(int i){
		if (!valid || i <= 0 || i > this.getColumnCount()) return null;
		return columns.get(i-1).toString();
	}
	public void setColumnNames(ObjectArrayList list){
		columns.clear();
		for (int i=0; i<list.size(); i++){
			addColumnName(list.get(i).toString());
		}
	}
	public void addColumnName(String s){
		columns.add(s.toUpperCase());
	}
	public int getColumnCount(){
		return valid ? columns.size() : 0;
	}
	public int getRowCount(){
		return valid ? rows.size() : 0;
	}
	public int countRows(){ return getRowCount(); }
	/** starts at 1 */
	public String getString(int column){
		if (!valid || column <= 0) return null;
		// Neither the cursor nor the upper end of the column is checked, so reading is only
		// meaningful while the cursor is on a row.
		Object value = ((ObjectArrayList)rows.get(cursor-1)).get(column-1);				
		return value == null ? null : value.toString();
	}
	/** starts at 1 */
	public Object getObject(int column){
		if (!valid || column <= 0) return null;
		return ((ObjectArrayList)rows.get(cursor-1)).get(column-1);
	}
	public Object getObject(String column){
		// The 0-based list position plus 1 gives the column number; any result of 0 or less makes
		// getObject return null.
		return getObject(columns.indexOf(column.toUpperCase())+1);
	}
	/** starts at 1 */
	public String getStringOrDefault(int column, String defvalue){
		String s = getString(column);
		return s != null ? s : defvalue;
	}
	public String getString(String column){
		return getStringOrDefault(column, null);
	}
	public String getStringOrDefault(String column, String defvalue){
		return getStringOrDefault(columns.indexOf(column.toUpperCase())+1, defvalue);
	}
	
	public boolean advance(){ return next(); }
	public boolean next(){ 
		if (!valid) return false;
		// With 3 rows the cursor goes 0, 1, 2, 3, and the fourth call returns false, leaving the
		// cursor on the last row.
		if (cursor < getRowCount()){ cursor++; return true; }
		else return false;
	}
	public boolean first(){ if (!valid || getRowCount() == 0) return false; cursor = 1; return true; }
	public boolean last(){ if (!valid || getRowCount() == 0)return false; cursor = getRowCount(); return true; }
	public boolean previous(){ return retreat(); }
	public boolean retreat(){ 
		if (!valid) return false;
		// Stops at row 1 rather than going back to 0; beforeFirst is the way back to before the
		// first row.
		if (cursor > 1){ cursor--; return true; }
		else return false;
	}
	public boolean beforeFirst(){ if (!valid) return false; cursor = 0; return true; }
	/**
	 * returns current row number, starts at 1
	 * @return current row number
	 */
	public int getCursor(){ return cursor; }
	/**	starts at 1	 */
	public boolean setCursor(int position){ if (!valid) return false; 
		// A position outside 1 to the row count leaves the cursor unchanged and returns false.
		if (position < 1 || position > rows.size()) return false;
		cursor = position; return true; 
	}
	/**
	 * add a row to result
	 * @param row row to add, an {@link ObjectArrayList}
	 */
	public void addRow(Object row){
		rows.add(row);
	}
	public void setRow(int rowIndex, Object row){
		rows.insert(rowIndex-1, row);
	}
	public void removeRow(int index){
		rows.removeAt(index-1);
	}
	/** starts at 1 */
	public void setCell(int rowIndex, int columnIndex, Object value){
		((ObjectArrayList)rows.get(rowIndex-1)).set(columnIndex-1, value);
	}

	public void saveAll(String[][] copyRecords){		
		for (int i=0; i<rows.size(); i++){
			this.saveRow(copyRecords, i);
		}
	}
	public void saveRow(String[][] copyRecords, int row){
		throw new RuntimeException("saveRowToDb not supported");
	}

	public String[] getColumnNames(){
		String[] ret = new String[getColumnCount()];
		for (int i=0; i<this.getColumnCount(); i++){
			ret[i] = this.getColumnName(i+1);
		}
		return ret;
	}
	
	public String[] getRowValues(){
		// Before the first row there is nothing to read, so null is returned; otherwise there is
		// one string per column, null for a null cell.
		if (cursor <= 0) return null;
		String[] ret = new String[getColumnCount()];
		for (int i=0; i<getColumnCount(); i++){
			ret[i] = getString(i+1);
		}
		return ret;
	}
	public Object[] getRowObjects(){
		if (cursor <= 0) return null;
		Object[] ret = new Object[getColumnCount()];
		for (int i=0; i<getColumnCount(); i++){
			ret[i] = getObject(i+1);
		}
		return ret;	
	}
	
	public String toString(){
		return toText(true);
	}
	public String toText(boolean showColumnName){
		// The local copy keeps the caller's position while the field is rewound to 0 so that
		// advance visits every row; the field is restored at the end.
		int cursor = this.cursor;
		this.cursor = 0;
		String ret = "";
		if (showColumnName){
			for (int i=0; i<this.getColumnCount(); i++){
				ret = ret + "\t" + this.getColumnName(i+1);
			}
			ret = ret + "\n";
		}
		while(this.advance()){
			for (int i=0; i<this.getColumnCount(); i++){
				String value = this.getString(i+1);
				if (value == null) ret = ret + "\t";
				else{
					// Line breaks become a backslash and n so each row stays on one line; with
					// columns A and B and a row of x and null, the text is tab A tab B newline,
					// then x tab tab newline.
					char[] value2 = StringSplitter.replace(value.toCharArray(), new char[]{'\n'}, new char[]{'\\', 'n'});
					ret = ret + new String(value2) + "\t";
				}
			}
			ret = ret + "\n";
		}
		this.cursor = cursor;		
		return ret;
	}
}
