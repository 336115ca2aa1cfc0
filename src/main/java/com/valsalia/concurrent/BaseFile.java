package com.valsalia.concurrent;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectHashTable;

/**
 * A set of named entries: names lists them in order and entryMap maps each name, without regard
 * to case, to its object. Names are paths with '/' between their parts.
 */
public class BaseFile
{
    /**
     * Names stay in the order they were added, and list returns them in that order.
     */
    protected ObjectArrayList names = new ObjectArrayList(32);
    
    protected ObjectHashTable entryMap = new ObjectHashTable(32, true);
    
    /**
     * Uses '/' as separator and drops a leading or trailing one, so "dir\\t.dbf" and "/dir/t.dbf"
     * give "dir/t.dbf" and the directory entry "dir/" gives "dir".
     */
    protected static String normalizeName(String name)
    {
        name = name.replace('\\', '/');
        if (name.startsWith("/"))
            name = name.substring(1);
        if (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        return name;
    }
    
    protected static boolean samePath(String path1, String path2)
    {
        // Two null paths count as the same path.
        return path1 == null ? path2 == null : path1.equals(path2);
    }
    
    /**
     * Whether path is parent itself or lies under it; a null parent is the root.
     */
    protected static boolean isSubPath(String path, String parent)
    {
        if (parent == null)
            return true;
        if (path == null)
            return false;
        // The added '/' keeps "dir2/t.dbf" from counting as under "dir".
        return path.equals(parent) || path.startsWith(parent + '/');
    }
    
    /**
     * Returns the names directly under dir (the root for a null dir), without the dir part.
     */
    protected static String[] list(ObjectArrayList names, String dir)
    {
        ObjectArrayList found = new ObjectArrayList();
        // An empty dir is the root, as null is.
        String prefix = dir == null || dir.length() == 0 ? "" : dir + '/';
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String) names.get(i);
            // Only direct children pass: no further '/' after the prefix. The longer-than-prefix
            // test skips the directory's own entry.
            if (name.length() > prefix.length() && name.startsWith(prefix)
                && name.indexOf('/', prefix.length()) < 0)
                found.add(name.substring(prefix.length()));
        }
        String[] result = new String[found.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = (String) found.get(i);
        return result;
    }
}
