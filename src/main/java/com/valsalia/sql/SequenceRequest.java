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
        // Request type 10 marks a sequence request. ifExists is a Boolean, so it may be null.
        this.requestType = 10 ;
        this.name = name ;
        this.ifExists = ifExists ;
        this.options = options ;
    }
}
