package com.valsalia.sql;

import com.valsalia.global.IntHashtable;
import com.valsalia.sql.common.QualifiedName;

/**
 * to hold sequence arguments for future execute
 */
class SequenceRequest extends RequestBase
{
    /** seq name */
    protected QualifiedName name ;
    /** if exists ? */
    protected Boolean ifExists ;
    /** create or alter properties */
    protected IntHashtable options ;
    
    protected SequenceRequest(QualifiedName name, Boolean ifExists, IntHashtable options)
    {
        // CREATE SEQUENCE is type 10. ifExists is a Boolean, so it may be null.
        this.requestType = 10 ;
        this.name = name ;
        this.ifExists = ifExists ;
        this.options = options ;
    }

    /** DROP SEQUENCE, type 11. */
    protected SequenceRequest(QualifiedName name, Boolean ifExists)
    {
        this(name, ifExists, null) ;
        this.requestType = 11 ;
    }

    /** ALTER SEQUENCE, type 9. */
    protected SequenceRequest(QualifiedName name, IntHashtable options)
    {
        this(name, null, options) ;
        this.requestType = 9 ;
    }
}
