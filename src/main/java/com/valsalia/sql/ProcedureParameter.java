package com.valsalia.sql;

import com.valsalia.aggregate.Expression;
import com.valsalia.aggregate.IndexedRef;
import com.valsalia.global.ObjectArrayList;

/**
 * CALL of a stored procedure, type 186, as in {? = call name(?, ?)}. The parameter markers among
 * the arguments are kept as argumentRefs, and refs holds the result marker (when there is one)
 * followed by them.
 */
class ProcedureParameter extends RequestBase {

    protected String procedureName;

    /** The argument expressions; null when the call has no argument list. */
    protected ObjectArrayList arguments;

    /** The marker that receives the result; null when there is none. */
    protected IndexedRef resultRef;

    protected IndexedRef[] argumentRefs;

    protected IndexedRef[] refs;

    protected ProcedureParameter(Expression result, String procedureName, ObjectArrayList arguments) {
        this.requestType = 186;
        this.procedureName = procedureName;
        this.arguments = arguments;
        // A result that is not a parameter marker leaves resultRef null.
        if (result instanceof IndexedRef) {
            resultRef = (IndexedRef) result;
        }
        ObjectArrayList found = new ObjectArrayList(10);
        if (arguments != null) {
            for (int i = 0; i < arguments.size(); i++) {
                // Only the marker arguments are collected, in argument order; other expressions
                // are passed over.
                if (arguments.get(i) instanceof IndexedRef) {
                    found.add(arguments.get(i));
                }
            }
        }
        if (found.size() > 0) {
            // argumentRefs is copied before the result marker is inserted, so it never holds that
            // marker. It stays null when no argument is a marker.
            argumentRefs = new IndexedRef[found.size()];
            found.copyTo(argumentRefs);
        }
        if (resultRef != null) {
            // The result marker goes first: for {? = call p(?, ?)} refs holds three markers, with
            // the result's at 0.
            found.insert(0, resultRef);
        }
        if (found.size() > 0) {
            // refs stays null when there is neither a result marker nor a marker argument.
            refs = new IndexedRef[found.size()];
            found.copyTo(refs);
        }
    }

    /**
     * The number of arguments written at the call site.
     */
    protected int parameterCount() {
        // Counts every written argument, whether it is a marker or not.
        return arguments == null ? 0 : arguments.size();
    }
}
