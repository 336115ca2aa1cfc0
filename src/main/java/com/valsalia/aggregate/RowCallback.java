/*
 * Builds the fixed byte layout of one aggregated row and moves aggregate state in and out of it.
 * The constructor picks the aggregate items, their SQL type codes and lengths, and lays them out
 * back to back. It records each item's offset and the running totalLength. fillRow, readValues,
 * writeValues, skipValues and reset then walk the items in that same order at pos plus each item's
 * offset. When keys are given, a bitmap aggregate comes first, and per-value bit masks are
 * precomputed.
 */
package com.valsalia.aggregate;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ObjectArrayList;

import java.sql.SQLException;

public class RowCallback
{

    public RowCallback(ObjectArrayList aggs, Object keys[], Object values[], int sessionId)
        throws SQLException
    {
        codes = null;
        offsets = null;
        lengths = null;
        bitmap = null;
        ObjectArrayList a = new ObjectArrayList(5);
        if(keys != null)
        {
            // Bitmap size is the key count divided by 8, rounded up: 10 keys gives 2.
            bitmap = new AggregateFunction(-1, false, new Integer((keys.length + 7) / 8));
            a.add(bitmap);
            ObjectArrayList t = new ObjectArrayList(values.length);
            for(int i = 0; i < values.length; i++)
            {
                // Each rowMasks entry is {value position, bit}. The bit for key index k is 1 <<
                // (keys.length - 1 - k), so with 3 keys, index 0 gives 4 and index 2 gives 1. A
                // value not among the keys gets 0.
                int index = ArrayUtil.indexOf(keys, values[i]);
                t.add(new int[] {
                    i, index >= 0 ? 1 << keys.length - 1 - index : 0
                });
            }

            rowMasks = new int[t.size()][];
            for(int i = 0; i < rowMasks.length; i++)
                rowMasks[i] = (int[])(int[])t.get(i);

        }
        for(int i = 0; i < aggs.size(); i++)
        {
            AggregateFunction model = (AggregateFunction)aggs.get(i);
            switch(model.getType())
            {
            default:
                a.add(model);
                break;

            // Type-10 aggregates never become items. With keys, they get the bit of their value
            // plus the shared bitmap as extra. Without keys, they are dropped.
            case 10: // '\n'
                if(keys != null)
                {
                    int index = ArrayUtil.indexOf(keys, model.getValue());
                    model.setExtra(new Object[] {
                        new Integer(index >= 0 ? 1 << keys.length - 1 - index : 0), bitmap
                    });
                }
                break;
            }
        }

        items = new AggregateFunction[a.size()];
        a.copyTo(items);
        codes = new int[items.length];
        offsets = new int[items.length];
        lengths = new int[items.length];
        // Offsets accumulate: lengths 2, 8 and 4 give offsets 0, 2 and 10, and totalLength 14.
        for(int i = 0; i < items.length; i++)
        {
            codes[i] = items[i].getSqlType();
            offsets[i] = totalLength;
            lengths[i] = items[i].getValueLength(sessionId);
            totalLength += lengths[i];
        }

    }

    public void fillRow(byte out[], int pos, int bufferOffset, String sessionId)
        throws SQLException
    {
        for(int i = 0; i < items.length; i++)
            AggregateFunction.store(items[i], codes[i], out, 
                    pos + offsets[i], lengths[i], bufferOffset, sessionId);

    }

    public void reset()
    {
        for(int i = 0; i < items.length; i++)
            items[i].reset();

    }

    protected void readValues(byte in[], int pos, int bufferOffset, String sessionId)
        throws SQLException
    {
        for(int i = 0; i < items.length; i++)
            items[i].merge(codes[i], in, pos + offsets[i], lengths[i], 
                    bufferOffset, sessionId);

    }

    protected void writeValues(byte out[], int pos, int bufferOffset, String sessionId)
        throws SQLException
    {
        for(int i = 0; i < items.length; i++)
            items[i].flushState(codes[i], out, pos + offsets[i], 
                    lengths[i], bufferOffset, sessionId);

    }

    /**
     * Unlike the other walkers, this calls restoreState and does not pass bufferOffset.
     */
    protected void skipValues(byte in[], int pos, int bufferOffset, String sessionId)
        throws SQLException
    {
        for(int i = 0; i < items.length; i++)
            items[i].restoreState(codes[i], in, pos + offsets[i], lengths[i], sessionId);

    }

    private AggregateFunction items[];
    private int codes[];
    private int offsets[];
    private int lengths[];
    public int totalLength;
    public AggregateFunction bitmap;
    public int rowMasks[][];

}
