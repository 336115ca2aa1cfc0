package com.valsalia.concurrent;

/**
 * Access modes 0 to 3 write (0 exclusive write, 1 exclusive read/write, 2 shared write, 3 shared
 * read/write); 4 to 6 only read.
 */
public class AccessModes
{
    public static boolean isWritable(int mode)
    {
        // Negative modes and modes above 3 count as not writable.
        return mode >= 0 && mode <= 3;
    }
}
