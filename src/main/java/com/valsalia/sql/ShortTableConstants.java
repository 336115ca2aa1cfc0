package com.valsalia.sql;

import com.valsalia.global.ByteUtil;

/**
 * 解码得到的 short 数组常量
 * 
 */
class ShortTableConstants {
    /**
     * 第一行
     */
    protected static final short firstRow[] = ByteUtil.decodeShortArrays("")[0];

    /**
     * 全部数组
     */
    protected static final short tables[][] = ByteUtil.decodeShortArrays("");

}
