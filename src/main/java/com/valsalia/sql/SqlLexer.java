/*
 * Turns SQL text into the token list the parser reads, in two passes. readToken scans characters
 * into raw tokens: words, quoted names and strings, numbers, #date# literals, operators and
 * parameter markers. Then endStatement, once per statement, rewrites raw words into keyword tokens
 * and merges multi-word forms such as GROUP BY, IS NOT, LEFT OUTER JOIN and ON DELETE CASCADE into
 * one token. Both passes share the text, the scan position, the parameter counter and the growing
 * token list, all reset by setInput, which must run before getToken. Some forms are rewritten into
 * brace escapes: DATE '2020-01-02' becomes { d '2020-01-02' }, and a CALL statement is wrapped in
 * braces.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.IndexedRef;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.parser.ParseValue;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.HashMap;

/**
 * Splits SQL text into the tokens of the grammar src/main/cup/sql.cup. The whole input is read by
 * setInput; the parser then takes the tokens by index. Every statement ends with a SEMICOLON
 * token, one is added after a last statement that has none.
 * <p>
 * The terminal ids below are those of the grammar (ParserTablesTest checks them).
 */
class SqlLexer {

    /**
     * Each value must stay equal to the grammar's id for the same terminal, since the parser
     * matches tokens by these numbers alone.
     */
    static final int EOF = 0;
    static final int error = 1;
    static final int SEMICOLON = 2;
    static final int COMMA = 3;
    static final int LPAREN = 4;
    static final int RPAREN = 5;
    static final int LCURLY = 6;
    static final int RCURLY = 7;
    static final int NAME = 8;
    static final int STRING = 9;
    static final int INTEGER = 10;
    static final int FLOAT = 11;
    static final int CONSTANT = 12;
    static final int PARAMETER = 13;
    static final int NULL = 14;
    static final int CASE = 15;
    static final int WHEN = 16;
    static final int THEN = 17;
    static final int ELSE = 18;
    static final int END = 19;
    static final int ASTERISK = 20;
    static final int PERIOD = 21;
    static final int PLUS = 22;
    static final int MINUS = 23;
    static final int DIVIDE = 24;
    static final int MOD = 25;
    static final int CONCAT = 26;
    static final int DOLLAR = 27;
    /**
     * EQUAL through EXACT_EQUAL double as operator codes: a COMPARISON_OPERATOR token carries one
     * of them, or SHIFT_LEFT, SHIFT_RIGHT, AMPERSAND, BAR or CARET, as its kind.
     */
    static final int EQUAL = 30;
    static final int COMPARISON_OPERATOR = 31;
    static final int GREATER_THAN = 32;
    static final int LESS_THAN = 33;
    static final int GREATER_THAN_OR_EQUAL = 34;
    static final int LESS_THAN_OR_EQUAL = 35;
    static final int NOT_EQUAL = 36;
    static final int EXACT_EQUAL = 37;
    static final int LIKE = 38;
    static final int ILIKE = 39;
    static final int IN = 40;
    static final int BETWEEN = 41;
    static final int IS = 42;
    static final int EXISTS = 43;
    static final int IF_EXISTS = 44;
    static final int IF_NOT_EXISTS = 45;
    static final int JOIN_TYPE = 46;
    static final int INNER = 48;
    static final int FULL = 49;
    static final int CROSS = 51;
    static final int LEFT = 53;
    static final int RIGHT = 54;
    static final int USING = 55;
    /**
     * A UNION_TYPE token carries its set operation in kind, from UNION to UNION_ALL and the two
     * ids after it.
     */
    static final int UNION_TYPE = 56;
    static final int UNION = 57;
    static final int INTERSECT = 58;
    static final int EXCEPT = 59;
    static final int UNION_ALL = 60;
    static final int AND = 63;
    static final int OR = 64;
    static final int NOT = 65;
    static final int IGNORE = 66;
    static final int AMPERSAND = 67;
    static final int BAR = 68;
    static final int CARET = 69;
    static final int SHIFT_LEFT = 70;
    static final int SHIFT_RIGHT = 71;
    static final int TILDE = 72;
    static final int INSERT = 73;
    static final int SELECT = 74;
    static final int UPDATE = 75;
    static final int DELETE = 76;
    static final int CREATE = 77;
    static final int DROP = 78;
    static final int TRUNCATE = 79;
    static final int REPLACE = 80;
    static final int PACK = 81;
    static final int VALUES = 82;
    static final int TABLE = 83;
    static final int INTO = 84;
    static final int FROM = 85;
    static final int WHERE = 86;
    static final int SET = 87;
    static final int HAVING = 90;
    static final int AS = 91;
    static final int ASC = 93;
    static final int DESC = 94;
    static final int DISTINCT = 95;
    static final int DISTINCTROW = 96;
    static final int GROUP_BY = 97;
    static final int ORDER_BY = 98;
    static final int TOP = 99;
    static final int PERCENT = 100;
    static final int SQL_TYPE_1 = 101;
    static final int SQL_TYPE_2 = 102;
    static final int SQL_TYPE_3 = 103;
    /**
     * Emitted instead of AND when the AND closes a pending BETWEEN at the same parenthesis depth,
     * so BETWEEN's AND is told apart from the logical one.
     */
    static final int AND_4_BETWEEN = 105;
    static final int CHAR = 106;
    static final int CHARACTER = 107;
    static final int COUNTER = 108;
    static final int DATE = 109;
    static final int TIME = 110;
    static final int TIMESTAMP = 111;
    static final int NO = 113;
    static final int UNIQUE = 114;
    static final int CATALOG = 115;
    static final int DATABASE = 116;
    static final int TRIM = 117;
    static final int CAST = 118;
    static final int ALTER = 119;
    static final int ADD = 120;
    static final int RENAME = 122;
    static final int TO = 123;
    static final int MODIFY = 124;
    static final int IF = 125;
    static final int DEFAULT = 127;
    static final int REFERENCES = 130;
    static final int VIEW = 131;
    static final int TRIGGER = 132;
    static final int FUNCTION = 133;
    static final int SCHEMA = 134;
    static final int GROUP_CONCAT = 135;
    static final int CHECK = 136;
    static final int ALL = 137;
    static final int ANY = 138;
    static final int PRIMARY_KEY = 139;
    static final int INDEX = 140;
    static final int ON = 142;
    static final int FOR = 143;
    static final int REINDEX = 144;
    static final int PRIOR = 146;
    static final int ROLLUP = 147;
    /**
     * A comma directly followed by the word INTERVAL, merged into one token by endStatement.
     */
    static final int COMMA_INTERVAL = 154;
    static final int SEQUENCE = 155;
    static final int INCREMENT = 156;
    static final int MINVALUE = 157;
    static final int MAXVALUE = 158;
    static final int START = 159;
    static final int CACHE = 160;
    static final int RESTART = 161;
    static final int CYCLE = 162;
    static final int CONNECT = 163;
    static final int WITH = 164;
    static final int TRANSACTION = 168;
    static final int ISOLATION = 169;
    static final int LEVEL = 170;
    static final int READ = 171;
    static final int UNCOMMITTED = 172;
    static final int COMMITTED = 173;
    static final int REPEATABLE = 174;
    static final int SERIALIZABLE = 175;
    static final int WRITE = 176;
    static final int LOCAL = 177;
    static final int ONLY = 178;
    static final int COMMIT = 179;
    static final int ROLLBACK = 180;
    static final int SAVEPOINT = 182;
    static final int RELEASE = 183;
    static final int LOCK = 184;
    static final int CALL = 186;
    static final int PIVOT = 187;
    static final int UNPIVOT = 188;
    static final int AUTO_INCREMENT = 189;
    static final int DECLARE = 190;
    static final int IMPORT = 191;
    static final int COMMENT = 193;
    static final int CONSTRAINT = 194;
    static final int FOREIGN_KEY = 195;
    /**
     * An ON DELETE or ON UPDATE clause with its action; readReferenceAction sets its kind.
     */
    static final int REFERENCE_ACTION = 196;
    static final int LOW_PRIORITY = 197;
    static final int DELAYED = 198;
    static final int HIGH_PRIORITY = 199;

