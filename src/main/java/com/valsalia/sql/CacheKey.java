/*
 * Hash key made of a type and key bytes, carrying value bytes that play no part in equality. Two
 * keys with the same type and byte contents match even when their valueBytes differ. type is
 * public and hashed, so it must not change while the key sits in a hash-based collection.
 */
package com.valsalia.sql;

import com.valsalia.global.ArrayUtil;
import java.util.Arrays;

public class CacheKey {
    public int type;
    public final byte[] keyBytes;
    public byte[] valueBytes;

    public CacheKey(int paramInt, byte[] keyBytes, byte[] valueBytes1) {
        this.type = paramInt;
        this.keyBytes = ArrayUtil.cloneBytes(keyBytes);
        this.valueBytes = ArrayUtil.cloneBytes(valueBytes1);
    }

    @Override
    public boolean equals(Object o) {
        if ((o instanceof CacheKey)) {
            return this.type == ((CacheKey) o).type && Arrays.equals(this.keyBytes, ((CacheKey) o).keyBytes);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * this.type + Arrays.hashCode(this.keyBytes);
    }
}
