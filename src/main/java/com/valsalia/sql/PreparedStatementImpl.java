/*
 * Binds JDBC parameters to a cached statement obtained from the connection and runs it, either one
 * parameter row at a time or as batches. Parameter values and per-parameter flags live in row
 * arrays on the cached statement's ParamState. paramFlags and paramValues point at the row
 * currently being filled, and addBatch moves them to the next row while recording consecutive rows
 * as ranges in batchList. Every setter except setRowId ends in setParameter. execute,
 * executeQuery, executeUpdate and addBatch first verify that every parameter of the current row
 * has a flag.
 */
package com.valsalia.sql;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.IntList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;

import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * Implements the <code>PreparedStatement</code> interface on top of a cached statement.
 */
public class PreparedStatementImpl extends AbstractStatement implements PreparedStatement {

    /**
     * Obtained from conn.getOrCreateResult and handed back by close; its statementInfo owns every
     * batch row, and the constructor reuses that storage when it is already present.
     */
    protected com.valsalia.sql.CachedStatement statement=null;
    /**
     * When true, the next execute or addBatch scans the current row's flags. It is set when a new
     * row is selected or parameters are cleared, and reset after a successful scan.
     */
    private boolean dirty=false;
    private int paramCount=0;
    /**
     * Flags of the current batch row, one byte per parameter. setParameter sets bits 1 and 4,
     * markParamFlagSet sets bit 2, clearParameters removes bit 4, and any nonzero byte counts as
     * set. Null when the statement has no parameters.
     */
    protected byte[] paramFlags;
    /**
     * Values of the current batch row, where index 0 holds JDBC parameter 1; it aliases an entry
     * of statementInfo.valueRows, so writes land directly in the batch storage.
     */
    private Object[] paramValues;

	/**
	 * Passed unchanged to every executeCommand and executeOne call.
	 */
	private Object context;
    @Override
    public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException{
        if (x==null)
            setParameter(parameterIndex, null);
        else
            setBinaryStream(parameterIndex, x, length);
    }

    public int getParamCount(){
        return paramCount;
    }
    protected Object[] getParamValues(){
        return paramValues;
    }

    /**
     * Points paramFlags and paramValues at the given batch row and marks it dirty, so a freshly
     * allocated row fails checkParametersSet until it is filled. Without parameters the arrays
     * stay null and nothing changes.
     */
    private void selectBatchRow(int batchRow) {
      if (paramCount > 0) {
        dirty=true;
        paramFlags = statement.statementInfo.flagRows[batchRow];
        paramValues = statement.statementInfo.valueRows[batchRow];
      }
    }
    /**
     * Grows the shared row arrays so that row index batchRows exists, adding 100 spare rows each
     * time and copying old rows by reference. Example: with no rows, a call for 0 allocates rows
     * 0..99; once batchCount reaches 100, the check 100 < 101 triggers and 200 rows are allocated,
     * keeping the first 100.
     */
    private void ensureBatchCapacity(int batchRows) {
      if (paramCount > 0) {
        int currentRows = (statement.statementInfo.valueRows == null) ? 0 : statement.statementInfo.valueRows.length;
        if (currentRows < batchRows + 1) {
          batchRows+=100;
          byte[][] newFlags = new byte[batchRows][];
          Object[][] newValues = new Object[newFlags.length][];
          if (currentRows > 0) {
            System.arraycopy(statement.statementInfo.flagRows, 0, newFlags, 0, currentRows);
            System.arraycopy(statement.statementInfo.valueRows, 0, newValues, 0, currentRows);
          }
          // Only the new rows get fresh arrays sized to paramCount; copied rows keep their
          // existing values and flags.
          for (int index = currentRows; index < batchRows; index++) {
            newFlags[index] = new byte[paramCount];
            newValues[index] = new Object[paramCount];
          }
          statement.statementInfo.flagRows = newFlags;
          statement.statementInfo.valueRows = newValues;
        }
      }
    }

