package com.valsalia.sql;

import com.valsalia.parser.ParseValue;
import com.valsalia.parser.ParserHandle;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectStack;
import com.valsalia.global.SQLState;

import java.io.StringReader;
import java.sql.SQLException;

/**
 * SelectParser.java 语法解析器,解析器Parser 的实现类, 用以从SQL 生成语法树,即Yacc 解析器, 内部使用简单的二维数组来保存解析表
 */
public class SelectParser extends ParserHandle {

	protected static final short[][] actionTable = ByteUtil.decodeShortArrays("");
	protected static final short[][] gotoTable = ByteUtil.decodeShortArrays("");
	protected static final short[][] reduceTable = ByteUtil.decodeShortArrays("");

	@Override
	public short[][] getActionTable() {
		return actionTable;
	}

	@Override
	public short[][] getGotoTable() {
		return gotoTable;
	}

	@Override
	public short[][] getReduceTable() {
		return reduceTable;
	}
	
	@Override
	public int getStartState() {
		return 0;
	}

	@Override
	public int getStartProduction() {
		return 0;
	}

	@Override
	public int getEofSymbol() {
		return 0;
	}
	
	@Override
	public int getErrorSymbol() {
		return 1;
	}
	
	@Override
	protected void initActions() {
		engine = new ParseActionHandler();
	}

	protected ParseActionHandler engine;

	@Override
	public ParseValue doAction(int reduceType, ParserHandle parser, ObjectStack stack, final int nth) throws Exception {
		return engine.reduce(reduceType, parser, stack, nth);
	}

	protected FileOptions context;
	private int sourceId;
	private String sourceName=null;

	protected SelectParser (FileOptions context) {
		this.context = context;
	}

	private SelectParser (int sourceId, String sourceName) {
		this.sourceId = sourceId;
		this.sourceName = sourceName;
	}

	protected int getSourceId() {
		return context == null ? sourceId : context.blockCount;
	}

	protected String getSourceName() {
		return context == null ? sourceName : context.encoding;
	}

	String sql;
	SqlLexer lexer = new SqlLexer();

	public void parseSql(String sql) {
		this.sql = sql;
		lexer.setInput(new StringReader(this.sql));
	}

	private int nextIndex;

	int statementCount;

	@Override
	public void initParse() throws Exception {
		engine.parseContext = this;
		nextIndex = 0;
		statementCount = lexer.getStatementCount();
		cursor = 0;
		stateStack.clear();
		valueStack.clear();
	}

	@Override
	public ParseValue scan() throws Exception {
		return lexer.getToken(nextIndex ++);
	}

	int cursor;
	ObjectArrayList stateStack = new ObjectArrayList(5);
	ObjectArrayList valueStack = new ObjectArrayList(5);

	public static final Object parseExpression(int columnIndex, String whereClause, int fileId, String fileName) throws SQLException {
		try {
			SelectParser parser = new SelectParser(fileId, fileName);
			// 解析 "SELECT " + 表达式, 取第一个Column 的第一个表达式
			parser.lexer.columnIndex = columnIndex;
			parser.parseSql("SELECT " + whereClause);
			return (((SelectColumn)((SelectStatement)parser.parse().value).columns.get(0))).expressions.get(0);
		} catch (Exception ex) {
			SQLException sqlException;
			if (ex instanceof SQLException) {
				sqlException = SQLState.SQLException("Can't parse " + whereClause + "", 270336);
				sqlException.setNextException((SQLException)ex);
			} else {
				sqlException = SQLState.SQLException("Can't parse " + whereClause + "" + ex.getMessage(), 270336);
			}
			throw sqlException;
		}
	}
}
