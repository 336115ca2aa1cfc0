package com.valsalia.parser;

/**
 * One cell of the parser stack: a token from the lexer or the value of a reduced nonterminal.
 */
public class ParseValue {
    /**
     * grammar symbol id: the terminal id of a token, or the nonterminal number of a reduced rule
     */
    public int key;
    /**
     * token sub-code set by the lexer: the java.sql.Types code of a data type, the operator code of
     * a comparison, the join type; 0 on nonterminals
     */
    public int kind;
    /**
     * semantic value
     */
    public Object value;
    /**
     * character offsets of the token's text in the SQL, left inclusive and right exclusive
     */
    public int left;
    /**
     * right is exclusive, so right - left is the token's length in characters.
     */
    public int right;
    /**
     * parse state the driver reached when it pushed this cell
     */
    public int state;

    /**
     * kind, left, right and state start at 0 until set.
     */
    public ParseValue(int key, Object value) {
        this.key = key;
        this.value = value;
    }
}