    /**
     * Reuses the parse and parameter storage if the connection already holds this SQL; otherwise
     * it creates the ParamState, which also becomes the statement's resources.
     */
    protected PreparedStatementImpl(BaseConnection conn, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, Object context_) throws SQLException {
        super(conn, resultSetType, resultSetConcurrency, resultSetHoldability);
        statement = conn.getOrCreateResult(sql, false);

        if (statement.statementInfo == null) {
            statement.statementInfo = new com.valsalia.aggregate.ParamState();
            statement.resources = statement.statementInfo;
            // Callable statements describe every parameter column up front; until reusable is
            // set, a bare name that is no column counts as a named parameter.
            if (this instanceof CallableStatement) {
                for (int i=0; i<statement.requests.length; i++) {
                        statement.describe(i, this);
                }
            }
            statement.reusable=true;
        } else {
            // reusing an existing prepared statement
            statement.statementInfo.batchCount =0;
        }
        // parsedStatement.index gives the number of parameter markers and sizes every row.
        paramCount = statement.parsedStatement.index;

        // Row 0 must exist and be selected before any setter runs, because setParameter writes
        // straight into the selected row.
        ensureBatchCapacity(0);
        selectBatchRow(0);
		context = context_;
		setPoolable(true);
    }


    @Override
    public java.sql.ResultSet executeQuery() throws SQLException{
		ensureOpen();
		checkParametersSet();
		return (ResultSet)executeCommand(74,statement,null, context);
    }

    @Override
    public int executeUpdate() throws SQLException{
		ensureOpen();
		checkParametersSet();
		Object update = executeCommand(76, statement, null, context);
		// A null update result is reported as a count of 0.
		if (update==null) return 0;
		return ((Number)update).intValue();
    }