    /**
     * words read as keywords: {terminal id, kind}
     */
    private static final HashMap keywords = new HashMap();

    /**
     * A later call for the same word replaces the earlier entry; lookups use the upper-cased word,
     * so each key here must be upper case.
     */
    private static void keyword(String word, int key, int kind) {
        keywords.put(word, new int[]{key, kind});
    }

    static {
        // plain and ids are parallel arrays: the word at each index gets the id at the same index,
        // so an entry added to one must go at the same place in the other.
        String[] plain = {"NULL", "CASE", "WHEN", "THEN", "ELSE", "END", "MOD", "LIKE", "ILIKE", "IN", "BETWEEN",
                "IS", "EXISTS", "USING", "AND", "OR", "NOT", "IGNORE", "INSERT", "SELECT", "UPDATE", "DELETE", "CREATE",
                "DROP", "TRUNCATE", "REPLACE", "PACK", "VALUES", "TABLE", "INTO", "FROM", "WHERE", "SET", "HAVING", "AS",
                "ASC", "DESC", "DISTINCT", "DISTINCTROW", "TOP", "PERCENT", "CHAR", "CHARACTER", "COUNTER", "DATE",
                "TIME", "TIMESTAMP", "NO", "UNIQUE", "CATALOG", "DATABASE", "TRIM", "CAST", "ALTER", "ADD", "RENAME",
                "TO", "MODIFY", "IF", "DEFAULT", "REFERENCES", "VIEW", "TRIGGER", "FUNCTION", "SCHEMA",
                "GROUP_CONCAT", "CHECK", "ALL", "ANY", "INDEX", "ON", "FOR", "REINDEX", "PRIOR", "ROLLUP",
                "SEQUENCE", "INCREMENT", "MINVALUE", "MAXVALUE", "START", "CACHE", "RESTART", "CYCLE", "CONNECT",
                "WITH", "TRANSACTION", "ISOLATION", "LEVEL", "READ", "UNCOMMITTED", "COMMITTED", "REPEATABLE",
                "SERIALIZABLE", "WRITE", "LOCAL", "ONLY", "COMMIT", "ROLLBACK", "SAVEPOINT", "RELEASE", "LOCK", "CALL",
                "PIVOT", "UNPIVOT", "AUTO_INCREMENT", "DECLARE", "IMPORT", "COMMENT", "CONSTRAINT", "LOW_PRIORITY",
                "DELAYED", "HIGH_PRIORITY"};
        int[] ids = {NULL, CASE, WHEN, THEN, ELSE, END, MOD, LIKE, ILIKE, IN, BETWEEN,
                IS, EXISTS, USING, AND, OR, NOT, IGNORE, INSERT, SELECT, UPDATE, DELETE, CREATE,
                DROP, TRUNCATE, REPLACE, PACK, VALUES, TABLE, INTO, FROM, WHERE, SET, HAVING, AS,
                ASC, DESC, DISTINCT, DISTINCTROW, TOP, PERCENT, CHAR, CHARACTER, COUNTER, DATE,
                TIME, TIMESTAMP, NO, UNIQUE, CATALOG, DATABASE, TRIM, CAST, ALTER, ADD, RENAME,
                TO, MODIFY, IF, DEFAULT, REFERENCES, VIEW, TRIGGER, FUNCTION, SCHEMA,
                GROUP_CONCAT, CHECK, ALL, ANY, INDEX, ON, FOR, REINDEX, PRIOR, ROLLUP,
                SEQUENCE, INCREMENT, MINVALUE, MAXVALUE, START, CACHE, RESTART, CYCLE, CONNECT,
                WITH, TRANSACTION, ISOLATION, LEVEL, READ, UNCOMMITTED, COMMITTED, REPEATABLE,
                SERIALIZABLE, WRITE, LOCAL, ONLY, COMMIT, ROLLBACK, SAVEPOINT, RELEASE, LOCK, CALL,
                PIVOT, UNPIVOT, AUTO_INCREMENT, DECLARE, IMPORT, COMMENT, CONSTRAINT, LOW_PRIORITY,
                DELAYED, HIGH_PRIORITY};
        // Every plain keyword has kind 0, the same kind a raw unquoted word carries.
        for (int i = 0; i < plain.length; i++) {
            keyword(plain[i], ids[i], 0);
        }
        // Aliases produce another keyword's token: TABLES reads as TABLE, SOME as ANY and
        // AUTOINCREMENT as COUNTER.
        keyword("TABLES", TABLE, 0);
        keyword("SOME", ANY, 0);
        keyword("AUTOINCREMENT", COUNTER, 0);
        // the words of the data types: SQL_TYPE_1 takes an optional size, SQL_TYPE_2 an optional
        // length and SQL_TYPE_3 an optional precision and scale; kind is the java.sql.Types code
        keyword("BIT", SQL_TYPE_1, Types.BIT);
        keyword("BOOLEAN", SQL_TYPE_1, Types.BIT);
        keyword("YESNO", SQL_TYPE_1, Types.BIT);
        keyword("LOGICAL", SQL_TYPE_1, Types.BIT);
        keyword("TINYINT", SQL_TYPE_1, Types.TINYINT);
        keyword("BYTE", SQL_TYPE_1, Types.TINYINT);
        keyword("SMALLINT", SQL_TYPE_1, Types.SMALLINT);
        keyword("SHORT", SQL_TYPE_1, Types.SMALLINT);
        keyword("INT", SQL_TYPE_1, Types.INTEGER);
        keyword("INTEGER", SQL_TYPE_1, Types.INTEGER);
        // LONG maps to INTEGER, not BIGINT; only BIGINT gives Types.BIGINT.
        keyword("LONG", SQL_TYPE_1, Types.INTEGER);
        keyword("BIGINT", SQL_TYPE_1, Types.BIGINT);
        keyword("REAL", SQL_TYPE_1, Types.REAL);
        keyword("SINGLE", SQL_TYPE_1, Types.REAL);
        keyword("FLOAT", SQL_TYPE_1, Types.FLOAT);
        keyword("DOUBLE", SQL_TYPE_1, Types.DOUBLE);
        keyword("DATETIME", SQL_TYPE_1, Types.TIMESTAMP);
        // CURRENCY and MONEY carry the code 1112 as kind rather than a named java.sql.Types
        // constant.
        keyword("CURRENCY", SQL_TYPE_1, 1112);
        keyword("MONEY", SQL_TYPE_1, 1112);
        // TEXT is read as VARCHAR and MEMO as LONGVARCHAR.
        keyword("VARCHAR", SQL_TYPE_2, Types.VARCHAR);
        keyword("TEXT", SQL_TYPE_2, Types.VARCHAR);
        keyword("LONGVARCHAR", SQL_TYPE_2, Types.LONGVARCHAR);
        keyword("MEMO", SQL_TYPE_2, Types.LONGVARCHAR);
        keyword("BINARY", SQL_TYPE_2, Types.BINARY);
        keyword("VARBINARY", SQL_TYPE_2, Types.VARBINARY);
        keyword("LONGVARBINARY", SQL_TYPE_2, Types.LONGVARBINARY);
        keyword("OLEOBJECT", SQL_TYPE_2, Types.LONGVARBINARY);
        keyword("CLOB", SQL_TYPE_2, Types.CLOB);
        keyword("BLOB", SQL_TYPE_2, Types.BLOB);
        // NUMERIC and DECIMAL are the only SQL_TYPE_3 words.
        keyword("NUMERIC", SQL_TYPE_3, Types.NUMERIC);
        keyword("DECIMAL", SQL_TYPE_3, Types.DECIMAL);
    }

