/*
 * Checks that the parse tables stored as string literals in SelectParser.java equal what CUP
 * builds from the grammar, and rewrites them when run as a program. generateTables runs CUP in a
 * separate JVM and unpacks the three generated tables with CUP's own runtime. It also leaves the
 * generated symbol class in the static field symbols, so that field holds valid text only after a
 * generateTables call. readLiteral and unescape turn a field's Java literal back into the string
 * that ByteUtil.decodeShortArrays reads, and encode does the reverse for main.
 */
package com.valsalia.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valsalia.global.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The parse tables in SelectParser are those that CUP builds from src/main/cup/sql.cup.
 * <p>
 * Run as a program (with CUP and the compiled classes on the class path, from the project
 * directory) it regenerates the tables and writes them into SelectParser.java.
 */
public class ParserTablesTest {

    /**
     * When the basedir property is unset, every path below resolves against the working directory.
     */
    static final File BASE = new File(System.getProperty("basedir", "."));
    static final File GRAMMAR = new File(BASE, "src/main/cup/sql.cup");
    static final File SELECT_PARSER = new File(BASE, "src/main/java/com/valsalia/sql/SelectParser.java");
    /** SelectParser's fields in the order of CUP's tables: production, action, reduce (goto) */
    static final String[] FIELDS = {"reduceTable", "actionTable", "gotoTable"};