    /**
     * Binds parameters[k] to JDBC parameter k+1, runs the given command and returns what
     * drainResults collects. Unlike the public execute methods, it skips checkParametersSet, so
     * parameters not covered by the array keep whatever the row already holds.
     */
    protected Object[] executeWithParameters(int command, Object[] parameters) throws SQLException {
        ensureOpen();
        if (parameters != null) {
            for (int index = 0; index < parameters.length; ) {
                setParameter(index+1, parameters[index]);
                index++;
            }
        }
        executeCommand(command, statement, null, context);
        return drainResults();
    }
    /**
     * Sets bit 2 on the 1-based parameter without touching its value, which is enough for
     * checkParametersSet to accept it. The predecrement happens inside the subscript, so on an
     * out-of-range index the message's ++index restores the caller's number; a null paramFlags
     * means the statement has no parameters.
     */
    protected void markParamFlagSet(int index/*starts with 1*/)throws SQLException {
        try{
			paramFlags[--index]|=2;
        }catch( NullPointerException nix){
			throw SQLState.SQLException("Your statment hasn't any parameter!",139299);
        }catch ( ArrayIndexOutOfBoundsException aix ){
			throw SQLState.SQLException("ParameterIndex is from 1 to "+paramValues.length+", but you have used "+(++index),139299);
        }
    }
    /**
     * Converts the 1-based index, marks the parameter set and stores data, which may be null.
     * Example: index 3 writes paramValues[2]; index 0 becomes -1, and the error reports 0 as the
     * index used.
     */
    private void setParameter(int index, Object data)throws SQLException {
        try{
            index--;
			paramFlags[index]|=1|4;
            paramValues[index] = data;
        }catch( NullPointerException nix){
			throw SQLState.SQLException("Your statment hasn't any parameter!",139299);
        }catch ( ArrayIndexOutOfBoundsException aix ){
			throw SQLState.SQLException("ParameterIndex is from 1 to "+paramValues.length+", but you have used "+(++index),139299);
        }
    }
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException{
        setParameter(parameterIndex, null);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException{
        setParameter(parameterIndex, x?Boolean.TRUE:Boolean.FALSE);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException{
        setParameter(parameterIndex, new Byte(x));
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException{
        setParameter(parameterIndex, new Short(x));
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException{
        setParameter(parameterIndex, SqlValueConverter.boxInt(x));
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException{
        setParameter(parameterIndex, SqlValueConverter.boxLong(x));
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException{
        setParameter(parameterIndex, new Float(x));
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException{
        setParameter(parameterIndex, SqlValueConverter.boxDouble(x));
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException{
        setParameter(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException{
        setParameter(parameterIndex, x);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException{
        setParameter(parameterIndex, x);
    }
    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException{
        // Uses the default calendar, so this form and the three-argument form share one conversion
        // path.
        setDate(parameterIndex, x, getDefaultCalendar());
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException{
        setTime(parameterIndex, x, getDefaultCalendar());
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException{
        setTimestamp(parameterIndex, x, getDefaultCalendar());
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException{
        if (x==null)
            setParameter(parameterIndex, null);
        else
            setBinaryStream(parameterIndex, x, length);
    }

    /**
     * A non-negative length reads into an array of exactly that length, repeating read calls until
     * it is filled or the stream ends.
     * A negative length reads in 1024-byte chunks until end of stream.
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException{
		if(x==null){
			setParameter(parameterIndex,null);
		}else if(length>=0){
			// A stream that ends early leaves the unread tail as zero bytes; the array keeps the
			// requested length.
			byte[] bytes=new byte[length];
			try{
				int offset=0;
				while(offset<length){
					// Repeats read because one call may return fewer bytes than asked.
					int read=x.read(bytes,offset,length-offset);
					if(read<0) break;
					offset+=read;
				}
			}catch(java.io.IOException iox){
				throw SQLState.SQLException(iox.toString(),393216);
			}
			setParameter(parameterIndex,bytes);
		}else{// huge stream
			// Example: a 2500-byte stream is read in chunks of at most 1024 bytes, appended until
			// read returns -1.
			byte[] buffer=new byte[1024];
			GrowableByteBuffer baos=new GrowableByteBuffer(4096);
			try{
				for(int c;(c=x.read(buffer))>=0;baos.write(buffer,0,c));
			}catch(java.io.IOException iox){
				throw SQLState.SQLException(iox.toString(),393216);
			}
			setParameter(parameterIndex,baos.toByteArray());
		}
    }

    /**
     * Clears only the currently selected row, so rows already added to a batch keep their values;
     * does nothing when the statement has no parameters.
     */
    @Override
    public void clearParameters() throws SQLException{
		if(paramValues!=null){
			for(int i=0;i<paramValues.length;i++){
				paramValues[i]=null;
				// clear the value-set flag
				if ((paramFlags[i] & 4)!=0) paramFlags[i]-=4;
			}
			// Marked dirty so the next execute rechecks the flags.
			dirty=true;
		}
    }

    /**
     * Scans only when dirty, so repeated executes of an unchanged row skip the loop; on success,
     * dirty is cleared.
     */
    private void checkParametersSet() throws SQLException{
		if(dirty){
			for(int i=0;i<paramValues.length;i++){
				// Reports the first unset parameter by its 1-based number; for example, array
				// index 1 is reported as parameter 2.
				if(paramFlags[i]==0) throw SQLState.SQLException("Please set value for parameter "+(i+1)+".",139299);
			}
			dirty=false;
		}
    }

    /**
     * Coerces x to the Java type stored for targetSqlType before storing it. A value already of
     * that type is kept as is, and null skips conversion. scale is used only for NUMERIC and
     * DECIMAL, and type codes not listed are stored unchanged.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException{
        if(x!=null){
			switch(targetSqlType){
			case Types.BIT:
				if(!(x instanceof Boolean)) x=SqlValueConverter.toBoolean(x);
				break;
			case Types.TINYINT:
				if(!(x instanceof Byte)) x=new Byte(SqlValueConverter.toByte(x,getEncoding()));
				break;
			// BIGINT, INTEGER, and JAVA_OBJECT with its grouped code always go through the
			// converter, even when x already has the matching type.
			case Types.BIGINT:
				x=SqlValueConverter.toLong(x,getEncoding());
				break;
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case 1113:
			case 1114:
			case 1117:
				if(!(x instanceof byte[])) x=SqlValueConverter.toBytes(x,getEncoding());
				break;
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				if(!(x instanceof String)) x=SqlValueConverter.toStringValue(x,getEncoding());
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				if(!(x instanceof BigDecimal)) x=SqlValueConverter.toScaledBigDecimal(x,scale,getEncoding());
				break;
			case Types.INTEGER:
				x=SqlValueConverter.toIntegerObject(x,getEncoding());
				break;
			case Types.SMALLINT:
			case 1116:
				if(!(x instanceof Short)) x=new Short(SqlValueConverter.toShort(x,getEncoding()));
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				if(!(x instanceof Double)) x=SqlValueConverter.toDoubleObject(x,getEncoding(),null);
				break;
			case Types.REAL:
				if(!(x instanceof Float)) x=SqlValueConverter.toFloat(x,getEncoding());
				break;
			case Types.DATE:
				if(!(x instanceof Date)) x=SqlValueConverter.toDate(x,getEncoding(),null);
				break;
			case Types.TIME:
				if(!(x instanceof Time)) x=SqlValueConverter.toTime(x,getEncoding(),null);
				break;
			case Types.TIMESTAMP:
				if(!(x instanceof Timestamp)) x=SqlValueConverter.toTimestamp(x,getEncoding(),null);
				break;
			case 1115:
				if(!(x instanceof Character)) x=SqlValueConverter.toCharacterObject(x);
				break;
			case 1118:
			case Types.JAVA_OBJECT:
				x=SqlValueConverter.deserialize(x);
				break;
			case Types.BLOB:
				// BLOB accepts either raw bytes or a Blob; CLOB likewise accepts a char array or a
				// Clob.
				if(!(x instanceof byte[]) && !(x instanceof Blob)) x=SqlValueConverter.toBlob(x,getEncoding());
				break;
			case Types.CLOB:
				if(!(x instanceof char[]) && !(x instanceof Clob)) x=SqlValueConverter.toClob(x,getEncoding());
				break;
			default:
				break;
			}
        }
        setParameter(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException{
        setObject(parameterIndex, x, targetSqlType, 0);
    }

    /**
     * Stores x with no type conversion at all.
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException{
        setParameter(parameterIndex, x);
    }

    @Override
    public boolean execute() throws SQLException {
		ensureOpen();
		checkParametersSet();
		// True only when the command produced a ResultSet; counts and null both give false.
		return executeCommand(-80298029, statement, null, context) instanceof ResultSet;
    }
 
    @Override
    public void close() throws SQLException {
        // The base close runs first; then the cached statement is handed back with the poolable
        // flag and the parameter arrays are dropped, so a second close finds statement null and
        // does nothing more.
        super.close();
        if (statement!=null) {
            connection.finishQuery(statement,isPoolable());
            statement=null;
            paramFlags=null;
            paramValues=null;
        }
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        ensureOpen();

        // Describes request 0. Only a QueryPlan source yields metadata, built from its
        // descriptor's column values and leaf flag; any other source returns null.
        ResultSource source = statement.describe(0, this);

        if (source instanceof QueryPlan) {
            Object[] cols=((QueryDescriptor)source.descriptor).columnValues;
            return new com.valsalia.sql.common.ResultSetMeta(((QueryPlan)source).isLeaf,ResultColumn.fromObjects(cols,this.getEncoding()));
        } else {
            return null;
        }
    }

    /**
     * Sets the designated parameter to the given <code>java.sql.Timestamp</code>
     * object, using the given <code>Calendar</code> object.
     */
    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException{
        // SqlValueConverter adjusts the value using cal before storing it; setTime and setDate
        // below follow the same path.
        setParameter(parameterIndex, SqlValueConverter.toTimestamp(x, cal, null, null,false));
    }

    /**
     * Sets the designated parameter to the given <code>java.sql.Time</code>
     * value, using the given <code>Calendar</code> object.
     */
    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException{
        setParameter(parameterIndex, SqlValueConverter.toTime(x, cal, null, null,false));
    }

    /**
     * Sets the designated parameter to the given <code>java.sql.Date</code>
     * value using the given <code>Calendar</code> object.
     */
    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException{
        setParameter(parameterIndex, SqlValueConverter.toDate(x, cal, null, null,false));
    }

    @Override
    public void setArray(int i, Array x) throws SQLException {
        setParameter(i, x);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        if (x==null) {
            setParameter(parameterIndex, null);
        } else {

            // Copies the whole Clob into a String; JDBC positions start at 1, and the length is
            // narrowed to int.
            setParameter(parameterIndex, x.getSubString(1,(int)x.length()));
        }
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        if (x==null) {
            setParameter(parameterIndex, null);
        } else {
            // Copies the whole Blob into a byte array in the same way.
            setParameter(parameterIndex, x.getBytes(1,(int)x.length()));
        }
    }

    @Override
    public void setRef(int i, Ref x) throws SQLException {
        setParameter(i, x);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        setParameter(parameterIndex, null);
    }

    /**
     * Unlike setBinaryStream, a reader that ends early yields a trimmed array. Example: length 10
     * with a reader holding 6 characters gives a 6-char array. A negative length reads to end of
     * stream.
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
        if(x==null){
			setParameter(parameterIndex,null);
		}else{
			char[] chars=null;
			try{
				if(length>=0){
					chars=new char[length];
					int offset=0;
					while(offset<length){
						int read=x.read(chars,offset,length-offset);
						if(read<0) break;
						offset+=read;
					}
					if(offset<length){
						char[] trimmed=ArrayUtil.copyChars(chars,0,offset);
						chars=trimmed;
					}
				}else{ // huge reader
					char[] buffer=new char[1024];
					CharArrayWriter buffy=new CharArrayWriter(1024);
					for(int c;(c=x.read(buffer))!=-1;) buffy.write(buffer,0,c);
					chars=buffy.toCharArray();
				}
			}catch(java.io.IOException iox){
				throw SQLState.SQLException(iox.toString(),393216);
			}
			setParameter(parameterIndex,chars);
		}
    }

    @Override
    public void clearBatch() throws SQLException {
        // Resets the shared row counter and reselects row 0, which also marks it dirty.
        super.clearBatch();
        statement.statementInfo.batchCount =0;
        selectBatchRow(0);
    }

    /**
     * Checks the current row, then records it in batchList. Consecutive rows share one int[]
     * {first,last} range, and only a non-range entry such as a SQL string makes the next call
     * start a new one. Example: three calls in a row leave the single range {0,2}, with row 3
     * selected for filling.
     */
    @Override
    public void addBatch() throws SQLException {
          checkParametersSet();

          int[] range=null;
          if (batchList.size() > 0) {
            Object last = batchList.get(batchList.size() - 1);
            if (last instanceof int[]) {
              range = (int[]) (int[])last;
              // extend the range
              range[1] = statement.statementInfo.batchCount;
            }
          }
          if (range == null) {
            range = new int[]{ statement.statementInfo.batchCount,  statement.statementInfo.batchCount};
            batchList.add(range);
          }

          statement.statementInfo.batchCount++;
          // The next row must exist before it is selected; selecting marks it dirty so unfilled
          // rows are caught.
          ensureBatchCapacity(statement.statementInfo.batchCount);
          selectBatchRow(statement.statementInfo.batchCount);
    }

    /**
     * Runs each batchList entry in order. Ranges go through command 76 with data2 = {range, null},
     * and the command leaves an int[] of counts in data2[1]; SQL strings run through executeOne.
     * Counts are concatenated in entry order. The finally block always calls clearBatch, so the
     * batch is emptied on success and failure alike.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        ensureOpen();

        Object[] data2 = null;
        int[] result;
        // Marks where this batch's results begin in the shared results list.
        int startSize=results.size();

        try {
			statement.statementInfo.batchCount =0;
			// A single entry skips the IntList and uses its counts directly.
			if (batchList.size()==1) {
			    // one single item in batchList
				Object singleItem=batchList.get(0);
				if (singleItem instanceof int[]) {
					int[] range=(int[])(int[])singleItem;
					data2 = new Object[] { range, null};
					executeCommand(76, statement, data2, context);
					result=(int[])(int[])data2[1];
					// data2 is reset after each range so the catch block can tell whether a range
					// command was in progress.
					data2 = null;
				} else {
					int updateCount=executeOne((String)singleItem, context);
					result=new int[]{updateCount};
				}
			} else {
				IntList resultList=new IntList();
				for(int i=0;i<batchList.size();i++){
					Object param=batchList.get(i);
					if (param instanceof int[]) {
						int[] range=(int[])(int[])param;
						data2 = new Object[] { range, null};
						executeCommand(76, statement, data2, context);
						int[] datum2=(int[])(int[])data2[1];
						resultList.addAll(datum2);
						data2 = null;
					} else {
						int updateCount=executeOne((String)param, context);
						resultList.add(updateCount);
					}
				}
				result=resultList.toArray();
			}
			statement.statementInfo.batchCount =0;
			// Row 0 is reselected so the statement is ready for new parameters.
			selectBatchRow(0);
        } catch (SQLException e) {
			// No range command in progress, so partial counts come from the results gathered
			// since startSize. Entries that are not numbers stay 0.
			if(data2==null){
				result = new int[results.size()-startSize];
				for(int i=0;i<result.length;i++){
					Object o=results.get(i);
					if(o instanceof Number)	result[i] = ((Number)o).intValue();
				}
			}else{
				// A failing range command reports whatever counts it left in data2[1].
				result=(int[])(int[])data2[1];
			}
			BatchUpdateException bue=new BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(), result);
			bue.setNextException(e);
			throw bue;
        } finally {
			clearBatch();
        }
        return result;
    }

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		setParameter(parameterIndex, x);
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
        // Every request is described first, which fills paramColumns before the metadata is built
        // from them and paramCount.
        for (int i=0; i<statement.requests.length; i++) {
                statement.describe(i, this);
        }
        return new HxttParameterMetaData(statement.paramColumns, paramCount);
	}

	@Override
	public void setRowId(int arg0, RowId arg1)throws SQLException{
		// Always fails; RowId parameters are not accepted.
		throw SQLState.SQLException("PreparedStatement.setRowId(int parameterIndex, RowId x) isn't supported now.",40960);
	}

    @Override
    public void setNString(int arg0, String arg1) throws SQLException{
        // The N variants store the same value as their plain forms.
        setString(arg0,arg1);
    }
    @Override
    public void setNCharacterStream(int parameterIndex, Reader x, long length)throws SQLException{
		if(x==null){
			setParameter(parameterIndex,null);
		}else{
			char[] chars=null;
			try{
				if(length>=0){
					// Same as setCharacterStream, but the long length is narrowed to int for the
					// array size and each read.
					chars=new char[(int)length];
					int offset=0;
					while(offset<length){
						int read=x.read(chars,offset,(int)(length-offset));
						if(read<0) break;
						offset+=read;
					}
					if(offset<length){
						char[] trimmed=ArrayUtil.copyChars(chars,0,offset);
						chars=trimmed;
					}
				}else{ // huge reader
					char[] buffer=new char[1024];
					CharArrayWriter buffy=new CharArrayWriter(1024);
					for(int c;(c=x.read(buffer))!=-1;) buffy.write(buffer,0,c);
					chars=buffy.toCharArray();
				}
			}catch(java.io.IOException iox){
				throw SQLState.SQLException(iox.toString(),393216);
			}
			setParameter(parameterIndex,chars);
		}
    }

    @Override
    public void setNClob(int arg0, NClob arg1)throws SQLException{
        if(arg1==null){
			setParameter(arg0,null);
		}else{
			// The NClob's own length bounds the read.
			setNCharacterStream(arg0,arg1.getCharacterStream(),arg1.length());
		}
	}
    /**
     * Long lengths here and in the overloads below are narrowed to int before delegating.
     */
    @Override
    public void setClob(int arg0, Reader arg1,long arg2) throws SQLException{
        setCharacterStream(arg0,arg1,arg2);
    }
    @Override
    public void setBlob(int arg0, InputStream arg1,long arg2)throws SQLException{
        setBinaryStream(arg0,arg1,arg2);
    }
    @Override
    public void setNClob(int arg0, Reader arg1,long arg2)throws SQLException{
        setNCharacterStream(arg0,arg1,arg2);
    }
    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject)throws SQLException{
		if(xmlObject==null){
			setParameter(parameterIndex,null);
		}else{
			// No length is known, so the reader is drained to its end.
			setCharacterStream(parameterIndex,xmlObject.getCharacterStream());
		}
    }
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x,long length) throws SQLException{
        if(x==null){
			setParameter(parameterIndex,null);
		}else{
			setBinaryStream(parameterIndex,x,length);
		}
    }
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x,long length) throws SQLException{
        setBinaryStream(parameterIndex,x,(int)length);
    }
    @Override
    public void setCharacterStream(int parameterIndex, Reader reader,long length) throws SQLException{
        setCharacterStream(parameterIndex,reader,(int)length);
    }
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException{
        if(x==null){
			setParameter(parameterIndex,null);
		}else{
			setBinaryStream(parameterIndex,x);
		}
    }
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException{
        // -1 selects the read-to-end path.
        setBinaryStream(parameterIndex,x,-1);
    }
    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException{
        setCharacterStream(parameterIndex,reader,-1);
    }
    @Override
    public void setNCharacterStream(int parameterIndex, Reader value)throws SQLException{
        setNCharacterStream(parameterIndex,value,-1L);
    }
    @Override
    public void setClob(int parameterIndex, Reader reader)throws SQLException{
        setCharacterStream(parameterIndex,reader);
    }
    @Override
    public void setBlob(int parameterIndex, InputStream inputStream)throws SQLException{
        setBinaryStream(parameterIndex,inputStream);
    }
    @Override
    public void setNClob(int parameterIndex, Reader reader)throws SQLException{
        setNCharacterStream(parameterIndex,reader);
    }

}
