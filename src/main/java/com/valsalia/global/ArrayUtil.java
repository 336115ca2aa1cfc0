/*
 * Static helpers for copying, growing, searching, comparing, sorting, reversing and filling arrays
 * of bytes, chars, ints, longs, objects and table rows. Mixed SQL values are ordered by
 * compareObjects, which converts values through SqlValueConverter using a code page. The Object[]
 * and ObjectList sorts and searches build on compareObjects, so they share its ordering and its
 * SQLException on values it cannot compare. Each sort is one three-way quicksort, repeated per
 * element type with its own swap and median helpers. The binary searches assume input already
 * ordered by the matching comparator, and the byte fills share three pattern buffers built once at
 * class load.
 */
package com.valsalia.global;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Array and byte buffer utilities.
 */
public class ArrayUtil {

    /**
     * All-zero block that fillPattern copies from when clearing or when fillBytes is given 0x00;
     * its 1024 bytes let one arraycopy cover that many bytes per step.
     */
    private static final byte[] NULS = new byte[1024];
    /**
     * Filled with the space character by the static initializer; it is the fill source for
     * fillBytes with 0x20.
     */
    private static final byte[] SPACES = new byte[1024];
    /**
     * Filled with the digit character '0' by the static initializer; it holds only 64 bytes, so
     * fills of that byte take one arraycopy per 64 bytes.
     */
    private static final byte[] ZEROES = new byte[64];

    static {
        // Runs once at class load, before any fill can read these buffers; NULS needs no loop
        // because new byte arrays start at zero.
        for (int i = 0; i < SPACES.length; i++) {
            SPACES[i] = (byte) ' ';
        }
        for (int i = 0; i < ZEROES.length; i++) {
            ZEROES[i] = (byte) '0';
        }
    }

    private ArrayUtil() {
    }

    /**
     * Returns a same-length copy, or null for null input, by passing the full length to copyBytes
     * as both count and target size.
     */
    public static final byte[] cloneBytes(byte[] A) {
        return A == null ? null : copyBytes(A, 0, A.length, A.length);
    }

    /**
     * Allocates tgtLen bytes and copies len bytes from A at src into the front. tgtLen must be at
     * least len, and any extra tail stays zero, so this also pads. Example: A {1,2,3}, src 1, len
     * 2, tgtLen 4 gives {2,3,0,0}.
     */
    public static final byte[] copyBytes(byte[] A, int src, int len, int tgtLen) {
        byte[] result = new byte[tgtLen];
        System.arraycopy(A, src, result, 0, len);
        return result;
    }

    /**
     * Int counterpart of copyBytes: the result has tgtLen slots, the first len taken from A at src
     * and the rest zero.
     */
    public static final int[] copyInts(int[] A, int src, int len, int tgtLen) {
        int[] result = new int[tgtLen];
        System.arraycopy(A, src, result, 0, len);
        return result;
    }

    /**
     * A null list is treated as empty and yields a one-element array; otherwise this inserts at
     * the end, so a new array one longer is always returned.
     */
    public static final Object[] appendObject(Object[] list, Object newObject) {
        if (list == null) {
            return new Object[]{newObject};
        }
        return insertObject(list, list.length, newObject);
    }

    /**
     * Same as appendObject for ints: null becomes a one-element array, anything else goes through
     * insertInt at the end.
     */
    public static final int[] appendInt(int[] list, int newInt) {
        if (list == null) {
            return new int[]{newInt};
        }
        return insertInt(list, list.length, newInt);
    }

    /**
     * Builds a new array one longer with newObject at pos and the later elements shifted right;
     * pos may run from 0 to list.length inclusive, and the input array is left unchanged. Example:
     * {a,b,c} with pos 1 and x gives {a,x,b,c}.
     */
    public static final Object[] insertObject(Object[] list, int pos, Object newObject) {
        final Object[] newList = new Object[list.length + 1];

        // copy old list information up to the point of change
        System.arraycopy(list, 0, newList, 0, pos);
        // new element inserted
        newList[pos] = newObject;
        // copy remaining elements, if any
        System.arraycopy(list, pos, newList, pos + 1, list.length - pos);
        return newList;
    }

    /**
     * Same shift-and-insert as insertObject; the second arraycopy moves list.length - pos
     * elements, which is zero when appending.
     */
    public static final int[] insertInt(int[] list, int pos, int newInt) {
        final int[] newList = new int[list.length + 1];

        // copy old list information up to the point of change
        System.arraycopy(list, 0, newList, 0, pos);
        // new element inserted
        newList[pos] = newInt;
        // copy remaining elements, if any
        System.arraycopy(list, pos, newList, pos + 1, list.length - pos);
        return newList;
    }

    /**
     * Returns a new array one shorter without the element at pos, which must be a valid index.
     * Example: {a,b,c} with pos 1: the first copy takes {a}, the second moves the one element
     * after pos down to index 1, giving {a,c}.
     */
    public static final Object[] removeObject(Object[] list, int pos) {
        final Object[] newList = new Object[list.length - 1];

        // copy old elements up to the point of change
        // and then after the point of change
        System.arraycopy(list, 0, newList, 0, pos);
        System.arraycopy(list, pos + 1, newList, pos, list.length - 1 - pos);

        return newList;
    }

    /**
     * Int counterpart of removeObject, with the same bounds on pos.
     */
    public static final int[] removeInt(int[] list, int pos) {
        final int[] newList = new int[list.length - 1];

        // copy old elements up to the point of change
        // and then after the point of change
        System.arraycopy(list, 0, newList, 0, pos);
        System.arraycopy(list, pos + 1, newList, pos, list.length - 1 - pos);

        return newList;
    }

    /**
     * Copies into a plain Object[] of the same length; null stays null.
     */
    public static final Object[] copyObjects(Object[] A) {
        return A == null ? null : copyObjectRange(A, 0, A.length, A.length);
    }

    /**
     * The result is exactly len long and holds the first len elements; a len above A.length makes
     * arraycopy throw.
     */
    public static final Object[] copyPrefix(Object[] A, int len) {
        return copyObjectRange(A, 0, len, len);
    }

    /**
     * The result is always a plain Object[] whatever A's runtime component type is; cloneArray
     * keeps that type instead.
     */
    public static final Object[] copyObjectRange(Object[] A, int src, int len, int tgtLen) {
        Object[] result = new Object[tgtLen];
        System.arraycopy(A, src, result, 0, len);
        return result;
    }

    /**
     * Reflection creates an array of A's own component type, so a String[] input gives a String[]
     * result that callers may cast back.
     */
    public static final Object cloneArray(Object[] A) {
        Object result = java.lang.reflect.Array.newInstance(A.getClass().getComponentType(), A.length);
        System.arraycopy(A, 0, result, 0, A.length);
        return result;
    }

    /**
     * Takes A as Object so it serves any array, primitive ones included; arraycopy throws if A is
     * not an array. The result has tgtLen slots of A's component type, with len elements copied
     * from src.
     */
    public static final Object copyArrayRange(Object A, int src, int len, int tgtLen) {
        Object result = java.lang.reflect.Array.newInstance(A.getClass().getComponentType(), tgtLen);
        System.arraycopy(A, src, result, 0, len);
        return result;
    }

