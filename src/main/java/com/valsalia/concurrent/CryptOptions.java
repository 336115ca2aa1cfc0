package com.valsalia.concurrent;

/**
 * The crypt options.
 */
public class CryptOptions
{
    public int method = 0;
    
    public byte[] key = null;
    
    /**
     * Whether the crypt key is stored.
     */
    public boolean storeKey = false;
}