    /**
     * set by SelectParser.parseExpression to its first argument
     */
    public int columnIndex;
    /**
     * set by the connection to 5 for driver 10
     */
    public int dialect;

    /**
     * The whole input; the left and right of every token are character offsets into it, right
     * exclusive.
     */
    private String text;
    /**
     * Scan offset of readToken, always at the first character not yet consumed.
     */
    private int position;
    /**
     * Finished tokens of all statements in order, each statement ending with its SEMICOLON;
     * getToken indexes this list.
     */
    private final ObjectArrayList tokens = new ObjectArrayList(64);
    /**
     * Statements appended so far; endStatement treats 0 as the first statement of the input.
     */
    private int statementCount;

    /**
     * Reads the whole input and splits it into tokens and statements.
     */
    public void setInput(Reader reader) {
        // Reads in 1024-character chunks until read returns no more characters.
        StringBuffer buffer = new StringBuffer();
        char[] chunk = new char[1024];
        try {
            for (int n; (n = reader.read(chunk)) > 0; ) {
                buffer.append(chunk, 0, n);
            }
        } catch (IOException e) {
            // a StringReader does not fail; a Reader that does ends the text where it failed
        }
        text = buffer.toString();
        // Resetting all scan state lets one lexer take another input; parameter numbering restarts
        // at 0.
        position = 0;
        parameterCount = 0;
        tokens.clear();
        statementCount = 0;
        // Raw tokens of the current statement; endStatement appends the same token objects, so
        // clearing the list afterwards does not touch the tokens already emitted.
        ObjectArrayList statement = new ObjectArrayList(32);
        // readToken drops whitespace and comments, so statement holds only real tokens.
        for (ParseValue token; (token = readToken()) != null; ) {
            if (token.key == SEMICOLON) {
                endStatement(statement, token);
                statement.clear();
            } else {
                statement.add(token);
            }
        }
        // A last statement without a semicolon, or an input with no tokens at all, still gets a
        // SEMICOLON with a null value: an empty input yields one statement holding only SEMICOLON,
        // while ';' alone yields one statement from the real semicolon and nothing more.
        if (statement.size() > 0 || statementCount == 0) {
            ParseValue end = token(SEMICOLON, text.length(), text.length(), null);
            endStatement(statement, end);
        }
    }

    /**
     * Returns the token at an index; past the last one a new end token.
     */
    public ParseValue getToken(int index) {
        // Reading past the end is allowed: each call makes a fresh EOF token at the text end, so
        // the parser can look ahead beyond the last SEMICOLON.
        if (index < tokens.size()) {
            return (ParseValue) tokens.get(index);
        }
        return token(EOF, text.length(), text.length(), null);
    }

    /**
     * Returns the number of parameter markers in the input: the parse tree's root records it, and
     * named parameters are numbered after it.
     */
    public int getStatementCount() {
        return parameterCount;
    }