    @Test
    public void selectParserTablesAreGeneratedFromTheGrammar() throws Exception {
        // Index i of the generated tables is paired with FIELDS[i], so the CUP table at position 0
        // is compared with reduceTable.
        short[][][] generated = generateTables();
        String source = new String(Files.readAllBytes(SELECT_PARSER.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < FIELDS.length; i++) {
            // The stored literal is decoded exactly as SelectParser decodes it, so any difference
            // in encoding or escaping also shows up here.
            short[][] stored = ByteUtil.decodeShortArrays(readLiteral(source, FIELDS[i]));
            assertEquals(FIELDS[i] + " rows", generated[i].length, stored.length);
            for (int row = 0; row < stored.length; row++) {
                assertArrayEquals(FIELDS[i] + " row " + row, generated[i][row], stored[row]);
            }
        }
    }

    @Test
    public void productionsFollowTheActionCases() throws Exception {
        // case N of ParseActionHandler is production N: $START ::= statement_list EOF is 0, and
        // every production's left-hand side is the nonterminal its case returns
        short[][] productions = generateTables()[0];
        // Production 0 has left-hand side 0 and 2 in its second entry, the two symbols on its
        // right.
        assertEquals(467, productions.length);
        assertEquals(0, productions[0][0]);
        assertEquals(2, productions[0][1]);
        String handler = new String(Files.readAllBytes(new File(BASE, "src/main/java/com/valsalia/sql/ParseActionHandler.java").toPath()), StandardCharsets.UTF_8);
        // A case body ends at a newline followed by twelve spaces and a brace, so this depends on
        // ParseActionHandler's indentation. A case indented differently would merge into the next
        // case or go uncounted.
        Matcher cases = Pattern.compile("case (\\d+): \\{(.*?)\\n            \\}", Pattern.DOTALL).matcher(handler);
        int count = 0;
        while (cases.find()) {
            int production = Integer.parseInt(cases.group(1));
            Matcher result = Pattern.compile("new ParseValue\\((\\d+), ").matcher(cases.group(2));
            int lhs = -1;
            // The last ParseValue built in the case is taken as its result. If a case builds none,
            // lhs stays -1 and the comparison fails.
            while (result.find()) {
                lhs = Integer.parseInt(result.group(1));
            }
            assertEquals("left-hand side of production " + production, lhs, productions[production][0]);
            count++;
        }
        assertEquals(467, count);
    }

    @Test
    public void lexerTerminalIdsAreTheGrammars() throws Exception {
        // The call is made only to fill symbols with the freshly generated symbol class.
        generateTables();
        String lexer = new String(Files.readAllBytes(new File(BASE, "src/main/java/com/valsalia/sql/SqlLexer.java").toPath()), StandardCharsets.UTF_8);
        // Every static final int constant in the lexer is treated as a terminal and must appear
        // with the same value as a public constant of the generated symbols.
        Matcher constant = Pattern.compile("static final int (\\w+) = (\\d+);").matcher(lexer);
        int count = 0;
        while (constant.find()) {
            Matcher terminal = Pattern.compile("public static final int " + constant.group(1) + " = (\\d+);").matcher(symbols);
            assertTrue("terminal " + constant.group(1), terminal.find());
            assertEquals("terminal " + constant.group(1), terminal.group(1), constant.group(2));
            count++;
        }
        // Requiring more than 100 matches keeps the test from passing if the regex finds nothing.
        assertTrue(count > 100);
    }

    /** the symbol class CUP wrote in the last generateTables */
    static String symbols;

    /**
     * Runs CUP on the grammar and returns its production, action and reduce tables.
     */
    static short[][][] generateTables() throws Exception {
        File dir = Files.createTempDirectory("sqlcup").toFile();
        try {
            Class<?> cup = Class.forName("java_cup.Main");
            // The CUP jar is located from wherever java_cup.Main was loaded, so the child JVM runs
            // the same CUP as the one on this class path.
            String jar = new File(cup.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
            // With -expect 0, a grammar with any conflict makes CUP exit nonzero, and the
            // assertion below then reports CUP's output.
            ProcessBuilder builder = new ProcessBuilder(java, "-cp", jar, "java_cup.Main", "-destdir", dir.getPath(),
                    "-parser", "SqlTables", "-symbols", "SqlSymbols", "-compact_red", "-expect", "0", "-nowarn",
                    "-nosummary", GRAMMAR.getPath());
            // Merging stderr into stdout and reading it all before waitFor keeps CUP from blocking
            // on a full pipe.
            builder.redirectErrorStream(true);
            Process process = builder.start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals("CUP: " + output, 0, process.waitFor());
            symbols = new String(Files.readAllBytes(new File(dir, "SqlSymbols.java").toPath()), StandardCharsets.UTF_8);
            String parser = new String(Files.readAllBytes(new File(dir, "SqlTables.java").toPath()), StandardCharsets.UTF_8);
            // The three unpackFromStrings calls are taken in the order they appear in the
            // generated parser, and result follows that order.
            Matcher tables = Pattern.compile("unpackFromStrings\\(new String\\[\\] \\{(.*?)\\}\\);", Pattern.DOTALL).matcher(parser);
            // unpackFromStrings is a non-public static method of lr_parser, so it is opened by
            // reflection and invoked with a null target.
            Method unpack = Class.forName("java_cup.runtime.lr_parser").getDeclaredMethod("unpackFromStrings", String[].class);
            unpack.setAccessible(true);
            short[][][] result = new short[3][][];
            for (int i = 0; i < 3; i++) {
                assertTrue(tables.find());
                List<String> parts = new ArrayList<String>();
                Matcher literal = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(tables.group(1));
                while (literal.find()) {
                    parts.add(unescape(literal.group(1)));
                }
                result[i] = (short[][]) unpack.invoke(null, (Object) parts.toArray(new String[parts.size()]));
            }
            return result;
        } finally {
            // CUP writes only plain files into the directory, so deleting each file makes the
            // directory empty enough for the delete that follows.
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
            dir.delete();
        }
    }

    /**
     * Returns the string that a field's ByteUtil.decodeShortArrays(...) argument spells, its
     * literals joined.
     */
    static String readLiteral(String source, String field) {
        // The non-greedy match stops at the first ");" after the field name, and only the quoted
        // pieces inside it are joined. The plus signs and line breaks between them are dropped.
        Matcher declaration = Pattern.compile(field + " = ByteUtil\\.decodeShortArrays\\((.*?)\\);", Pattern.DOTALL).matcher(source);
        assertTrue(field, declaration.find());
        StringBuilder text = new StringBuilder();
        Matcher literal = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(declaration.group(1));
        while (literal.find()) {
            text.append(unescape(literal.group(1)));
        }
        return text.toString();
    }

    static String unescape(String literal) {
        StringBuilder text = new StringBuilder(literal.length());
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c != '\\') {
                text.append(c);
                continue;
            }
            // This assumes a backslash is never the last character, which holds for literals a
            // Java compiler accepts.
            c = literal.charAt(++i);
            if (c >= '0' && c <= '7') {
                int value = 0;
                // As in Java, an escape whose first digit is 0 to 3 takes up to three digits and
                // one whose first digit is 4 to 7 takes up to two. So "\12" gives 10, and "\400"
                // gives 32 followed by a literal '0'.
                int end = Math.min(literal.length(), i + (c <= '3' ? 3 : 2));
                for (; i < end && literal.charAt(i) >= '0' && literal.charAt(i) <= '7'; i++) {
                    value = value * 8 + literal.charAt(i) - '0';
                }
                // Steps back by one because the outer loop increments i past the last digit
                // consumed.
                i--;
                text.append((char) value);
            } else if (c == 'u') {
                // Java allows any number of 'u' letters in a Unicode escape. Exactly four hex
                // digits follow, and i is left on the last of them.
                while (literal.charAt(i) == 'u') {
                    i++;
                }
                text.append((char) Integer.parseInt(literal.substring(i, i + 4), 16));
                i += 3;
            } else {
                text.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
        }
        return text.toString();
    }

    /**
     * Encodes tables as ByteUtil.decodeShortArrays reads them and spells them as Java string
     * literals, one per line of at most 100 characters, joined with +.
     */
    static String encode(short[][] table, String indent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is the row count, then for each row its length (or -1 for a null row)
        // followed by its shorts, all big-endian.
        out.writeInt(table.length);
        for (int i = 0; i < table.length; i++) {
            if (table[i] == null) {
                out.writeInt(-1);
                continue;
            }
            out.writeInt(table[i].length);
            for (int j = 0; j < table[i].length; j++) {
                out.writeShort(table[i][j]);
            }
        }
        out.flush();
        byte[] packed = ByteUtil.compress(bytes.toByteArray());
        StringBuilder literal = new StringBuilder();
        StringBuilder line = new StringBuilder("\"");
        for (int i = 0; i < packed.length; i++) {
            int b = packed[i] & 255;
            String spelled;
            if (b == '"' || b == '\\') {
                spelled = "\\" + (char) b;
            } else if (b >= 32 && b < 127) {
                spelled = String.valueOf((char) b);
            } else {
                // Adding 512 forces four octal digits with a leading 1, which is then cut off, so
                // every escape has exactly three digits. For byte 10, 522 is "1012", giving
                // "\012". A following digit character therefore can't be read as part of the
                // escape.
                spelled = "\\" + Integer.toOctalString(b + 512).substring(1);
            }
            // The line starts with its opening quote, so that quote counts toward the 100.
            // setLength(1) keeps it for the next line.
            if (line.length() + spelled.length() > 100) {
                literal.append(line).append("\"\n").append(indent).append("+ ");
                line.setLength(1);
            }
            line.append(spelled);
        }
        return literal.append(line).append('"').toString();
    }

    /**
     * Writes the tables generated from the grammar into SelectParser.java.
     */
    public static void main(String[] args) throws Exception {
        short[][][] tables = generateTables();
        String source = new String(Files.readAllBytes(SELECT_PARSER.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < FIELDS.length; i++) {
            Matcher declaration = Pattern.compile("(" + FIELDS[i] + " = ByteUtil\\.decodeShortArrays\\()(.*?)(\\);)", Pattern.DOTALL).matcher(source);
            assertTrue(FIELDS[i], declaration.find());
            String literal = encode(tables[i], "\t\t\t");
            // Only group 2, the argument, is replaced, so the field name and the closing
            // parenthesis stay as they were.
            source = source.substring(0, declaration.start(2)) + literal + source.substring(declaration.end(2));
            // The new source is read back the same way the test reads it, so the written text is
            // checked as a round trip before the file is touched.
            short[][] decoded = ByteUtil.decodeShortArrays(readLiteral(source, FIELDS[i]));
            for (int row = 0; row < decoded.length; row++) {
                assertArrayEquals(decoded[row], tables[i][row]);
            }
            assertEquals(tables[i].length, decoded.length);
            String text = readLiteral(source, FIELDS[i]);
            int size = 0;
            for (int c = 0; c < text.length(); c++) {
                // The literal yields only chars 0 to 255, since octal escapes stop at 377. Chars 1
                // to 127 take one byte in modified UTF-8, while 0 and 128 to 255 take two.
                size += text.charAt(c) > 0 && text.charAt(c) < 128 ? 1 : 2;
            }
            // a string constant of a class file holds at most 65535 bytes of modified UTF-8
            assertTrue(FIELDS[i] + " is too long for a string constant", size <= 65535);
        }
        // The file is written only after all three fields have passed their checks.
        Files.write(SELECT_PARSER.toPath(), source.getBytes(StandardCharsets.UTF_8));
    }
}
