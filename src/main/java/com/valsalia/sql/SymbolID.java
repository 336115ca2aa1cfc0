/*
 * Defines one flat set of integer codes, each a public static final int named for an SQL keyword,
 * operator, punctuation mark, literal kind or multi-word phrase such as GROUP_BY or IF_NOT_EXISTS.
 * The values run without gaps from 0 to 179 and no two constants share a value, so any code can
 * index an array of length 180. As compile-time constants they are copied into each class that
 * reads them, so renumbering one means recompiling those users. Nothing here holds state or needs
 * calls in any order.
 */
package com.valsalia.sql;

/**
 * Holds only static constants and acts as a namespace; a new code should take the next free value,
 * 180, to keep the range gapless and unique.
 */
public class SymbolID {
    /**
     * EOF and error take the two lowest values, 0 and 1, ahead of every keyword code.
     */
    public final static int EOF = 0;
    public final static int error = 1;
    /**
     * Codes 2 to 8 stand for whole two-word statement heads, kept apart from the single-word
     * CREATE (65), DROP (66) and ALTER (106).
     */
    public final static int CREATE_CATALOG = 2;
    public final static int CREATE_INDEX = 3;
    public final static int DROP_INDEX = 4;
    public final static int CREATE_DATABASE = 5;
    public final static int ALTER_SEQUENCE = 6;
    public final static int CREATE_SEQUENCE = 7;
    public final static int DROP_SEQUENCE = 8;
    public final static int SEMICOLON = 9;
    public final static int COMMA = 10;
    public final static int LPAREN = 11;
    public final static int RPAREN = 12;
    public final static int LCURLY_BRACE = 13;
    public final static int RCURLY_BRACE = 14;
    public final static int ASTERISK = 15;
    public final static int PERIOD = 16;
    public final static int PLUS = 17;
    public final static int MINUS = 18;
    public final static int DIVIDE = 19;
    public final static int MOD = 20;
    public final static int STRINGCONCAT = 21;
    public final static int STRINGSERACH = 22;
    /**
     * UMINUS is declared before UPLUS yet has the higher value, 24 against 23; only the value
     * matters, so swapping these lines changes nothing.
     */
    public final static int UMINUS = 24;
    public final static int UPLUS = 23;
    public final static int EQUAL = 25;
    public final static int COMPARISON_OPOERATOR = 26;
    public final static int GREATER_THAN = 27;
    public final static int LESS_THAN = 28;
    public final static int GREATER_THAN_OR_EQUAL = 29;
    public final static int LESS_THAN_OR_EQUAL = 30;
    public final static int NOT_EQUAL = 31;
    public final static int EXACT_EQUAL = 32;
    public final static int LIKE = 33;
    public final static int ILIKE = 34;
    public final static int IN = 35;
    public final static int BETWEEN = 36;
    public final static int IS = 37;
    public final static int EXISTS = 38;
    public final static int IF_EXISTS = 39;
    public final static int IF_NOT_EXISTS = 40;
    /**
     * JOIN_Type (41) sits just ahead of the join words, so the whole join group fills the
     * contiguous range 41 to 50, ending at USING.
     */
    public final static int JOIN_Type = 41;
    public final static int JOIN = 42;
    public final static int INNER = 43;
    public final static int FULL = 44;
    public final static int NATURAL = 45;
    public final static int CROSS = 46;
    public final static int OUTER = 47;
    public final static int LEFT = 48;
    public final static int RIGHT = 49;
    public final static int USING = 50;
    /**
     * UNION_Type (51) heads the set-operation group, which fills 51 to 57, with the three ALL
     * forms taking 55 to 57.
     */
    public final static int UNION_Type = 51;
    public final static int UNION = 52;
    public final static int INTERSECT = 53;
    public final static int EXCEPT = 54;
    public final static int UNION_ALL = 55;
    public final static int INTERSECT_ALL = 56;
    public final static int EXCEPT_ALL = 57;
    public final static int AND = 58;
    public final static int OR = 59;
    public final static int NOT = 60;
    public final static int INSERT = 61;
    public final static int SELECT = 62;
    public final static int UPDATE = 63;
    public final static int DELETE = 64;
    public final static int CREATE = 65;
    public final static int DROP = 66;
    public final static int TRUNCATE = 67;
    public final static int PACK = 68;
    public final static int VALUES = 69;
    public final static int TABLE = 70;
    public final static int INTO = 71;
    public final static int FROM = 72;
    public final static int WHERE = 73;
    public final static int SET = 74;
    public final static int GROUP = 75;
    public final static int ORDER = 76;
    public final static int HAVING = 77;
    public final static int AS = 78;
    public final static int BY = 79;
    public final static int ASC = 80;
    public final static int DESC = 81;
    public final static int DISTINCT = 82;
    public final static int DISTINCTROW = 83;
    /**
     * GROUP_BY (84) and ORDER_BY (85) are values of their own, apart from GROUP (75), ORDER (76)
     * and BY (79), so each pair can travel as one code.
     */
    public final static int GROUP_BY = 84;
    public final static int ORDER_BY = 85;
    public final static int TOP = 86;
    public final static int PERCENT = 87;
    /**
     * SQL_Type_1 to SQL_Type_4 take the consecutive values 88 to 91.
     */
    public final static int SQL_Type_1 = 88;
    public final static int SQL_Type_2 = 89;
    public final static int SQL_Type_3 = 90;
    public final static int SQL_Type_4 = 91;
    /**
     * AND_4_BETWEEN (92) is a different value from AND (58), so a test against AND alone does not
     * match it.
     */
    public final static int AND_4_BETWEEN = 92;
    public final static int CHAR = 93;
    public final static int CHARACTER = 94;
    public final static int INT = 95;
    public final static int DATE = 96;
    public final static int TIME = 97;
    public final static int TIMESTAMP = 98;
    public final static int OTHER = 99;
    public final static int NO = 100;
    public final static int UNIQUE = 101;
    public final static int CATALOG = 102;
    public final static int DATABASE = 103;
    public final static int TRIM = 104;
    public final static int CAST = 105;
    public final static int ALTER = 106;
    public final static int ADD = 107;
    public final static int COLUMN = 108;
    public final static int RENAME = 109;
    public final static int TO = 110;
    public final static int MODIFY = 111;
    public final static int IF = 112;
    /**
     * The literal and identifier kinds, CONSTANT through UNCPath, fill the block 113 to 119.
     */
    public final static int CONSTANT = 113;//none length constants
    public final static int NULL = 114;
    public final static int STRING = 115;//string constant
    public final static int INTEGER_VALUE = 116; //Long value
    public final static int FLOAT_VALUE = 117;// Double value
    public final static int NAME = 118;
    public final static int UNCPath = 119;
    public final static int QUESTION_MARK = 120;
    public final static int DEFAULT = 121;
    public final static int PRIMARY = 122;