    /**
     * Reads the multi-word forms of a statement's tokens and appends them with the statement's
     * SEMICOLON. The SEMICOLON spans the statement's text with its delimiter; an added one spans
     * the statement, or nothing (right 0) when the statement is the whole input.
     */
    private void endStatement(ObjectArrayList raw, ParseValue terminator) {
        // The statement starts at its first raw token or, for an empty statement such as the
        // second one of ';;', at the semicolon itself.
        int start = raw.size() > 0 ? ((ParseValue) raw.get(0)).left : terminator.left;
        // Only a real ';' has a value; it keeps its own right end, so its span runs from the
        // statement start through the ';'. In 'SELECT 1; SELECT 2;' the second SEMICOLON gets left
        // 10 and right 19.
        if (terminator.value != null) {
            terminator.left = start;
        } else if (statementCount == 0) {
            // An added SEMICOLON for the only statement of the input gets the empty span 0..0.
            terminator.left = 0;
            terminator.right = 0;
        } else {
            // An added SEMICOLON after earlier statements spans from the first to the last token
            // of the trailing statement.
            terminator.left = start;
            terminator.right = ((ParseValue) raw.get(raw.size() - 1)).right;
        }
        // A CALL statement is wrapped in LCURLY and RCURLY, so 'CALL p(1)' reaches the parser as
        // '{ CALL p(1) }'.
        boolean call = raw.size() > 0 && isWord(raw, 0, "CALL");
        if (call) {
            tokens.add(token(LCURLY, start, start, "{"));
        }
        // VALUES can turn into SELECT only in INSERT and REPLACE statements; into becomes true
        // once readWord emits the INTO keyword.
        boolean insert = raw.size() > 0 && (isWord(raw, 0, "INSERT") || isWord(raw, 0, "REPLACE"));
        boolean into = false;
        int depth = 0;
        // per parenthesis depth, the number of BETWEENs still waiting for their AND
        int[] between = new int[8];
        for (int i = 0; i < raw.size(); i++) {
            ParseValue token = (ParseValue) raw.get(i);
            if (token.key == LPAREN) {
                depth++;
                // Doubling when depth reaches the length keeps between[depth] in range: at depth 8
                // the array grows from 8 to 16 slots, copying the counts of depths 0 to 7.
                if (depth == between.length) {
                    int[] grown = new int[depth * 2];
                    System.arraycopy(between, 0, grown, 0, depth);
                    between = grown;
                }
                // A new level starts with no pending BETWEEN, so an AND inside parentheses never
                // closes a BETWEEN outside them; the slot may still hold a count from an earlier
                // group at the same depth.
                between[depth] = 0;
            } else if (token.key == RPAREN && depth > 0) {
                // An unmatched ')' leaves depth at 0, so the index never goes negative. Outer
                // counts survive the group: in 'a BETWEEN f(1) AND 2' the AND still becomes
                // AND_4_BETWEEN.
                depth--;
            } else if (token.key == COMMA && isWord(raw, i + 1, "INTERVAL")) {
                // The INTERVAL word is consumed here, since i moves past it, and the COMMA token
                // is stretched to cover it.
                token.key = COMMA_INTERVAL;
                token.right = ((ParseValue) raw.get(++i)).right;
            } else if (token.key == MINUS && i > 0 && i + 1 < raw.size() && isSequenceValue(raw, i)) {
                // a negative sequence value: INCREMENT BY -1
                ParseValue number = (ParseValue) raw.get(++i);
                // The sign is folded into the number, whatever type readNumber gave it, and the
                // MINUS token is dropped; INCREMENT BY -1 yields an INTEGER -1 spanning '-1'.
                number.value = number.value instanceof BigDecimal ? ((BigDecimal) number.value).negate()
                        : number.value instanceof Long ? (Object) new Long(-((Long) number.value).longValue())
                        : number.value instanceof Double ? (Object) new Double(-((Double) number.value).doubleValue())
                        : (Object) new Integer(-((Integer) number.value).intValue());
                number.left = token.left;
                token = number;
            } else if (token.key == NAME && token.kind == 0) {
                // readWord appends its own token or tokens and returns the index of the last raw
                // token it used, so the add below is skipped; the last appended token is checked
                // for INTO to allow the VALUES rewrite.
                i = readWord(raw, i, depth, between, insert && into);
                token = (ParseValue) tokens.get(tokens.size() - 1);
                if (token.key == INTO) {
                    into = true;
                }
                continue;
            }
            // Everything else, including quoted names of kind 1, strings, numbers and operators,
            // passes through unchanged.
            tokens.add(token);
        }
        if (call) {
            // The closing brace takes the terminator's left offset as set at the top of this
            // method.
            tokens.add(token(RCURLY, terminator.left, terminator.left, "}"));
        }
        tokens.add(terminator);
        statementCount++;
    }

