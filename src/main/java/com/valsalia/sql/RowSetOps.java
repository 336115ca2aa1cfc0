package com.valsalia.sql;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.IntList;
import com.valsalia.paradox.ByteArrayList;

import java.sql.SQLException;

/**
 * Set operations on row sets: the rows two conditions on the same table both select.
 */
public class RowSetOps {

    /**
     * The rows of both sets, named name, picked by the kinds of the two sets. keyColumn is the
     * column the sets were selected on; the intersection is by row id and does not depend on it.
     */
    public static RowSet combineRowSets(String name, int keyColumn, RowSet a, RowSet b) throws SQLException {
        // Each pair of kinds has its own combine; any pair not matched here falls through to the
        // plain list intersection below.
        if (a instanceof DerivedRowSet) {
            DerivedRowSet da = (DerivedRowSet) a;
            if (b instanceof DerivedRowSet) {
                return DerivedRowSet.combine(name, da, (DerivedRowSet) b);
            }
            if (b instanceof BitSetCursor) {
                return DerivedRowSet.combineWithDef(name, da, (BitSetCursor) b);
            }
            if (b instanceof ListRowSet) {
                return DerivedRowSet.combineWithBq(name, da, (ListRowSet) b);
            }
        } else if (a instanceof BitSetCursor) {
            if (b instanceof BitSetCursor) {
                return BitSetCursor.merge(name, (BitSetCursor) a, (BitSetCursor) b);
            }
            if (b instanceof DerivedRowSet) {
                // The arguments are swapped because combineWithDef takes the DerivedRowSet first.
                return DerivedRowSet.combineWithDef(name, (DerivedRowSet) b, (BitSetCursor) a);
            }
        } else if (a instanceof ListRowSet) {
            if (b instanceof ListRowSet) {
                // Two key byte lists are intersected directly, and the result keeps the flags of
                // a.
                return new ListRowSet(name, ByteArrayList.intersect(((ListRowSet) a).ids, ((ListRowSet) b).ids), a.flags);
            }
            if (b instanceof DerivedRowSet) {
                return DerivedRowSet.combineBqWith(name, (ListRowSet) a, (DerivedRowSet) b);
            }
        }
        // Both sets are copied out as id lists; copyTo walks and resets each set.
        IntList la = new IntList(a.size());
        IntList lb = new IntList(b.size());
        a.copyTo(la);
        b.copyTo(lb);
        // The result takes the flags of a, never those of b.
        return new DerivedRowSet(name, IntList.intersection(la, lb), a.flags);
    }

    /**
     * The ids of ids that also stand, as key bytes, in keys; in the order of ids.
     */
    public static IntList intersect(IntList ids, ByteArrayList keys) {
        IntList other = new IntList(keys.getSize());
        for (int i = 0; i < keys.getSize(); i++) {
            // Each key is read back as an unsigned int row id.
            other.add(ByteUtil.readUint(keys.get(i)));
        }
        // intersection keeps the order of its first list, which is why the arguments are swapped
        // in intersectFrom.
        return IntList.intersection(ids, other);
    }

    /**
     * The same as intersect, in the order of keys.
     */
    public static IntList intersectFrom(ByteArrayList keys, IntList ids) {
        IntList other = new IntList(keys.getSize());
        for (int i = 0; i < keys.getSize(); i++) {
            other.add(ByteUtil.readUint(keys.get(i)));
        }
        return IntList.intersection(other, ids);
    }
}