    /**
     * The blank lines around KEY leave the numbering unbroken: KEY is 123 and REFERENCES 124.
     */
    public final static int KEY = 123;

    public final static int REFERENCES = 124;
    public final static int CHECK = 125;
    public final static int ALL = 126;
    public final static int ANY = 127;
    /**
     * PRIMARY_KEY (128) is apart from PRIMARY (122) and KEY (123), so the two words can be held as
     * one code or as two.
     */
    public final static int PRIMARY_KEY = 128;
    public final static int INDEX = 129;
    public final static int OF = 130;
    public final static int ON = 131;
    public final static int FOR = 132;
    public final static int REINDEX = 133;
    public final static int BACKSLASH = 134;
    public final static int CASE = 135;
    public final static int WHEN = 136;
    public final static int THEN = 137;
    public final static int ELSE = 138;
    public final static int END = 139;



    /**
     * IS_NULL (140) follows END (139) directly despite the blank lines; it and IS_NOT_NULL (141)
     * differ from IS (37), NOT (60) and NULL (114).
     */
    public final static int IS_NULL = 140;
    public final static int IS_NOT_NULL = 141;
    public final static int INTERVAL = 142;
    public final static int COMMA_INTERVAL = 143;
    /**
     * The sequence options SEQUENCE through CYCLE take 144 to 151, while the statement codes
     * ALTER_SEQUENCE, CREATE_SEQUENCE and DROP_SEQUENCE stay at 6 to 8.
     */
    public final static int SEQUENCE = 144;
    public final static int INCREMENT = 145;
    public final static int MINVALUE = 146;
    public final static int MAXVALUE = 147;
    public final static int START = 148;
    public final static int CACHE = 149;                       // Sequence
    public final static int RESTART = 150;
    public final static int CYCLE = 151;
    public final static int CONNECT = 152;
    public final static int WITH = 153;                       // recursive SQL
    public final static int PREVIOUS = 154;
    public final static int NEXT = 155;
    public final static int VALUE = 156;
    /**
     * The transaction and locking words fill the range 157 to 173.
     */
    public final static int TRANSACTION = 157;
    public final static int ISOLATION = 158;
    public final static int LEVEL = 159;
    public final static int READ = 160;
    public final static int UNCOMMITTED = 161;
    public final static int COMMITTED = 162;
    public final static int REPEATABLE = 163;
    public final static int SERIALIZABLE = 164;
    public final static int WRITE = 165;
    public final static int ONLY = 166;
    public final static int COMMIT = 167;
    public final static int ROLLBACK = 168;
    public final static int WORK = 169;
    public final static int SAVEPOINT = 170;
    public final static int RELEASE = 171;
    public final static int LOCK = 172;
    public final static int UNLOCK = 173;
    public final static int CALL = 174;
    public final static int PIVOT = 175;
    public final static int UNPIVOT = 176;
    public final static int AUTO_INCREMENT = 177; //mysql identity(1,2)
    public final static int DECLARE = 178;
    //the follow is for COMMENT FOR SQL
    public final static int COMMENT4SQL = 179;
}