    /**
     * Reads the word at raw[i] with the words that belong to it and appends its token. Returns the
     * index of the last word read.
     */
    private int readWord(ObjectArrayList raw, int i, int depth, int[] between, boolean afterInto) {
        // raw[i] is an unquoted word in its original spelling; the table lookup uses the
        // upper-cased form, so keywords match in any case.
        ParseValue token = (ParseValue) raw.get(i);
        String word = ((String) token.value).toUpperCase();
        int[] keyword = (int[]) keywords.get(word);
        // Words that are not keywords: only the forms below are recognised, and any other word
        // stays a NAME.
        if (keyword == null) {
            if (word.equals("TRUE") || word.equals("FALSE")) {
                token.key = CONSTANT;
                token.value = Boolean.valueOf(word.equals("TRUE"));
            } else if (word.equals("GROUP") && isWord(raw, i + 1, "BY")) {
                // merge consumes raw[i+1]: GROUP BY becomes one GROUP_BY token whose value is both
                // words in the input's spelling and whose span covers both.
                token = merge(token, raw, ++i, GROUP_BY);
            } else if (word.equals("ORDER") && isWord(raw, i + 1, "BY")) {
                token = merge(token, raw, ++i, ORDER_BY);
            } else if (word.equals("PRIMARY") && isWord(raw, i + 1, "KEY")) {
                token = merge(token, raw, ++i, PRIMARY_KEY);
            } else if (word.equals("FOREIGN") && isWord(raw, i + 1, "KEY")) {
                token = merge(token, raw, ++i, FOREIGN_KEY);
            } else if (word.equals("UNION") || word.equals("INTERSECT") || word.equals("EXCEPT") || word.equals("MINUS")) {
                // the set operation is the kind: UNION, INTERSECT or EXCEPT, or with ALL
                // UNION_ALL, INTERSECT_ALL or EXCEPT_ALL
                int kind = word.equals("UNION") ? UNION : word.equals("INTERSECT") ? INTERSECT : EXCEPT;
                // MINUS here is the plain word, not the '-' operator, and it gives the EXCEPT
                // kind.
                if (isWord(raw, i + 1, "ALL")) {
                    token = merge(token, raw, ++i, UNION_TYPE);
                    // ALL moves the kind by UNION_ALL - UNION = 3: UNION ALL gives 60, INTERSECT
                    // ALL 61 and EXCEPT ALL 62.
                    kind += UNION_ALL - UNION;
                }
                // Set even without ALL, which turns the bare word into a UNION_TYPE token.
                token.key = UNION_TYPE;
                token.kind = kind;
            } else if (isJoin(raw, i)) {
                // [NATURAL] [INNER | CROSS | LEFT [OUTER] | RIGHT [OUTER] | FULL [OUTER]] JOIN: the
                // join type is the kind, and the value is set for a natural join
                token.key = JOIN_TYPE;
                // INNER is the default kind, used for a bare JOIN and for NATURAL JOIN as well as
                // INNER JOIN.
                token.kind = INNER;
                token.value = null;
                // After NATURAL the next word decides the type, so NATURAL LEFT JOIN gives kind
                // LEFT with value NATURAL.
                if (word.equals("NATURAL")) {
                    token.value = "NATURAL";
                    word = ((String) ((ParseValue) raw.get(++i)).value).toUpperCase();
                }
                // For a type word i moves to the following word and then past OUTER when present,
                // ending on JOIN; LEFT OUTER JOIN gives kind LEFT, and CROSS JOIN gives kind
                // CROSS.
                if (!word.equals("JOIN")) {
                    if (!word.equals("INNER")) {
                        token.kind = word.equals("LEFT") ? LEFT : word.equals("RIGHT") ? RIGHT : word.equals("FULL") ? FULL : CROSS;
                    }
                    if (isWord(raw, ++i, "OUTER")) {
                        i++;
                    }
                }
                // One JOIN_TYPE token spans from the first word through JOIN; the words in between
                // are not emitted.
                token.right = ((ParseValue) raw.get(i)).right;
            } else if (word.equals("ESCAPE") && isKey(raw, i + 1, STRING) && !isKey(raw, i - 1, LCURLY)) {
                // LIKE ... ESCAPE 'c' is read as LIKE ... {escape 'c'}
                tokens.add(token(LCURLY, token.left, token.left, "{"));
                tokens.add(token(NAME, token.left, token.right, "escape"));
                // An ESCAPE already preceded by '{' is left as a NAME. Here the string is
                // consumed, and the closing brace returned as token is appended by the common add
                // below.
                ParseValue escape = (ParseValue) raw.get(++i);
                tokens.add(escape);
                token = token(RCURLY, escape.right, escape.right, "}");
            } else {
                token.key = NAME;
            }
            tokens.add(token);
            return i;
        }
        // A keyword takes its terminal id and kind from the table: a java.sql.Types code for type
        // words, 0 for the others.
        token.key = keyword[0];
        token.kind = keyword[1];
        switch (token.key) {
            case NOT:
                // The following word is read recursively so it gets its own handling; a BETWEEN
                // still registers its pending AND, and the NOT token itself is dropped.
                if (isWord(raw, i + 1, "IN") || isWord(raw, i + 1, "LIKE") || isWord(raw, i + 1, "ILIKE")
                        || isWord(raw, i + 1, "BETWEEN") || isWord(raw, i + 1, "EXISTS")) {
                    // NOT IN, NOT LIKE, NOT ILIKE, NOT BETWEEN and NOT EXISTS: the operator's value
                    // is TRUE
                    i = readWord(raw, i + 1, depth, between, afterInto);
                    ParseValue operator = (ParseValue) tokens.get(tokens.size() - 1);
                    // The operator's span is widened to start at NOT and its value set to TRUE;
                    // the plain operators get a null value below, so null means plain and TRUE
                    // means negated.
                    operator.left = token.left;
                    operator.value = Boolean.TRUE;
                    return i;
                }
                break;
            case IS:
                // IS alone has value null; IS NOT becomes one IS token with value TRUE.
                token.value = null;
                if (isWord(raw, i + 1, "NOT")) {
                    token = merge(token, raw, ++i, IS);
                    token.value = Boolean.TRUE;
                }
                break;
            case IN:
            case LIKE:
            case ILIKE:
            case EXISTS:
                token.value = null;
                break;
            case BETWEEN:
                token.value = null;
                // A BETWEEN directly followed by '(' is not counted, so it never claims the next
                // AND at this depth.
                if (!isKey(raw, i + 1, LPAREN)) {
                    between[depth]++;
                }
                break;
            case AND:
                // In 'a BETWEEN 1 AND 2 AND b = 3' the first AND becomes AND_4_BETWEEN and brings
                // the count to 0; the second stays a plain AND.
                if (between[depth] > 0) {
                    between[depth]--;
                    token.key = AND_4_BETWEEN;
                }
                break;
            case IF:
                if (isWord(raw, i + 1, "EXISTS")) {
                    token = merge(token, raw, ++i, IF_EXISTS);
                } else if (isWord(raw, i + 1, "NOT") && isWord(raw, i + 2, "EXISTS")) {
                    // i is moved past NOT, so merge takes the EXISTS word and the span covers all
                    // three words.
                    i++;
                    token = merge(token, raw, ++i, IF_NOT_EXISTS);
                }
                break;
            case START:
            case RESTART:
                // START WITH and RESTART WITH keep the START and RESTART ids; WITH is optional.
                if (isWord(raw, i + 1, "WITH")) {
                    token = merge(token, raw, ++i, token.key);
                }
                break;
            case INCREMENT:
                if (isWord(raw, i + 1, "BY")) {
                    token = merge(token, raw, ++i, INCREMENT);
                }
                break;
            case CONNECT:
                // CONNECT BY [NOCYCLE]: kind 1 with NOCYCLE
                if (isWord(raw, i + 1, "BY")) {
                    // CONNECT BY is one CONNECT token; a CONNECT without BY keeps its own
                    // single-word span.
                    token = merge(token, raw, ++i, CONNECT);
                    if (isWord(raw, i + 1, "NOCYCLE")) {
                        token = merge(token, raw, ++i, CONNECT);
                        // kind 1 marks NOCYCLE; a plain CONNECT BY keeps kind 0 from the table.
                        token.kind = 1;
                    }
                }
                break;
            case COMMIT:
            case ROLLBACK:
                // COMMIT WORK and ROLLBACK WORK read as COMMIT and ROLLBACK.
                if (isWord(raw, i + 1, "WORK")) {
                    token = merge(token, raw, ++i, token.key);
                }
                break;
            case ADD:
            case DROP:
            case ALTER:
            case MODIFY:
            case RENAME:
                // ADD COLUMN, DROP COLUMN, ALTER COLUMN, MODIFY COLUMN and RENAME COLUMN keep the
                // verb's id, so the grammar sees the same token with or without COLUMN.
                if (isWord(raw, i + 1, "COLUMN")) {
                    token = merge(token, raw, ++i, token.key);
                }
                break;
            case REINDEX:
                if (isWord(raw, i + 1, "TABLE")) {
                    token = merge(token, raw, ++i, REINDEX);
                }
                break;
            case ON:
                // Only ON followed by DELETE or UPDATE is tried as a reference action; with no
                // known action after it, the token stays ON.
                if (isWord(raw, i + 1, "DELETE") || isWord(raw, i + 1, "UPDATE")) {
                    i = readReferenceAction(token, raw, i);
                }
                break;
            case VALUES:
                // INSERT ... INTO table [(columns)] VALUES (a, b), (c, d) is read as a select list
                // of rows
                if (afterInto && depth == 0) {
                    token.key = SELECT;
                }
                break;
            case DATE:
            case TIME:
            case TIMESTAMP:
                // a typed literal DATE '...' is read as {d '...'}
                if (isKey(raw, i + 1, STRING)) {
                    tokens.add(token(LCURLY, token.left, token.left, "{"));
                    // The escape name is d, t or ts for DATE, TIME or TIMESTAMP.
                    tokens.add(token(NAME, token.left, token.right, token.key == DATE ? "d" : token.key == TIME ? "t" : "ts"));
                    ParseValue literal = (ParseValue) raw.get(++i);
                    tokens.add(literal);
                    token = token(RCURLY, literal.right, literal.right, "}");
                }
                break;
            default:
                break;
        }
        tokens.add(token);
        return i;
    }