    /**
     * Counts non-array elements through any depth of nested Object[]. A null tree gives 0, and
     * null elements count as leaves because null is not an instance of Object[]. Example: {x, {y,
     * z}, {}} gives 3.
     */
    public static final int countLeaves(Object[] tree) {
        int count = 0;
        if (tree != null) {
            for (int i = 0; i < tree.length; i++) {
                if (tree[i] instanceof Object[]) {
                    count += countLeaves((Object[]) tree[i]);
                } else {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Searches the whole array through the ranged form.
     */
    public static final int indexOf(Object[] A, Object target) {
        return indexOf(A, 0, A.length, target);
    }

    public static final int indexOf(Object[] A, int from, int len, Object target) {
        // endP1 is one past the last index checked; -1 means no element in the len slots from from
        // matched.
        int endP1 = len + from;
        for (int i = from; i < endP1; i++) {
            // Matching uses SqlValueConverter.valuesEqual rather than equals, so it follows that
            // converter's rules.
            if (SqlValueConverter.valuesEqual(A[i], target)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Non-null targets are matched with equalsIgnoreCase, so null entries in A never match them; a
     * null target goes to the Object search instead.
     */
    public static final int indexOfIgnoreCase(String[] A, String target) {
        if (target == null) {
            return indexOf(A, target);
        }
        for (int i = 0; i < A.length; i++) {
            if (target.equalsIgnoreCase(A[i])) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOf(int[] A, int target) {
        return indexOf(A, 0, A.length, target);
    }

    /**
     * Linear scan of len ints from from; the first match wins and -1 means none.
     */
    public static final int indexOf(int[] A, int from, int len, int target) {
        int endP1 = len + from;
        for (int i = from; i < endP1; i++) {
            if (A[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans from the end, so the highest matching index wins; -1 when the value is absent or A is
     * empty.
     */
    public static int lastIndexOf(int[] A, int target) {
        for (int i = A.length - 1; i >= 0; i--) {
            if (A[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Byte version of lastIndexOf: the highest matching index, or -1.
     */
    public static int lastIndexOf(byte[] A, byte target) {
        for (int i = A.length - 1; i >= 0; i--) {
            if (A[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOf(int[][] A, int[] target) {
        return indexOf(A, 0, A.length, target);
    }

    /**
     * Finds the first row in range whose contents equal target element by element.
     */
    public static final int indexOf(int[][] A, int from, int len, int[] target) {
        int endP1 = len + from;
        for (int i = from; i < endP1; i++) {
            // Rows of a different length are skipped before any element is read.
            if (A[i].length != target.length) {
                continue;
            }
            int j = 0;
            for (; j < target.length; j++) {
                if (A[i][j] != target[j]) {
                    break;
                }
            }
            // j reaches target.length only when the inner loop found no mismatch.
            if (j == target.length) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOf(byte[] A, byte target) {
        return indexOf(A, 0, A.length, target);
    }

    /**
     * Linear scan of len bytes from from; -1 when none match.
     */
    public static final int indexOf(byte[] A, int from, int len, byte target) {
        int endP1 = len + from;
        for (int i = from; i < endP1; i++) {
            if (A[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Char version of the ranged linear scan, with the same -1 result on no match.
     */
    public static final int indexOf(char[] A, int from, int len, char target) {
        int endP1 = len + from;
        for (int i = from; i < endP1; i++) {
            if (A[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /* return the first index of seq in comp, starting look at offset and only
     * looking within the next maxPos bytes */
    public static final int indexOfSequence(byte[] comp, int offset, int maxPos, byte[] seq) {
        // Negative offsets are clamped to 0 before the bounds check.
        offset = offset < 0 ? 0 : offset;
        // A window reaching past comp gives -1 at once, except when offset, maxPos and seq are all
        // zero-length, which gives 0.
        if (offset + maxPos > comp.length) {
            if (maxPos == 0 && offset == 0 && seq.length == 0) {
                return 0;
            }
            return -1;
        }
        // An empty seq matches at the window start.
        if (seq.length == 0) {
            return offset;
        }
        int i = offset;
        // c0P is the last start index at which seq still fits in the window. Example: offset 0,
        // maxPos 5, seq length 2 gives c0P 3.
        int c0P = offset + maxPos - seq.length;
    outer:
        while (true) {
            // Skips ahead to the next position whose byte equals seq's first byte.
            while (i <= c0P && comp[i] != seq[0]) {
                i++;
            }
            if (i > c0P) {
                return -1;
            }
            // Checks the remaining seq.length - 1 bytes; on the first mismatch the search resumes
            // one past i. Trace: comp {1,2,3,2,3}, seq {2,3}: i stops at 1, comp[2] equals seq[1],
            // so 1 is returned.
            int j = i + 1;
            int j_pasten = j + seq.length - 1;
            for (int k = 1; j < j_pasten; k++) {
                if (comp[j++] != seq[k]) {
                    i++;
                    continue outer;
                }
            }
            return i;
        }
    }

    /**
     * Returns negative, zero or positive; the order of the branches decides which rule applies
     * when the two types differ, and any pairing no branch accepts throws an SQLException from
     * SQLState naming ob1's class.
     */
    public static int compareObjects(Object ob1, Object ob2, String codePage) throws SQLException {
        if (ob1 == ob2) {
            return 0;
        }
        // null sorts below every value, so nulls come first in ascending sorts.
        if (ob1 == null || ob2 == null) {
            return ob1 == null ? -1 : 1;
        }

        // Two byte arrays compare as unsigned bytes through compareBytes.
        if ((ob1 instanceof byte[]) && (ob2 instanceof byte[])) {
            return compareBytes((byte[]) ob1, (byte[]) ob2);
        }

        // Two Integers compare exactly here; an Integer against another Number type falls through
        // to the double comparison below.
        if (ob1 instanceof Integer && ob2 instanceof Integer) {
            final int i1 = ((Number) ob1).intValue();
            final int i2 = ((Number) ob2).intValue();
            if (i1 == i2) {
                return 0;
            }
            if (i1 > i2) {
                return 1;
            }
            return -1;
        }

        // Only one side is a byte array here, so both are converted with toBytes in the code page
        // and compared as bytes; this test comes before the text test, so byte[] against String
        // compares bytes.
        if ((ob1 instanceof byte[])
                || (ob2 instanceof byte[])) {
            return compareBytes(SqlValueConverter.toBytes(ob1, codePage),
                    SqlValueConverter.toBytes(ob2, codePage));
        }
        // Any text-like or LOB operand turns both sides into char arrays with toCharArray, so a
        // String against a Number compares as text, not as a number.
        if ((ob1 instanceof char[])
                || (ob2 instanceof char[])
                || ob1 instanceof java.lang.String
                || ob2 instanceof java.lang.String
                || ob1 instanceof java.lang.StringBuffer
                || ob2 instanceof java.lang.StringBuffer
                || ob1 instanceof Blob
                || ob2 instanceof Blob
                || ob1 instanceof Clob
                || ob2 instanceof Clob) {
            return compareChars(SqlValueConverter.toCharArray(ob1, codePage), SqlValueConverter.toCharArray(ob2, codePage));
        } else if (ob1 instanceof Character && ob2 instanceof Character) {
            final char c1 = ((Character) ob1).charValue();
            final char c2 = ((Character) ob2).charValue();
            if (c1 == c2) return 0;
            return c1 > c2 ? 1 : -1;
        } else if (ob1 instanceof java.util.Date && ob2 instanceof java.util.Date) {
            final long time1 = ((java.util.Date) ob1).getTime();
            final long time2 = ((java.util.Date) ob2).getTime();
            if (time1 == time2) return 0;
            return time1 > time2 ? 1 : -1;
        } else if (ob1 instanceof java.lang.Number && ob2 instanceof java.lang.Number) {
            // Mixed Number types compare through doubleValue. Example: Integer 3 against Long 5
            // becomes 3.0 against 5.0 and returns -1.
            final double d1 = ((java.lang.Number) ob1).doubleValue();
            final double d2 = ((java.lang.Number) ob2).doubleValue();
            if (d1 == d2) return 0;
            return d1 > d2 ? 1 : -1;
        } else if (ob1 instanceof java.lang.Boolean && ob2 instanceof java.lang.Boolean) {
            final boolean b1 = ((java.lang.Boolean) ob1).booleanValue();
            final boolean b2 = ((java.lang.Boolean) ob2).booleanValue();
            if (b1 == b2) return 0;
            return b1 ? 1 : -1;
        } else if (ob1 instanceof Object[] && ob2 instanceof Object[]) {
            final Object[] O1 = (Object[]) ob1;
            final Object[] O2 = (Object[]) ob2;
            if (O1.length == O2.length) {
                int comp = 0;
                for (int i = 0; i < O1.length; i++) {
                    comp = compareObjects(O1[i], O2[i], codePage);
                    if (comp != 0) break;
                }
                return comp;
            } else {
                // Arrays of different length order by length alone, before any element is read.
                // Example: {9} against {1, 2} gives -1.
                return O1.length < O2.length ? -1 : 1;
            }
        } else
            throw SQLState.SQLException(ob1.getClass().getName() + " isn't comparable.", 139264);
    }


    /**
     * Returns 0 for the same reference, Integer.MIN_VALUE when only A is null and
     * Integer.MAX_VALUE when only B is null, else the ranged comparison over both whole arrays.
     */
    public static final int compareChars(char[] A, char[] B) {
        if (A == B) {
            return 0;
        }
        if (A == null) {
            return Integer.MIN_VALUE;
        }
        if (B == null) {
            return Integer.MAX_VALUE;
        }
        return compareChars(A, 0, A.length, B, 0, B.length);
    }

    /**
     * Compares a slice of A with all of B; a null B gives 0 when A is null too and
     * Integer.MAX_VALUE otherwise.
     */
    public static final int compareChars(char[] A, int srcA, int lenA, char[] B) {
        if (B == null) {
            return A == null ? 0 : Integer.MAX_VALUE;
        }
        return compareChars(A, srcA, lenA, B, 0, B.length);
    }

    public static final int compareChars(char[] A, int srcA, int lenA, char[] B, int srcB, int lenB) {
        // c is the shared prefix length; the first differing pair returns its char code
        // difference. Example: "abc" against "abd" returns 'c' - 'd', which is -1.
        int c = lenA < lenB ? lenA : lenB;
        while (c-- > 0) {
            final int b = (((int) A[srcA++]) - ((int) B[srcB++]));
            if (b != 0) {
                return b;
            }
        }
        // With the whole common prefix equal, length decides: equal lengths give 0 and the longer
        // side wins with Integer.MAX_VALUE or Integer.MIN_VALUE, so callers should test only the
        // sign.
        if (lenA == lenB) {
            return 0;
        }
        if (lenA > lenB) {
            return Integer.MAX_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Null equals only null, and arrays of different length are never equal.
     */
    public static final boolean equalBytes(byte[] A, byte[] B) {
        if (A == B) {
            return true;
        }
        if (A == null || B == null || A.length != B.length) {
            return false;
        }
        // Four-byte arrays are compared directly without the loop.
        if (A.length == 4) {
            return A[0] == B[0] && A[1] == B[1] && A[2] == B[2] && A[3] == B[3];
        }
        // Walks from the last byte down and returns false on the first difference.
        int i = A.length;
        while (i-- > 0)
            if (A[i] != B[i]) return false;
        return true;
    }

    /**
     * Same null rules as compareChars: same reference gives 0, null A gives Integer.MIN_VALUE,
     * null B gives Integer.MAX_VALUE.
     */
    public static final int compareBytes(byte[] A, byte[] B) {
        if (A == B) {
            return 0;
        }
        if (A == null) {
            return Integer.MIN_VALUE;
        }
        if (B == null) {
            return Integer.MAX_VALUE;
        }
        return compareBytes(A, 0, A.length, B, 0, B.length);
    }

    /**
     * Compares a slice of A with all of B; a null B gives 0 when A is also null, else
     * Integer.MAX_VALUE.
     */
    public static final int compareBytes(byte[] A, int srcA, int lenA, byte[] B) {
        if (B == null) {
            return A == null ? 0 : Integer.MAX_VALUE;
        }
        return compareBytes(A, srcA, lenA, B, 0, B.length);
    }

    /**
     * Compares all of A with a slice of B; a null A gives 0 when B is also null, else
     * Integer.MIN_VALUE.
     */
    public static final int compareBytes(byte[] A, byte[] B, int srcB, int lenB) {
        if (A == null) {
            return B == null ? 0 : Integer.MIN_VALUE;
        }
        return compareBytes(A, 0, A.length, B, srcB, lenB);
    }

    //returns lexicographic order in unsigned bytes
    public static final int compareBytes(byte[] A, int srcA, int lenA, byte[] B, int srcB, int lenB) {
        // Differences use bytes masked to 0..255, so 0x80 sorts above 0x7F. Example: A {0x01,
        // 0x90} against B {0x01, 0x10}: the second pair differs and 0x90 - 0x10 = 128 is returned.
        int c = lenA < lenB ? lenA : lenB;
        while (c-- > 0) {
            if (A[srcA] != B[srcB]) {
                return (0xff & A[srcA]) - (0xff & B[srcB]);
            }
            srcA++;
            srcB++;
        }
        if (lenA == lenB) {
            return 0;
        }
        // As in compareChars, a proper prefix is the smaller side, with MIN or MAX as the result.
        if (lenA > lenB) {
            return Integer.MAX_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    // compares data at offset with all bytes of ref, as unsigned bytes
    public static final int comparePrefix(byte[] data, int offset, byte[] ref) {
        // Compares exactly ref.length bytes of data from offset, so data must hold that many bytes
        // there; an empty ref always gives 0.
        int i = 0;
        int c = ref.length;
        while (c-- != 0) {
            if (data[offset] != ref[i]) {
                return (0xff & data[offset]) - (0xff & ref[i]);
            }
            offset++;
            i++;
        }
        return 0;
    }

    /**
     * Same null rules as compareBytes for the outer arrays.
     */
    public static final int compareByteArrays(byte[][] A, byte[][] B) {
        if (A == B) {
            return 0;
        }
        if (A == null) {
            return Integer.MIN_VALUE;
        }
        if (B == null) {
            return Integer.MAX_VALUE;
        }
        // Equal-length arrays compare row by row with compareBytes; arrays of different length
        // compare by length alone and give -1 or 1, not the MIN or MAX values compareBytes uses.
        if (A.length == B.length) {
            int comp = 0;
            for (int i = 0; i < A.length; i++) {
                comp = compareBytes(A[i], B[i]);
                if (comp != 0) break;
            }
            return comp;
        } else {
            return A.length < B.length ? -1 : 1;
        }
    }

    public static final boolean containsInt(int[] A, int t) {
        return containsInt(A, 0, A.length, t);
    }

    /**
     * Checks lenA elements from srcA, so the range must lie inside A.
     */
    public static final boolean containsInt(int[] A, int srcA, int lenA, int t) {
        for (int i = 0; i < lenA; i++) {
            if (A[srcA + i] == t) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts each inner row on its own; the order of the rows is not changed, and null rows are
     * skipped.
     */
    public static void sort(int[][] a) {
        if (a != null) for (int i = 0; i < a.length; i++) sort(a[i]);
    }

    public static void sort(int[] a) {
        if (a != null) sortRange(a, 0, a.length);
    }

    /**
     * Ascending three-way quicksort of x[off .. off+len). Values equal to the pivot gather at both
     * ends during partitioning and then move to the middle, so runs of duplicates are never sorted
     * again.
     */
    public static void sortRange(int[] x, int off, int len) {
        // Insertion sort on smallest arrays
        if (len < 7) {
            // Ranges under 7 elements use insertion sort, swapping each element left while its
            // neighbour is larger.
            for (int i = off; i < len + off; i++)
                for (int j = i; j > off && x[j - 1] > x[j]; j--)
                    swapInt(x, j, j - 1);
            return;
        }

        // Choose a partition element, v
        int m = off + len / 2;       // Small arrays, middle element
        // Pivot choice: the middle element when len is exactly 7, the median of first, middle and
        // last for 8 to 40, and a median of three medians over nine spread samples above 40.
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {        // Big arrays, pseudomedian of 9
                // s spaces the nine samples; for len 80, s is 10, so the low samples are off, off
                // + 10 and off + 20.
                int s = len / 8;
                l = medianOfThree(x, l, l + s, l + 2 * s);
                m = medianOfThree(x, m - s, m, m + s);
                n = medianOfThree(x, n - 2 * s, n - s, n);
            }
            m = medianOfThree(x, l, m, n); // Mid-size, med of 3
        }
        // v keeps the pivot value, not its index, because later swaps move the pivot's slot.
        int v = x[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        // During the loop off..a-1 hold values equal to v, a..b-1 smaller ones, c+1..d larger ones
        // and d+1..end equal ones; b walks right and c walks left until they cross.
        while (true) {
            // Values equal to v are swapped into the left equal block at a, which then grows.
            while (b <= c && x[b] <= v) {
                if (x[b] == v)
                    swapInt(x, a++, b);
                b++;
            }
            // Mirrors the left scan: equal values go into the right equal block at d.
            while (c >= b && x[c] >= v) {
                if (x[c] == v)
                    swapInt(x, c, d--);
                c--;
            }
            if (b > c)
                break;
            // Here x[b] is larger and x[c] smaller than v, so swapping them lets both scans go on.
            swapInt(x, b++, c--);
        }

        // Swap partition elements back to middle
        int s, n = off + len;
        // Moves the left equal block next to the smaller-value block by swapping it with that
        // block's tail; s is the smaller of the two sizes, so only s swaps are needed. Example: 2
        // equal and 5 smaller values give s 2.
        s = Math.min(a - off, b - a);
        swapRangeInt(x, off, b - s, s);
        // Same move for the right equal block: n - d - 1 is its size and d - c the size of the
        // larger-value block.
        s = Math.min(d - c, n - d - 1);
        swapRangeInt(x, b, n - s, s);

        // Recursively sort non-partition-elements
        if ((s = b - a) > 1)
            sortRange(x, off, s);
        // b - a smaller values now sit from off and d - c larger values end at n; only those two
        // ranges are sorted again, and a range of one needs no work.
        if ((s = d - c) > 1)
            sortRange(x, n - s, s);
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swapInt(int x[], int a, int b) {
        int t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    private static void swapRangeInt(int x[], int a, int b, int n) {
        for (int i = 0; i < n; i++, a++, b++)
            swapInt(x, a, b);
    }

    /**
     * Returns the index of the median of the three indexed ints.
     */
    private static int medianOfThree(int[] x, int a, int b, int c) {
        // Picks the index holding the middle value of x[a], x[b] and x[c] with at most three
        // comparisons.
        return (x[a] < x[b] ?
                (x[b] < x[c] ? b : x[a] < x[c] ? c : a) :
                (x[b] > x[c] ? b : x[a] > x[c] ? c : a));
    }

    public static int binarySearch(int[] a, int key) {
        return binarySearch(a, 0, a.length, key);
    }

    /**
     * Searches num elements of the specified sorted array, starting at
     * fromIndex, for the specified value using the binary search algorithm.
     *
     * @param a         the array to be searched.
     * @param fromIndex the index of the first element to be searched.
     * @param num       the number of elements to be searched.
     * @param key       the value to be searched for.
     * @return index of the search key, if it is contained in the range;
     * otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>.
     */
    protected static int binarySearch(int[] a, int fromIndex, int num, int key) {
        // Searches num elements from fromIndex, which must be sorted ascending; with duplicates
        // any matching index may come back.
        int low = fromIndex;
        int high = fromIndex + num - 1;

        while (low <= high) {
            final int mid = (low + high) / 2;
            final int midVal = a[mid];

            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid; // key found
        }
        // low is the insertion point when the loop ends. Example: a {1,3,5}, key 4: mid 1 holds 3
        // so low becomes 2; mid 2 holds 5 so high becomes 1; -3 is returned, meaning insert at
        // index 2. A negative result r maps back to index -r - 1.
        return -(low + 1);  // key not found.
    }

    /**
     * Same search and result encoding over longs.
     */
    public static int binarySearch(long[] a, int fromIndex, int num, long key) {
        int low = fromIndex;
        int high = fromIndex + num - 1;
        while (low <= high) {
            final int mid = (low + high) / 2;
            final long midVal = a[mid];

            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found.
    }

    /**
     * Sorts the rows into the unsigned lexicographic order of compareBytes; a null row sorts first
     * because compareBytes ranks a null first argument lowest.
     */
    public static void sort(byte[][] a) {
        sortRange(a, 0, a.length);
    }

    /**
     * Same three-way quicksort as the int version, ordered by compareBytes; only row references
     * move, never the bytes inside them.
     */
    public static void sortRange(byte[][] x, int off, int len) {
        // Insertion sort on smallest arrays
        if (len < 7) {
            for (int i = off; i < len + off; i++)
                for (int j = i; j > off && compareBytes(x[j - 1], x[j]) > 0; j--)
                    swapByteRows(x, j, j - 1);
            return;
        }

        // Choose a partition element, v
        int m = off + len / 2;       // Small arrays, middle element
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {        // Big arrays, pseudomedian of 9
                int s = len / 8;
                l = medianOfThree(x, l, l + s, l + 2 * s);
                m = medianOfThree(x, m - s, m, m + s);
                n = medianOfThree(x, n - 2 * s, n - s, n);
            }
            m = medianOfThree(x, l, m, n); // Mid-size, med of 3
        }
        byte[] v = x[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        while (true) {
            // byte compare
            int comp = 0;
            // comp keeps each comparison so equality can be tested without comparing twice.
            while (b <= c && (comp = compareBytes(x[b], v)) <= 0) {
                if (comp == 0) {
                    swapByteRows(x, a++, b);
                }
                b++;
            }
            while (c >= b && (comp = compareBytes(x[c], v)) >= 0) {
                if (comp == 0) {
                    swapByteRows(x, c, d--);
                }
                c--;
            }
            if (b > c) {
                break;
            }
            swapByteRows(x, b++, c--);
        }

        // Swap partition elements back to middle
        int s, n = off + len;
        s = Math.min(a - off, b - a);
        swapRangeByteRows(x, off, b - s, s);
        s = Math.min(d - c, n - d - 1);
        swapRangeByteRows(x, b, n - s, s);

        // Recursively sort non-partition-elements
        if ((s = b - a) > 1) {
            sortRange(x, off, s);
        }
        if ((s = d - c) > 1) {
            sortRange(x, n - s, s);
        }
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swapByteRows(byte[][] x, int a, int b) {
        // Swaps references only; the byte arrays themselves are not copied.
        byte[] t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    private static void swapRangeByteRows(byte[][] x, int a, int b, int n) {
        for (int i = 0; i < n; i++, a++, b++)
            swapByteRows(x, a, b);
    }

    /**
     * Returns the index of the median of the three indexed byte arrays.
     */
    private static int medianOfThree(byte[][] x, int a, int b, int c) {
        // Median of three rows by compareBytes, with the same branch layout as the int version.
        return (compareBytes(x[a], x[b]) < 0 ?
                (compareBytes(x[b], x[c]) < 0 ? b : compareBytes(x[a], x[c]) < 0 ? c : a) :
                (compareBytes(x[b], x[c]) > 0 ? b : compareBytes(x[a], x[c]) > 0 ? c : a));
    }

    /* sort both arrays parallel to each other.
    * swap both key and value when swapping key */
    public static void sort(int[] key, Object[] value, int off, int len) {
        // Insertion sort on smallest arrays
        if (len < 7) {
            // Every move of key is matched in value through swapParallel, so value[i] stays paired
            // with key[i] while the keys are put in ascending order.
            for (int i = off; i < len + off; i++)
                for (int j = i; j > off && key[j - 1] > key[j]; j--)
                    swapParallel(key, value, j, j - 1);
            return;
        }

        // Choose a partition element, v
        int m = off + len / 2;       // Small arrays, middle element
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {        // Big arrays, pseudomedian of 9
                int s = len / 8;
                l = medianOfThree(key, l, l + s, l + 2 * s);
                m = medianOfThree(key, m - s, m, m + s);
                n = medianOfThree(key, n - 2 * s, n - s, n);
            }
            m = medianOfThree(key, l, m, n); // Mid-size, med of 3
        }
        // Only the keys decide the order; the values move along with them.
        int v = key[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        while (true) {
            while (b <= c && key[b] <= v) {
                if (key[b] == v)
                    swapParallel(key, value, a++, b);
                b++;
            }
            while (c >= b && key[c] >= v) {
                if (key[c] == v)
                    swapParallel(key, value, c, d--);
                c--;
            }
            if (b > c)
                break;
            swapParallel(key, value, b++, c--);
        }

        // Swap partition elements back to middle
        int s, n = off + len;
        s = Math.min(a - off, b - a);
        swapRangeParallel(key, value, off, b - s, s);
        s = Math.min(d - c, n - d - 1);
        swapRangeParallel(key, value, b, n - s, s);

        // Recursively sort non-partition-elements
        if ((s = b - a) > 1)
            sort(key, value, off, s);
        if ((s = d - c) > 1)
            sort(key, value, n - s, s);
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swapParallel(int x[], Object[] t, int a, int b) {
        // Swaps both the key and its value at the same two indices so their pairing holds.
        int tx = x[a];
        x[a] = x[b];
        x[b] = tx;
        Object to = t[a];
        t[a] = t[b];
        t[b] = to;
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    private static void swapRangeParallel(int x[], Object[] t, int a, int b, int n) {
        for (int i = 0; i < n; i++, a++, b++)
            swapParallel(x, t, a, b);
    }

    /**
     * Sorts v ascending by compareObjects and moves vv in step, so vv[i] stays paired with v[i];
     * vv is indexed like v and must cover the same range.
     */
    public static void sort(Object[] v, Object[] vv, int off, int len, String codePage) throws SQLException {
        // Insertion sort on smallest arrays
        if (len < 7) {
            for (int i = off; i < len + off; i++)
                for (int j = i; j > off && compareObjects(v[j - 1], v[j], codePage) > 0; j--)
                    swapParallel(v, vv, j, j - 1);
            return;
        }

        // Choose a partition element, v
        int m = off + len / 2;       // Small arrays, middle element
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {        // Big arrays, pseudomedian of 9
                int s = len / 8;
                l = medianOfThree(v, l, l + s, l + 2 * s, codePage);
                m = medianOfThree(v, m - s, m, m + s, codePage);
                n = medianOfThree(v, n - 2 * s, n - s, n, codePage);
            }
            m = medianOfThree(v, l, m, n, codePage); // Mid-size, med of 3
        }
        // The pivot is held in w because the name v is taken by the key array.
        Object w = v[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        while (true) {
            while (b <= c && compareObjects(v[b], w, codePage) <= 0) {
                if (v[b] == w)
                    swapParallel(v, vv, a++, b);
                b++;
            }
            while (c >= b && compareObjects(v[c], w, codePage) >= 0) {
                if (v[c] == w)
                    swapParallel(v, vv, c, d--);
                c--;
            }
            if (b > c)
                break;
            swapParallel(v, vv, b++, c--);
        }

        // Swap partition elements back to middle
        int s, n = off + len;
        s = Math.min(a - off, b - a);
        swapRangeParallel(v, vv, off, b - s, s);
        s = Math.min(d - c, n - d - 1);
        swapRangeParallel(v, vv, b, n - s, s);

        // Recursively sort non-partition-elements
        if ((s = b - a) > 1)
            sort(v, vv, off, s, codePage);
        if ((s = d - c) > 1)
            sort(v, vv, n - s, s, codePage);
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swapParallel(Object x[], Object[] t, int a, int b) {
        // Swaps the key and its paired value at the same two indices.
        Object tx = x[a];
        x[a] = x[b];
        x[b] = tx;
        Object to = t[a];
        t[a] = t[b];
        t[b] = to;
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    private static void swapRangeParallel(Object x[], Object[] t, int a, int b, int n) {
        for (int i = 0; i < n; i++, a++, b++)
            swapParallel(x, t, a, b);
    }

    /**
     * Sorts an array of values into ascending order as defined by compareObjects.
     *
     * @param a
     * @param codePage a code page to decode byte[] into char[]
     * @throws SQLException is thrown if objects are not sortable.
     */
    public static void sort(Object[] a, String codePage) throws SQLException {
        // Sorts the whole array by compareObjects, so nulls go first and values it cannot compare
        // throw.
        sort(a, 0, a.length, codePage);
    }

    /**
     * Sorts a range of an array of values into ascending order as defined by
     * compareObjects.
     *
     * @param x The object array to be sorted
     * @throws SQLException thrown if objects are not sortable.
     */
    public static void sort(Object[] x, int off, int len, String codePage) throws SQLException {
        // Insertion sort on smallest arrays
        if (len < 7) {
            for (int i = off; i < len + off; i++)
                for (int j = i; j > off && compareObjects(x[j - 1], x[j], codePage) > 0; j--)
                    swap(x, j, j - 1);
            return;
        }

        // Choose a partition element, v
        int m = off + len / 2;       // Small arrays, middle element
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {        // Big arrays, pseudomedian of 9
                int s = len / 8;
                l = medianOfThree(x, l, l + s, l + 2 * s, codePage);
                m = medianOfThree(x, m - s, m, m + s, codePage);
                n = medianOfThree(x, n - 2 * s, n - s, n, codePage);
            }
            m = medianOfThree(x, l, m, n, codePage); // Mid-size, med of 3
        }
        Object v = x[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        while (true) {
            int comp;
            // Each element is compared once per scan step, and the saved result sends equal ones
            // to the end blocks.
            while (b <= c && (comp = compareObjects(x[b], v, codePage)) <= 0) {
                if (comp == 0)
                    swap(x, a++, b);
                b++;
            }
            while (c >= b && (comp = compareObjects(x[c], v, codePage)) >= 0) {
                if (comp == 0)
                    swap(x, c, d--);
                c--;
            }
            if (b > c)
                break;
            swap(x, b++, c--);
        }

        // Swap partition elements back to middle
        int s, n = off + len;
        s = Math.min(a - off, b - a);
        swapRange(x, off, b - s, s);
        s = Math.min(d - c, n - d - 1);
        swapRange(x, b, n - s, s);

        // Recursively sort non-partition-elements
        if ((s = b - a) > 1)
            sort(x, off, s, codePage);
        if ((s = d - c) > 1)
            sort(x, n - s, s, codePage);
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swap(Object x[], int a, int b) {
        // Swaps two references in place.
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    private static void swapRange(Object x[], int a, int b, int n) {
        for (int i = 0; i < n; i++, a++, b++)
            swap(x, a, b);
    }

    /**
     * Returns the index of the median of the three indexed objects.
     */
    private static int medianOfThree(Object[] x, int a, int b, int c, String codePage) throws SQLException {
        // Median of three by compareObjects, which may throw for values it cannot compare.
        return (compareObjects(x[a], x[b], codePage) < 0 ?
                (compareObjects(x[b], x[c], codePage) < 0 ?
                        b :
                        compareObjects(x[a], x[c], codePage) < 0 ? c : a) :
                (compareObjects(x[b], x[c], codePage) > 0 ?
                        b : compareObjects(x[a], x[c], codePage) > 0 ?
                        c : a));
    }

    /**
     * Searches the whole array; it must be ordered by compareObjects with the same code page.
     */
    public static int binarySearch(Object[] a, Object key, String codePage) throws SQLException {
        return binarySearch(a, 0, a.length, key, codePage);
    }

    /**
     * Searches a range of the specified sorted array of Objects for the
     * specified object using the binary search algorithm. If the range contains
     * multiple elements equal to the specified object, there is no guarantee
     * which one will be found.
     *
     * @param a         the array to be searched
     * @param fromIndex the index of the first element to be searched
     * @param toIndex   the number of elements to be searched
     * @param key       the value to be searched for
     * @return index of the search key, if it is contained in the range;
     * otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>.
     * @throws SQLException if the values are not comparable.
     * @see #sort(Object[], int, int, String)
     */
    protected static int binarySearch(Object[] a, int fromIndex, int toIndex, Object key, String codePage) throws SQLException {
        int low = fromIndex;
        // The third argument is a count, not an end index: high is fromIndex + count - 1.
        int high = fromIndex + toIndex - 1;

        while (low <= high) {
            final int mid = (low + high) / 2;
            // a must be ordered by compareObjects with the same code page, as sort(Object[],
            // String) leaves it.
            final int c = compareObjects(a[mid], key, codePage);
            if (c < 0)
                low = mid + 1;
            else if (c > 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found.
    }

    /**
     * Searches the sorted object list for the key.
     *
     * @param a         list of sorted objects to be searched
     * @param key       value which needs to be found
     * @param codePage  code page for decoding byte[] data into chars
     * @return index of a found element or -(insertion point) - 1 if the element is not found.
     * @throws SQLException if anything goes wrong with comparison.
     */
    public static int binarySearch(ObjectList a, Object key, String codePage) throws SQLException {
        // Searches every element of the list, from 0 to size().
        return binarySearch(a, 0, a.size(), key, codePage);
    }

    public static int binarySearch(ObjectList a, int fromIndex, int toIndex, Object key, String codePage) throws SQLException {
        int low = fromIndex;
        int high = fromIndex + toIndex - 1;

        while (low <= high) {
            final int mid = (low + high) / 2;
            // Elements are read through get; toIndex is again a count.
            final int c = compareObjects(a.get(mid), key, codePage);
            if (c < 0)
                low = mid + 1;
            else if (c > 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found.
    }

    public static int binarySearch(byte[][] A, byte[] k) {
        return binarySearch(A, 0, A.length, k);
    }

    /**
     * Rows must be in compareBytes order; toIndex counts rows from from.
     */
    public static int binarySearch(byte[][] A, int from, int toIndex, byte[] k) {
        int low = from;
        int high = from + toIndex - 1;

        while (low <= high) {
            final int mid = (low + high) / 2;
            final int c = compareBytes(A[mid], k);
            if (c < 0)
                low = mid + 1;
            else if (c > 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found.
    }

    /*
    * Binary search over toIndex fixed length records of reclen bytes in buf,
    * comparing the key with the bytes at key_pos of each record.
    * Throws if the search does not terminate, which indicates corrupted data.
    */
    public static int binarySearchRecords(byte[] buf, int key_pos, int toIndex, int reclen, byte[] key) throws SQLException {
        // Records are toIndex fixed-width slots of reclen bytes in buf; record i's key starts at i
        // * reclen + key_pos, and exactly key.length bytes are compared there.
        int low = 0;
        int high = toIndex - 1;
        int count = toIndex;
        while (low <= high) {
            final int mid = (low + high) / 2;
            // Example: reclen 8, key_pos 2 and mid 3 read key bytes from offset 26.
            final int c = compareBytes(buf, mid * reclen + key_pos, key.length, key, 0, key.length);
            if (c < 0)
                low = mid + 1;
            else if (c > 0)
                high = mid - 1;
            else return mid; // key found
            // count starts at toIndex and drops every pass, so the SQLException fires only if the
            // loop runs more than toIndex + 1 times without settling.
            if (count-- < 0) {
                throw SQLState.SQLException("Faind to use binary search for corrputed indexed data", 139264);
            }
        }
        return -(low + 1);  // key not found.
    }

    /* like binarySearchRecords, but always returns -(index after the last
    * record not greater than the key) - 1
    */
    public static int binarySearchRecordsUpper(byte[] buf, int key_pos, int toIndex, int reclen, byte[] key) throws SQLException {
        // Equal records also move low right, so at the end low is the first record whose key bytes
        // are greater than key. Example: keys {1,2,2,3}, key 2: low ends at 3 and -4 is returned.
        int low = 0;
        int high = toIndex - 1;
        int count = toIndex;
        while (low <= high) {
            final int mid = (low + high) / 2;
            final int c = compareBytes(buf, mid * reclen + key_pos, key.length, key, 0, key.length);

            if (c <= 0)
                low = mid + 1;
            else
                high = mid - 1;

            if (count-- < 0) {
                throw SQLState.SQLException("Faind to use binary search for corrputed indexed data", 139264);
            }
        }
        // The result is always negative; callers recover the index as -r - 1.
        return -(low + 1);
    }

    /* like binarySearchRecords, but always returns -(index of the first
    * record not less than the key) - 1
    */
    public static int binarySearchRecordsLower(byte[] buf, int key_pos, int toIndex, int reclen, byte[] key) throws SQLException {
        int low = 0;
        int high = toIndex - 1;
        int count = toIndex;
        while (low <= high) {
            final int mid = (low + high) / 2;
            final int c = compareBytes(buf, mid * reclen + key_pos, key.length, key, 0, key.length);

            // Equal records move high left, so low ends at the first record not less than key.
            // Example: keys {1,2,2,3}, key 2: low ends at 1 and -2 is returned.
            if (c < 0)
                low = mid + 1;
            else if (c >= 0)
                high = mid - 1;

            if (count-- < 0) {
                throw SQLState.SQLException("Faind to use binary search for corrputed indexed data", 139264);
            }
        }
        return -(low + 1);
    }

    /* Binary search where the offset of the n-th entry in buf is given by idx. */
    public static int binarySearchIndexed(byte[] buf, int key_pos, int toIndex, IntTransformer idx, byte[] key) throws SQLException {
        // Entry mid starts at idx.transform(mid), so entries need not sit at fixed strides, but
        // their keys must rise with their entry number.
        int low = 0;
        int high = toIndex - 1;
        int count = toIndex;
        while (low <= high) {
            final int mid = (low + high) / 2;
            final int c = compareBytes(buf, idx.transform(mid) + key_pos, key.length, key, 0, key.length);
            if (c < 0)
                low = mid + 1;
            else if (c > 0)
                high = mid - 1;
            else return mid; // key found
            if (count-- < 0) {
                throw SQLState.SQLException("Faind to use binary search for corrputed indexed data", 139264);
            }
        }
        return -(low + 1);  // key not found.
    }

    public static int binarySearchIndexedNegated(byte[] buf, int key_pos, int toIndex, IntTransformer idx, byte[] key) throws SQLException {
        int low = 0;
        int high = toIndex - 1;
        int count = toIndex;
        while (low <= high) {
            final int mid = (low + high) / 2;
            // The comparison is negated, which suits entries stored in descending unsigned byte
            // order; the found index and the -(low + 1) encoding work as in the ascending form.
            final int c = -compareBytes(buf, idx.transform(mid) + key_pos, key.length, key, 0, key.length);
            if (c < 0)
                low = mid + 1;
            else if (c > 0)
                high = mid - 1;
            else return mid; // key found
            if (count-- < 0) {
                throw SQLState.SQLException("Faind to use binary search for corrputed indexed data", 139264);
            }
        }
        return -(low + 1);  // key not found.
    }

    public static int binarySearchIndexedUpper(byte[] buf, int key_pos, int toIndex, IntTransformer idx, byte[] key) throws SQLException {
        int low = 0;
        int high = toIndex - 1;
        int count = toIndex;
        while (low <= high) {
            final int mid = (low + high) / 2;
            final int c = compareBytes(buf, idx.transform(mid) + key_pos, key.length, key, 0, key.length);
            // Upper bound over indexed entries: equal keys move low right, so low ends at the
            // first entry greater than key.
            if (c <= 0)
                low = mid + 1;
            else
                high = mid - 1;

            if (count-- < 0) {
                throw SQLState.SQLException("Faind to use binary search for corrputed indexed data", 139264);
            }
        }
        return -(low + 1);
    }

    public static int binarySearchIndexedNegatedUpper(byte[] buf, int key_pos, int toIndex, IntTransformer idx, byte[] key) throws SQLException {
        int low = 0;
        int high = toIndex - 1;
        int count = toIndex;
        while (low <= high) {
            final int mid = (low + high) / 2;
            final int c = -compareBytes(buf, idx.transform(mid) + key_pos, key.length, key, 0, key.length);
            // Upper bound for descending entries: with the sign flipped, low ends at the first
            // entry whose key is smaller than key.
            if (c <= 0)
                low = mid + 1;
            else
                high = mid - 1;
            if (count-- < 0) {
                throw SQLState.SQLException("Faind to use binary search for corrputed indexed data", 139264);
            }
        }
        return -(low + 1);
    }

    public static int binarySearchIndexedLower(byte[] buf, int key_pos, int toIndex, IntTransformer idx, byte[] key) throws SQLException {
        int low = 0;
        int high = toIndex - 1;
        int count = toIndex;
        while (low <= high) {
            final int mid = (low + high) / 2;
            // Lower bound over indexed entries: low ends at the first entry not less than key.
            final int c = compareBytes(buf, idx.transform(mid) + key_pos, key.length, key, 0, key.length);
            if (c < 0)
                low = mid + 1;
            else if (c >= 0)
                high = mid - 1;

            if (count-- < 0) {
                throw SQLState.SQLException("Faind to use binary search for corrputed indexed data", 139264);
            }
        }
        return -(low + 1);
    }

    public static int binarySearchIndexedNegatedLower(byte[] buf, int key_pos, int toIndex, IntTransformer idx, byte[] key) throws SQLException {
        int low = 0;
        int high = toIndex - 1;
        int count = toIndex;
        while (low <= high) {
            final int mid = (low + high) / 2;
            // Lower bound for descending entries: low ends at the first entry not greater than
            // key.
            final int c = -compareBytes(buf, idx.transform(mid) + key_pos, key.length, key, 0, key.length);
            if (c < 0)
                low = mid + 1;
            else if (c >= 0)
                high = mid - 1;
            if (count-- < 0) {
                throw SQLState.SQLException("Faind to use binary search for corrputed indexed data", 139264);
            }
        }
        return -(low + 1);
    }

    /**
     * Sorts every row of a by the given columns through sortRange.
     */
    public static void sort(Object[] a, int[] orderby_colpos, boolean[] descending, String codePage) throws SQLException {
        sortRange(a, 0, a.length, orderby_colpos, descending, codePage);
    }

    /**
     * Sorts the specified range of the specified array of rows by the given
     * columns. Each value should be a database row of type Object[].
     *
     * @param a
     * @param offset          the first element to be sorted
     * @param lenA            the number of elements to be sorted
     * @param orderby_colpos  the column positions to compare
     * @param descending      per column, whether its order is reversed
     * @throws SQLException if objects are not comparable.
     */
    public static void sortRange(Object[] a, int offset, int lenA, int[] orderby_colpos, boolean[] descending, String codePage) throws SQLException {
        // Insertion sort on smallest arrays
        if (lenA < 7) {
            // Each element must be an Object[] row, since compareRows casts it; order comes from
            // the listed columns in turn.
            for (int i = offset; i < lenA + offset; i++)
                for (int j = i; j > offset && compareRows(a[j - 1], a[j], orderby_colpos, descending, codePage) > 0; j--)
                    swap(a, j, j - 1);
            return;
        }

        // Choose a partition element, v
        int m = offset + lenA / 2;       // Small arrays, middle element
        if (lenA > 7) {
            int l = offset;
            int n = offset + lenA - 1;
            if (lenA > 40) {        // Big arrays, pseudomedian of 9
                int s = lenA / 8;
                l = medianOfThree(a, l, l + s, l + 2 * s, orderby_colpos, descending, codePage);
                m = medianOfThree(a, m - s, m, m + s, orderby_colpos, descending, codePage);
                n = medianOfThree(a, n - 2 * s, n - s, n, orderby_colpos, descending, codePage);
            }
            m = medianOfThree(a, l, m, n, orderby_colpos, descending, codePage); // Mid-size, med of 3
        }
        Object v = a[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int b = offset, c = offset + lenA - 1;
        // aPos plays the role of a in the other sorts, since the name a is taken by the array.
        int aPos = b, d = c;

        while (true) {
            int cm = 0;
            // cm keeps the row comparison so equal rows go to the end blocks without a second
            // compare.
            while (b <= c && (cm = compareRows(a[b], v, orderby_colpos, descending, codePage)) <= 0) {
                if (cm == 0)
                    swap(a, aPos++, b);
                b++;
            }
            while (c >= b && (cm = compareRows(a[c], v, orderby_colpos, descending, codePage)) >= 0) {
                if (cm == 0)
                    swap(a, c, d--);
                c--;
            }
            if (b > c)
                break;
            swap(a, b++, c--);
        }

        // Swap partition elements back to middle
        int s, n = offset + lenA;
        s = Math.min(aPos - offset, b - aPos);
        swapRange(a, offset, b - s, s);
        s = Math.min(d - c, n - d - 1);
        swapRange(a, b, n - s, s);

        // Recursively sort non-partition-elements
        if ((s = b - aPos) > 1)
            sortRange(a, offset, s, orderby_colpos, descending, codePage);
        if ((s = d - c) > 1)
            sortRange(a, n - s, s, orderby_colpos, descending, codePage);
    }

    /**
     * Median of three rows by compareRows, laid out as in the other medians.
     */
    private static int medianOfThree(Object[] a, int b, int m, int c, int[] orderby_colpos, boolean[] descending, String codePage) throws SQLException {
        return (compareRows(a[b], a[m], orderby_colpos, descending, codePage) < 0 ?
                (compareRows(a[m], a[c], orderby_colpos, descending, codePage) < 0 ?
                        m :
                        compareRows(a[b], a[c], orderby_colpos, descending, codePage) < 0 ? c : b) :
                (compareRows(a[m], a[c], orderby_colpos, descending, codePage) > 0 ?
                        m : compareRows(a[b], a[c], orderby_colpos, descending, codePage) > 0 ?
                        c : b));
    }

    /**
     * The casts make any element that is not an Object[] throw ClassCastException.
     */
    private static int compareRows(Object ob1, Object ob2, int[] orderby_colpos, boolean[] descending, String codePage) throws SQLException {
        return compareRowsByColumns((Object[]) ob1, (Object[]) ob2, orderby_colpos, descending, codePage);
    }

    /* compare two table rows - for order by */
    private static int compareRowsByColumns(Object[] row1, Object[] row2, int[] orderby_colpos, boolean[] descending, String codePage) throws SQLException {
        // Columns are tried in orderby_colpos order; the first nonzero result decides and is
        // negated when that column's descending flag is set, so descending needs an entry for
        // every listed column. Example: columns {2, 0}, descending {true, false}: rows equal in
        // column 2 fall back to column 0 ascending.
        int comp = 0;
        for (int c = 0; c < orderby_colpos.length; c++) {
            comp = compareObjects(row1[orderby_colpos[c]], row2[orderby_colpos[c]], codePage);
            if (comp == 0)
                continue;
            if (descending[c]) {
                comp = -comp;
            }
            break;
        }
        return comp;
    }

    /**
     * The same row sort over an ObjectList, using get and set through the list for every
     * access.
     */
    public static void sortRange(ObjectList a, int offset, int lenA, int[] orderby_colpos, boolean[] descending, String codePage) throws SQLException {
        // Insertion sort on smallest arrays
        if (lenA < 7) {
            // Same row sort as the Object[] form, but every read and write goes through get and
            // set on the list.
            for (int i = offset; i < lenA + offset; i++)
                for (int j = i; j > offset && compareRows(a.get(j - 1), a.get(j), orderby_colpos, descending, codePage) > 0; j--)
                    swap(a, j, j - 1);
            return;
        }

        // Choose a partition element, v
        int m = offset + lenA / 2;       // Small arrays, middle element
        if (lenA > 7) {
            int l = offset;
            int n = offset + lenA - 1;
            if (lenA > 40) {        // Big arrays, pseudomedian of 9
                int s = lenA / 8;
                l = medianOfThree(a, l, l + s, l + 2 * s, orderby_colpos, descending, codePage);
                m = medianOfThree(a, m - s, m, m + s, orderby_colpos, descending, codePage);
                n = medianOfThree(a, n - 2 * s, n - s, n, orderby_colpos, descending, codePage);
            }
            m = medianOfThree(a, l, m, n, orderby_colpos, descending, codePage); // Mid-size, med of 3
        }
        // The pivot row is read once; later swaps may move its slot but v keeps the row.
        Object v = a.get(m);

        // Establish Invariant: v* (<v)* (>v)* v*
        int b = offset, c = offset + lenA - 1;
        int aPos = b, d = c;
        while (true) {
            int cm = 0;
            while (b <= c && (cm = compareRows(a.get(b), v, orderby_colpos, descending, codePage)) <= 0) {
                if (cm == 0)
                    swap(a, aPos++, b);
                b++;
            }
            while (c >= b && (cm = compareRows(a.get(c), v, orderby_colpos, descending, codePage)) >= 0) {
                if (cm == 0)
                    swap(a, c, d--);
                c--;
            }
            if (b > c)
                break;
            swap(a, b++, c--);
        }

        // Swap partition elements back to middle
        int s, n = offset + lenA;
        s = Math.min(aPos - offset, b - aPos);
        swapRange(a, offset, b - s, s);
        s = Math.min(d - c, n - d - 1);
        swapRange(a, b, n - s, s);

        // Recursively sort non-partition-elements
        if ((s = b - aPos) > 1)
            sortRange(a, offset, s, orderby_colpos, descending, codePage);
        if ((s = d - c) > 1)
            sortRange(a, n - s, s, orderby_colpos, descending, codePage);
    }

    /**
     * Reads the first element before overwriting it so the two set calls exchange the entries.
     */
    private static void swap(ObjectList a, int aPos, int b) {
        final Object ob = a.get(aPos);
        a.set(aPos, a.get(b));
        a.set(b, ob);
    }

    private static void swapRange(ObjectList a, int aPos, int pos2, int lenA) {
        for (int i = 0; i < lenA; i++, aPos++, pos2++)
            swap(a, aPos, pos2);
    }

    /**
     * Median of three over list elements, read through get.
     */
    private static int medianOfThree(ObjectList a, int b, int m, int c, int[] orderby_colpos, boolean[] descending, String codePage) throws SQLException {
        return (compareRows(a.get(b), a.get(m), orderby_colpos, descending, codePage) < 0 ?
                (compareRows(a.get(m), a.get(c), orderby_colpos, descending, codePage) < 0 ?
                        m :
                        compareRows(a.get(b), a.get(c), orderby_colpos, descending, codePage) < 0 ? c : b) :
                (compareRows(a.get(m), a.get(c), orderby_colpos, descending, codePage) > 0 ?
                        m : compareRows(a.get(b), a.get(c), orderby_colpos, descending, codePage) > 0 ?
                        c : b));
    }


    /**
     * Sorts int rows by the given columns with the same quicksort; int[][] is passed to the
     * Object[] swap helpers, which move row references only.
     */
    public static void sortRange(int[][] vec, int offset, int lenA, int[] orderby_colpos, boolean[] descending) {
        // Insertion sort on smallest arrays
        if (lenA < 7) {
            for (int i = offset; i < lenA + offset; i++)
                for (int j = i; j > offset && compareIntRows(vec[j - 1], vec[j], orderby_colpos, descending) > 0; j--)
                    swap(vec, j, j - 1);
            return;
        }

        // Choose a partition element, v
        int m = offset + lenA / 2;       // Small arrays, middle element
        if (lenA > 7) {
            int l = offset;
            int n = offset + lenA - 1;
            if (lenA > 40) {        // Big arrays, pseudomedian of 9
                int s = lenA / 8;
                l = medianOfThree(vec, l, l + s, l + 2 * s, orderby_colpos, descending);
                m = medianOfThree(vec, m - s, m, m + s, orderby_colpos, descending);
                n = medianOfThree(vec, n - 2 * s, n - s, n, orderby_colpos, descending);
            }
            m = medianOfThree(vec, l, m, n, orderby_colpos, descending); // Mid-size, med of 3
        }
        int[] v = vec[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int b = offset, c = offset + lenA - 1;
        int aPos = b, d = c;
        while (true) {
            int cm = 0;
            while (b <= c && (cm = compareIntRows(vec[b], v, orderby_colpos, descending)) <= 0) {
                if (cm == 0)
                    swap(vec, aPos++, b);
                b++;
            }
            while (c >= b && (cm = compareIntRows(vec[c], v, orderby_colpos, descending)) >= 0) {
                if (cm == 0)
                    swap(vec, c, d--);
                c--;
            }
            if (b > c)
                break;
            swap(vec, b++, c--);
        }

        // Swap partition elements back to middle
        int s, n = offset + lenA;
        s = Math.min(aPos - offset, b - aPos);
        swapRange(vec, offset, b - s, s);
        s = Math.min(d - c, n - d - 1);
        swapRange(vec, b, n - s, s);

        // Recursively sort non-partition-elements
        if ((s = b - aPos) > 1)
            sortRange(vec, offset, s, orderby_colpos, descending);
        if ((s = d - c) > 1)
            sortRange(vec, n - s, s, orderby_colpos, descending);
    }

    /**
     * Median of three int rows by compareIntRows.
     */
    private static int medianOfThree(int[][] vec, int b, int m, int c, int[] orderby_colpos, boolean[] descending) {
        return (compareIntRows(vec[b], vec[m], orderby_colpos, descending) < 0 ?
                (compareIntRows(vec[m], vec[c], orderby_colpos, descending) < 0 ?
                        m :
                        compareIntRows(vec[b], vec[c], orderby_colpos, descending) < 0 ? c : b) :
                (compareIntRows(vec[m], vec[c], orderby_colpos, descending) > 0 ?
                        m : compareIntRows(vec[b], vec[c], orderby_colpos, descending) > 0 ?
                        c : b));
    }

    // compare two int rows by the given columns
    private static int compareIntRows(int[] row1, int[] row2, int[] orderby_colpos, boolean[] descending) {
        int comp = 0;
        for (int c = 0; c < orderby_colpos.length; c++) {
            final int d = row1[orderby_colpos[c]];
            final int v = row2[orderby_colpos[c]];
            // Compares by branching rather than subtraction, so extreme values such as
            // Integer.MIN_VALUE against 1 still give -1.
            comp = d == v ? 0 : d > v ? 1 : -1;
            if (comp == 0)
                continue;
            if (descending[c]) {
                comp = -comp;
            }
            break;
        }
        return comp;
    }

    /**
     * Same-length copy; null stays null.
     */
    public static final char[] copyChars(char[] A) {
        return A == null ? null : copyChars(A, 0, A.length, A.length);
    }

    /**
     * Allocates tgtLen chars and fills the first len from A at src; the rest stay zero.
     */
    public static final char[] copyChars(char[] A, int src, int len, int tgtLen) {
        char[] result = new char[tgtLen];
        System.arraycopy(A, src, result, 0, len);
        return result;
    }

    /**
     * Thin wrapper over System.arraycopy, which copies overlapping ranges of one array as if
     * through a temporary.
     */
    public static final void copyBytesInto(byte[] src, int from, byte[] tgt, int off, int len) {
        System.arraycopy(src, from, tgt, off, len);
    }

    /**
     * Writes src[from .. from+len) into tgt backwards. Example: src {1,2,3}, len 3 and off 0 give
     * tgt {3,2,1}.
     */
    public static final void copyBytesReversed(byte[] src, int from, byte[] tgt, int off, int len) {
        for (int i = 0; i < len; i++)
            tgt[off + (len - 1) - i] = src[from + i];
    }

    /**
     * Copies all of src into tgt at off; tgt needs room for src.length bytes there.
     */
    public static final void copyBytesInto(byte[] src, byte[] tgt, int off) {
        copyBytesInto(src, 0, tgt, off, src.length);
    }

    /**
     * Copies at most tgtLen bytes, so longer sources are cut short. Example: a 10-byte src with
     * tgtLen 4 copies 4 bytes.
     */
    public static final void copyBytesTruncated(byte[] src, byte[] tgt, int off, int tgtLen) {
        ArrayUtil.copyBytesInto(src, 0, tgt, off, src.length > tgtLen ? tgtLen : src.length);
    }

    /**
     * Result is exactly len long, taken from A at src.
     */
    public static final byte[] copyBytes(byte[] A, int src, int len) {
        byte[] result = new byte[len];
        System.arraycopy(A, src, result, 0, len);
        return result;
    }

    /**
     * Stops before the first endValue within len bytes, so the result excludes it; with none found
     * all len bytes are copied. Example: {'a','b',0,'c'} with endValue 0 gives {'a','b'}.
     */
    public static final byte[] copyBytesUntil(byte[] A, int src, int len, byte endValue) {
        int i = 0;
        while (i < len) {
            if (A[src + i] == endValue) {
                break;
            }
            i++;
        }
        return copyBytes(A, src, i);
    }

    /**
     * Exact-length char copy of len chars from src.
     */
    public static final char[] copyChars(char[] A, int src, int len) {
        char[] result = new char[len];
        System.arraycopy(A, src, result, 0, len);
        return result;
    }

    /**
     * Exact-length int copy of len ints from src.
     */
    public static final int[] copyInts(int[] A, int src, int len) {
        int[] result = new int[len];
        System.arraycopy(A, src, result, 0, len);
        return result;
    }

    /**
     * Exact-length long copy of len longs from src.
     */
    public static final long[] copyLongs(long[] A, int src, int len) {
        long[] result = new long[len];
        System.arraycopy(A, src, result, 0, len);
        return result;
    }

    /**
     * Exact-length boolean copy of len values from src.
     */
    public static final boolean[] copyBooleans(boolean[] A, int src, int len) {
        boolean[] result = new boolean[len];
        System.arraycopy(A, src, result, 0, len);
        return result;
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static final void swapBytes(byte val, byte[] A, int a, int b) {
        // val is a parameter used only as the temporary; the caller's variable is not changed.
        val = A[a];
        A[a] = A[b];
        A[b] = val;
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    public static final void swapBytesRange(byte[] A, int a, int b, int n) {
        // Swaps two ranges of n bytes element by element.
        byte val = 0;
        for (int i = 0; i < n; i++, a++, b++)
            swapBytes(val, A, a, b);
    }

    /**
     * Swaps x[a+i] with x[b+n-1-i] for i in 0 .. n-1.
     */
    public static final void reverseBytes(byte[] A, int a, int b, int n) {
        byte val = 0;
        // end is the last index of the second range. Example: a 0, b 4, n 2 swap index 0 with 5
        // and 1 with 4.
        final int end = b + (n - 1);
        for (int i = 0; i < n; i++)
            swapBytes(val, A, a + i, end - i);
    }

    /**
     * Reverse x[pos..(pos+len-1)] with x[pos+len-1 ... pos)].
     */
    public static final void reverseBytes(byte[] A, int pos, int len) {
        byte val = 0;
        final int end = pos + len - 1;
        // Only len / 2 swaps are made; the middle element of an odd length stays put. Example: pos
        // 0, len 5 swaps 0 with 4 and 1 with 3.
        final int n = len / 2;
        for (int i = 0; i < n; i++)
            swapBytes(val, A, pos + i, end - i);
    }

    /**
     * Reverse x[pos..(pos+len-1)] with x[pos+len-1 ... pos)].
     */
    public static final void reverseInts(int[] A, int pos, int len) {
        // Same half-length swap loop as reverseBytes, over ints.
        int val = 0;
        final int end = pos + len - 1;
        final int n = len / 2;
        for (int i = 0; i < n; i++)
            swapInts(val, A, pos + i, end - i);
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static final void swapInts(int val, int[] A, int a, int b) {
        val = A[a];
        A[a] = A[b];
        A[b] = val;
    }

    /**
     * Reverse x[pos..(pos+len-1)] with x[pos+len-1 ... pos)].
     */
    public static final void reverseLongs(long[] A, int pos, int len) {
        // Same half-length swap loop as reverseBytes, over longs.
        long val = 0;
        final int end = pos + len - 1;
        final int n = len / 2;
        for (int i = 0; i < n; i++)
            swapLongs(val, A, pos + i, end - i);
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static final void swapLongs(long val, long[] A, int a, int b) {
        val = A[a];
        A[a] = A[b];
        A[b] = val;
    }

    /**
     * Reverse x[pos..(pos+len-1)] with x[pos+len-1 ... pos)].
     */
    public static final void reverseByteArrays(byte[][] A, int pos, int len) {
        // Same half-length swap loop, moving row references only.
        byte[] val = null;
        final int end = pos + len - 1;
        final int n = len / 2;
        for (int i = 0; i < n; i++)
            swapByteArrays(val, A, pos + i, end - i);
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static final void swapByteArrays(byte[] val, byte[][] A, int a, int b) {
        val = A[a];
        A[a] = A[b];
        A[b] = val;
    }

    /**
     * Sets every element to false.
     */
    public static final void clearBooleans(boolean[] A) {
        for (int i = 0; i < A.length; i++) {
            A[i] = false;
        }
    }

    /**
     * Zeroes the whole array through fillPattern with NULS.
     */
    public static final void clearBytes(byte[] A) {
        ArrayUtil.fillPattern(A, 0, A.length, NULS);
    }

    public static final void clearBytes(byte[] A, int offset, int len) {
        // Requests out of range do nothing rather than throw: a len of zero or less, a negative
        // offset, or a range past the end.
        if (len <= 0) {
            return;
        } else if (offset < 0) {
            return;
        } else if (offset + len > A.length) {
            return;
        } else {
            ArrayUtil.fillPattern(A, offset, len, NULS);
        }
    }

    /**
     * Bytes with a prepared buffer are copied in blocks; any other byte is stored one at a time by
     * the loop below.
     */
    public static final void fillBytes(byte[] A, int offset, byte kVal, int len) {
        switch (kVal) {
            case ((byte) 0x00):
                fillPattern(A, offset, len, NULS);
                return;
            case ((byte) 0x30):
                fillPattern(A, offset, len, ZEROES);
                return;
            case ((byte) 0x20):
                fillPattern(A, offset, len, SPACES);
                return;
            default:
        }

        for (int i = 0; i < len; i++) A[offset + i] = kVal;
    }

    /**
     * Copies the pattern in blocks of pattern.length until len is covered, recursing once per full
     * block. Example: len 2500 with NULS copies 1024, 1024, then 452 bytes. The pattern must
     * consist of one repeated byte for the fill to be uniform.
     */
    private static final void fillPattern(byte[] B, int offset, int len, byte[] pattern) {
        final int n = pattern.length;
        if (len < n) {
            System.arraycopy(pattern, 0, B, offset, len);
        } else {
            System.arraycopy(pattern, 0, B, offset, n);
            fillPattern(B, offset + n, len - n, pattern);
        }
    }

    public static final byte[] trimTrailing(byte[] A, byte val) {
        // Returns A itself when it does not end in val, so the result may share the input array;
        // otherwise a shorter copy follows.
        if (A == null || A.length == 0 || A[A.length - 1] != val) {
            return A;
        }

        int n = A.length - 1;
        // n starts one before the last byte, already known to equal val, and moves left to the
        // last byte that differs.
        while (--n >= 0) {
            if (A[n] != val) {
                break;
            }
        }
        // ++n turns that index into the kept length. Example: {'a','b',' ',' '} with val ' ' stops
        // at 1 and keeps 2 bytes; an array made only of val reaches -1 and returns
        // Constants.EMPTY_BYTES.
        if (++n == 0) {
            return Constants.EMPTY_BYTES;
        }
        return copyBytes(A, 0, n);
    }

    /**
     * Char version of trimTrailing with the same sharing and empty-result rules, returning
     * Constants.EMPTY_CHARS when every char equals val.
     */
    public static final char[] trimTrailing(char[] A, char val) {
        if (A == null || A.length == 0 || A[A.length - 1] != val) {
            return A;
        }

        int n = A.length - 1;
        while (--n >= 0) {
            if (A[n] != val) {
                break;
            }
        }
        if (++n == 0) {
            return Constants.EMPTY_CHARS;
        }
        return copyChars(A, 0, n);
    }

    /**
     * Copies len bytes from src, less the trailing bytes equal to val.
     */
    public static final byte[] trimBytes(byte[] A, int src, int len, byte val) {
        // Unlike trimTrailing this always returns a new array, and a range made only of val gives
        // a zero-length copy.
        while (len > 0 && A[src + len - 1] == val) {
            len--;
        }
        return copyBytes(A, src, len);
    }

    /**
     * Uppercase digits indexed by nibble value.
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    public static final String toHex(byte[] B) {
        return toHex(B, 0, B.length);
    }

    public static final String toHex(byte[] B, int offset, int len) {
        StringBuffer sb = new StringBuffer(len * 4);
        char[] ch = new char[2];
        for (int i = 0; i < len; i++) {
            // Two digits per byte, high nibble first. Example: byte 0xA5 gives 'A' then '5'. The
            // mask after >>> 4 drops the sign bits a negative byte gains when widened to int.
            ch[1] = HEX_DIGITS[B[offset + i] & 0xf];
            ch[0] = HEX_DIGITS[(B[offset + i] >>> 4) & 0xf];
            sb.append(ch);
        }
        return sb.toString();
    }

    // replaces each value found in from with the value at the same index in to
    public static final void remapInts(int[] arr, int pos, int len, int[] from, int[] to) {
        // Does nothing when any array is null or from and to differ in length.
        if (arr == null || from == null || to == null || from.length != to.length) {
            return;
        }

        final int endP1 = pos + len;
        for (int c = pos; c < endP1; c++) {
            // Each value is looked up in from and replaced by the entry of to at the same index;
            // with duplicates in from the first wins, and values not in from stay. Each element is
            // mapped once, so 1 to 2 and 2 to 3 do not chain.
            final int q = indexOf(from, arr[c]);
            if (q >= 0) {
                arr[c] = to[q];
            }
        }
    }

    public static final void mapInts(int[] arr, int pos, int len, int[] from2To) {
        if (arr == null || from2To == null) {
            return;
        }

        final int endP1 = pos + len;
        for (int c = pos; c < endP1; c++) {
            // from2To is indexed by the old value; values outside 0 .. from2To.length - 1 are left
            // as they are. Example: from2To {5,6} maps 0 to 5 and 1 to 6 and leaves 2 unchanged.
            if (arr[c] >= 0 && arr[c] < from2To.length) {
                arr[c] = from2To[arr[c]];
            }
        }
    }

    public static final void mapInts(int[][] arr, int[] from2To) {
        if (arr == null) {
            return;
        }


        for (int i = 0; i < arr.length; i++) {
            // Null rows are skipped; a null from2To leaves every row unchanged through the check
            // in the single-row form.
            if (arr[i] == null) {
                continue;
            }
            mapInts(arr[i], 0, arr[i].length, from2To);
        }
    }

}
