/*
 * Holds a name, a flag and an optional second string, and is equal to any NamedOption or String
 * with the same name.
 */
package com.valsalia.sql.common;

public abstract class NamedOption
    implements ServerInfo
{

    private String name;
    private boolean ignoreCase;
    private boolean hasAlias;
    private String alias;

    /**
     * The fourth argument is stored only when the third is true; otherwise the second string stays
     * null and isLogEnabled returns false.
     */
    public NamedOption(String s, boolean flag, boolean flag1, String s1)
    {
        name = null;
        ignoreCase = false;
        hasAlias = false;
        alias = null;
        name = s;
        ignoreCase = flag;
        if(flag1)
        {
            hasAlias = flag1;
            alias = s1;
        }
    }

    public final String getName()
    {
        return name;
    }

    /**
     * Reads the same field that the second constructor argument and setTryMode write.
     */
    public final boolean isAutoRun()
    {
        return ignoreCase;
    }

    public final void setTryMode(boolean flag)
    {
        ignoreCase = flag;
    }

    public final String getLogFile()
    {
        return alias;
    }

    public final boolean isLogEnabled()
    {
        return hasAlias;
    }

    public final boolean equals(Object obj)
    {
        if(obj instanceof NamedOption)
            return name.equals(((NamedOption)obj).name);
        if(obj instanceof String)
            return name.equals((String)obj);
        else
            return false;
    }
}