    /**
     * ON DELETE | ON UPDATE followed by CASCADE, SET NULL, SET DEFAULT, RESTRICT or NO ACTION: the
     * kind is the DatabaseMetaData.importedKey code of the action, plus 16 for ON UPDATE. Returns
     * the index of the last word read.
     */
    private int readReferenceAction(ParseValue on, ObjectArrayList raw, int i) {
        // ON UPDATE adds 16 to the action code; ON DELETE adds nothing.
        int update = isWord(raw, i + 1, "UPDATE") ? 16 : 0;
        int action;
        // last starts at the action word, two after ON; a two-word action moves it to its second
        // word.
        int last = i + 2;
        if (isWord(raw, last, "CASCADE")) {
            action = DatabaseMetaData.importedKeyCascade;
        } else if (isWord(raw, last, "RESTRICT")) {
            action = DatabaseMetaData.importedKeyRestrict;
        } else if (isWord(raw, last, "SET") && isWord(raw, last + 1, "NULL")) {
            action = DatabaseMetaData.importedKeySetNull;
            last++;
        } else if (isWord(raw, last, "SET") && isWord(raw, last + 1, "DEFAULT")) {
            action = DatabaseMetaData.importedKeySetDefault;
            last++;
        } else if (isWord(raw, last, "NO") && isWord(raw, last + 1, "ACTION")) {
            action = DatabaseMetaData.importedKeyNoAction;
            last++;
        } else {
            // No known action: nothing is consumed, and the caller keeps the ON token as it is.
            return i;
        }
        on.key = REFERENCE_ACTION;
        // With the standard JDBC codes, ON DELETE CASCADE gives kind 0 + 0 = 0 and ON UPDATE SET
        // NULL gives 2 + 16 = 18.
        on.kind = action + update;
        // The token spans from ON to the last action word; the words in between are not emitted.
        on.right = ((ParseValue) raw.get(last)).right;
        return last;
    }

    /**
     * Whether raw[i] starts [NATURAL] [INNER | CROSS | LEFT [OUTER] | RIGHT [OUTER] | FULL [OUTER]]
     * JOIN.
     */
    private static boolean isJoin(ObjectArrayList raw, int i) {
        // Looks at most three words ahead and consumes nothing; readWord repeats the walk to move
        // i.
        if (isWord(raw, i, "NATURAL")) {
            i++;
        }
        if (isWord(raw, i, "JOIN")) {
            return true;
        }
        if (isWord(raw, i, "INNER") || isWord(raw, i, "CROSS")) {
            return isWord(raw, i + 1, "JOIN");
        }
        if (isWord(raw, i, "LEFT") || isWord(raw, i, "RIGHT") || isWord(raw, i, "FULL")) {
            // && binds tighter than ||: either JOIN comes next, or OUTER followed by JOIN.
            return isWord(raw, i + 1, "JOIN") || isWord(raw, i + 1, "OUTER") && isWord(raw, i + 2, "JOIN");
        }
        return false;
    }

    /**
     * Whether the MINUS at raw[i] signs the number of a sequence option: INCREMENT BY -1.
     */
    private static boolean isSequenceValue(ObjectArrayList raw, int i) {
        ParseValue next = (ParseValue) raw.get(i + 1);
        // The sign must touch a number: '-1' qualifies, '- 1' does not, and a MINUS before a name
        // or parenthesis never does.
        if (next.key != INTEGER && next.key != FLOAT || next.left != ((ParseValue) raw.get(i)).right) {
            return false;
        }
        // readWord has already rewritten the earlier raw tokens in this pass, so INCREMENT, START,
        // RESTART, MINVALUE and MAXVALUE match by key. BY and WITH match as words because merge
        // leaves the absorbed word's token unchanged.
        return isWord(raw, i - 1, "BY") || isWord(raw, i - 1, "WITH") || isKey(raw, i - 1, INCREMENT)
                || isKey(raw, i - 1, START) || isKey(raw, i - 1, RESTART) || isKey(raw, i - 1, MINVALUE)
                || isKey(raw, i - 1, MAXVALUE);
    }

    /**
     * Whether raw[i] is the unquoted word (upper case given).
     */
    private static boolean isWord(ObjectArrayList raw, int i, String word) {
        // Out-of-range indexes give false, so callers can look ahead and behind without their own
        // bounds checks.
        if (i < 0 || i >= raw.size()) {
            return false;
        }
        ParseValue token = (ParseValue) raw.get(i);
        // Tokens already rewritten to a keyword, and quoted names of kind 1, never match.
        return token.key == NAME && token.kind == 0 && word.equalsIgnoreCase((String) token.value);
    }

    private static boolean isKey(ObjectArrayList raw, int i, int key) {
        // Compares the current key, which readWord may already have changed for earlier tokens.
        return i >= 0 && i < raw.size() && ((ParseValue) raw.get(i)).key == key;
    }

    /**
     * Makes the word at raw[i] part of the token before it.
     */
    private static ParseValue merge(ParseValue token, ObjectArrayList raw, int i, int key) {
        // The absorbed token stays in raw but is not emitted, so the caller must move i past it.
        // The value joins both texts with a space, so 'order' and 'By' give 'order By'.
        ParseValue last = (ParseValue) raw.get(i);
        token.key = key;
        token.value = token.value + " " + last.value;
        token.right = last.right;
        return token;
    }

    private static ParseValue token(int key, int left, int right, Object value) {
        ParseValue token = new ParseValue(key, value);
        token.left = left;
        token.right = right;
        return token;
    }

    /**
     * Reads the next token of the text, null at its end. A word is returned as NAME with kind 0 (a
     * quoted name has kind 1, so that it is never read as a keyword).
     */
    private ParseValue readToken() {
        // Skips whitespace and both comment styles before the token starts.
        int length = text.length();
        while (position < length) {
            char c = text.charAt(position);
            if (Character.isWhitespace(c)) {
                position++;
            } else if (c == '-' && text.startsWith("--", position)) {
                while (position < length && text.charAt(position) != '\n') {
                    position++;
                }
            } else if (c == '/' && text.startsWith("/*", position)) {
                int end = text.indexOf("*/", position + 2);
                position = end < 0 ? length : end + 2;
            } else {
                break;
            }
        }
        if (position >= length) {
            return null;
        }
        int start = position;
        char c = text.charAt(position);
        // Words start with a letter, '_' or '@' and go on with letters, digits, '_' or '@';
        // keyword lookup happens later in readWord.
        if (Character.isLetter(c) || c == '_' || c == '@') {
            while (position < length && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_'
                    || text.charAt(position) == '@')) {
                position++;
            }
            return token(NAME, start, position, text.substring(start, position));
        }
        // A number starts with '.' only when a digit follows, so '.5' is a number while the dot in
        // 't.a' is a PERIOD.
        if (Character.isDigit(c) || c == '.' && position + 1 < length && Character.isDigit(text.charAt(position + 1))) {
            return readNumber();
        }
        switch (c) {
            case '\'':
                return readQuoted('\'', STRING, 0);
            case '"':
                // Double quotes and backquotes both delimit names, and the value holds the name
                // without its quotes.
                return readQuoted('"', NAME, 1);
            case '`':
                return readQuoted('`', NAME, 1);
            case '[': {
                // The first ']' ends a bracketed name, and no doubling applies inside it; an
                // unclosed '[' becomes an error token over the rest of the text.
                int end = text.indexOf(']', position + 1);
                if (end < 0) {
                    position = length;
                    return token(error, start, length, text.substring(start));
                }
                position = end + 1;
                ParseValue name = token(NAME, start, position, text.substring(start + 1, end));
                name.kind = 1;
                return name;
            }
            case '#':
                return readDate();
            case '?':
                position++;
                // Markers are numbered 0, 1, 2 in order of appearance across all statements of the
                // input, since only setInput resets the counter.
                return token(PARAMETER, start, position, new IndexedRef(parameterCount++));
            case ';':
                position++;
                return token(SEMICOLON, start, position, ";");
            case ',':
                // Single-character tokens have their character as value and kind 0.
                return operator(COMMA, 1, 0);
            case '(':
                return operator(LPAREN, 1, 0);
            case ')':
                return operator(RPAREN, 1, 0);
            case '{':
                return operator(LCURLY, 1, 0);
            case '}':
                return operator(RCURLY, 1, 0);
            case '.':
                return operator(PERIOD, 1, 0);
            case '*':
                return operator(ASTERISK, 1, 0);
            case '+':
                return operator(PLUS, 1, 0);
            case '-':
                return operator(MINUS, 1, 0);
            case '/':
                return operator(DIVIDE, 1, 0);
            case '%':
                return operator(MOD, 1, 0);
            case '$':
                return operator(DOLLAR, 1, 0);
            case '~':
                return operator(TILDE, 1, 0);
            case '^':
                // '^', '&' and '|' are COMPARISON_OPERATOR tokens whose kind names the operator.
                return operator(COMPARISON_OPERATOR, 1, CARET);
            case '&':
                return operator(COMPARISON_OPERATOR, 1, AMPERSAND);
            case '|':
                // '||' is checked before '|', so 'a||b' gives one CONCAT rather than two BAR
                // operators.
                if (text.startsWith("||", position)) {
                    return operator(CONCAT, 2, 0);
                }
                return operator(COMPARISON_OPERATOR, 1, BAR);
            case '=':
                if (text.startsWith("==", position)) {
                    return operator(EXACT_EQUAL, 2, EXACT_EQUAL);
                }
                return operator(EQUAL, 1, EQUAL);
            case '!':
                if (text.startsWith("!=", position)) {
                    return operator(COMPARISON_OPERATOR, 2, NOT_EQUAL);
                }
                // A lone '!' is no operator and falls to the error token below.
                break;
            case '<':
                // Two-character forms are tried first; '<' alone gives LESS_THAN.
                if (text.startsWith("<>", position)) {
                    return operator(COMPARISON_OPERATOR, 2, NOT_EQUAL);
                } else if (text.startsWith("<=", position)) {
                    return operator(COMPARISON_OPERATOR, 2, LESS_THAN_OR_EQUAL);
                } else if (text.startsWith("<<", position)) {
                    return operator(COMPARISON_OPERATOR, 2, SHIFT_LEFT);
                }
                return operator(COMPARISON_OPERATOR, 1, LESS_THAN);
            case '>':
                if (text.startsWith(">=", position)) {
                    return operator(COMPARISON_OPERATOR, 2, GREATER_THAN_OR_EQUAL);
                } else if (text.startsWith(">>", position)) {
                    return operator(COMPARISON_OPERATOR, 2, SHIFT_RIGHT);
                }
                return operator(COMPARISON_OPERATOR, 1, GREATER_THAN);
            default:
                break;
        }
        // Any other character becomes a one-character error token, and scanning goes on after it.
        position++;
        return token(error, start, position, text.substring(start, position));
    }

    /**
     * Running count of '?' markers, which is also the index given to the next one.
     */
    private int parameterCount;

    /**
     * An operator of the given length; kind is its operator code.
     */
    private ParseValue operator(int key, int size, int kind) {
        // The value is the operator's text, and the scan position moves past it.
        ParseValue token = token(key, position, position + size, text.substring(position, position + size));
        token.kind = kind;
        position += size;
        return token;
    }

    /**
     * A quoted string or name; the quote is doubled inside it.
     */
    private ParseValue readQuoted(char quote, int key, int kind) {
        int start = position;
        StringBuffer value = new StringBuffer();
        for (position++; position < text.length(); position++) {
            char c = text.charAt(position);
            // At a doubled quote the first is skipped and the second appended, so 'it''s' gives
            // the STRING it's.
            if (c == quote) {
                if (position + 1 < text.length() && text.charAt(position + 1) == quote) {
                    position++;
                } else {
                    position++;
                    ParseValue token = token(key, start, position, value.toString());
                    token.kind = kind;
                    return token;
                }
            }
            value.append(c);
        }
        // Without a closing quote the token is an error from the opening quote to the end of the
        // text, and position is left at the end.
        return token(error, start, position, text.substring(start));
    }

    /**
     * A number: INTEGER (Integer, Long or BigDecimal by size) or FLOAT (BigDecimal, or Double with
     * an exponent).
     */
    private ParseValue readNumber() {
        int start = position;
        int length = text.length();
        while (position < length && Character.isDigit(text.charAt(position))) {
            position++;
        }
        boolean decimal = false;
        boolean exponent = false;
        if (position < length && text.charAt(position) == '.') {
            decimal = true;
            for (position++; position < length && Character.isDigit(text.charAt(position)); position++) {
            }
        }
        // An exponent needs a character after 'e'; when no digit follows it, after an optional
        // sign, position goes back to the 'e'. So '2ex' gives INTEGER 2 and then NAME ex.
        if (position + 1 < length && (text.charAt(position) == 'e' || text.charAt(position) == 'E')) {
            int mark = position++;
            if (text.charAt(position) == '+' || text.charAt(position) == '-') {
                position++;
            }
            if (position < length && Character.isDigit(text.charAt(position))) {
                exponent = true;
                while (position < length && Character.isDigit(text.charAt(position))) {
                    position++;
                }
            } else {
                position = mark;
            }
        }
        String number = text.substring(start, position);
        if (exponent) {
            // With an exponent the value is a Double: '1.5e3' gives 1500.0.
            return token(FLOAT, start, position, new Double(number));
        }
        BigDecimal value = new BigDecimal(number);
        if (decimal) {
            // A decimal point without an exponent keeps the exact BigDecimal, so '3.10' stays 3.10
            // with scale 2.
            return token(FLOAT, start, position, value);
        }
        // A bitLength below 32 fits an int: 2147483647 is an Integer, 2147483648 (bitLength 32) a
        // Long, and from 2^63 on the BigDecimal itself is kept.
        if (value.toBigInteger().bitLength() < 32) {
            return token(INTEGER, start, position, new Integer(value.intValue()));
        }
        if (value.toBigInteger().bitLength() < 64) {
            return token(INTEGER, start, position, new Long(value.longValue()));
        }
        return token(INTEGER, start, position, value);
    }

    /**
     * A date literal #...#: yyyy-mm-dd or m/d/yyyy, with or without a time hh:mm[:ss] [AM|PM], or a
     * time alone. The value is a java.sql.Date, Time or Timestamp.
     */
    private ParseValue readDate() {
        int start = position;
        // The literal runs to the next '#'; an unclosed '#' makes the rest of the text an error
        // token.
        int end = text.indexOf('#', position + 1);
        if (end < 0) {
            position = text.length();
            return token(error, start, position, text.substring(start));
        }
        position = end + 1;
        // Upper-cased, so AM and PM match in any case.
        String literal = text.substring(start + 1, end).trim().toUpperCase();
        // year and hour stay -1 when the literal has no date or no time part; the value type is
        // chosen from them at the end.
        int year = -1;
        int month = 0;
        int day = 0;
        int hour = -1;
        int minute = 0;
        int second = 0;
        int[] fields = new int[3];
        int count = 0;
        int i = 0;
        try {
            int space = literal.indexOf(' ');
            String date = literal;
            String time = null;
            // A ':' with no space, or before the first space, means a time alone, as in '10:30
            // PM'; otherwise the text after the first space is the time.
            if (literal.indexOf(':') >= 0 && (space < 0 || literal.indexOf(':') < space)) {
                date = null;
                time = literal;
            } else if (space > 0) {
                date = literal.substring(0, space);
                time = literal.substring(space + 1).trim();
            }
            if (date != null) {
                // The separator decides the field order: '-' gives year-month-day and '/' gives
                // month/day/year.
                char separator = date.indexOf('-') >= 0 ? '-' : '/';
                // count ends at the number of fields found: '2020-01-02' gives 3, while '1/2'
                // gives 2 and is rejected below.
                for (int from = 0; count < 3; count++) {
                    int to = date.indexOf(separator, from);
                    fields[count] = Integer.parseInt(to < 0 ? date.substring(from) : date.substring(from, to));
                    if (to < 0) {
                        count++;
                        break;
                    }
                    from = to + 1;
                }
                if (count != 3) {
                    return token(error, start, position, text.substring(start, position));
                }
                if (separator == '-') {
                    year = fields[0];
                    month = fields[1];
                    day = fields[2];
                } else {
                    month = fields[0];
                    day = fields[1];
                    year = fields[2];
                }
            }
            if (time != null) {
                boolean pm = time.endsWith("PM");
                boolean twelveHour = pm || time.endsWith("AM");
                if (twelveHour) {
                    time = time.substring(0, time.length() - 2).trim();
                }
                count = 0;
                for (int from = 0; count < 3; count++) {
                    int to = time.indexOf(':', from);
                    fields[count] = Integer.parseInt(to < 0 ? time.substring(from) : time.substring(from, to));
                    if (to < 0) {
                        count++;
                        break;
                    }
                    from = to + 1;
                }
                // On the 12-hour clock 12 AM gives hour 0, 12 PM gives 12, and 10 PM gives 10 % 12
                // + 12 = 22.
                hour = twelveHour ? fields[0] % 12 + (pm ? 12 : 0) : fields[0];
                // Missing minutes or seconds default to 0, so '10:30' is 10:30:00.
                minute = count > 1 ? fields[1] : 0;
                second = count > 2 ? fields[2] : 0;
            }
        } catch (NumberFormatException e) {
            // A non-numeric field, such as the empty part of '1//2020', makes the whole #...# text
            // an error token.
            return token(error, start, position, text.substring(start, position));
        }
        Object value;
        if (hour < 0) {
            try {
                // A date alone becomes a java.sql.Date; when valueOf rejects the assembled text
                // with IllegalArgumentException, the literal becomes an error token.
                value = java.sql.Date.valueOf(year + "-" + month + "-" + day);
            } catch (IllegalArgumentException e) {
                return token(error, start, position, text.substring(start, position));
            }
        } else if (year < 0) {
            // A time alone becomes a java.sql.Time.
            value = new java.sql.Time(hour, minute, second);
        } else {
            // Date and time together become a Timestamp, whose constructor takes the year minus
            // 1900 and a 0-based month: 2020-01-02 10:30 gives (120, 0, 2, 10, 30, 0, 0).
            value = new java.sql.Timestamp(year - 1900, month - 1, day, hour, minute, second, 0);
        }
        // A valid literal is a CONSTANT, like TRUE and FALSE.
        return token(CONSTANT, start, position, value);
    }
}
