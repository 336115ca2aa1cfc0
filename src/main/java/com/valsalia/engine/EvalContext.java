package com.valsalia.engine;

/**
 * The mode flags and the charset that expressions are evaluated with, as passed to
 * Operators.evaluate(expression, mode, charset).
 */
public class EvalContext {

    public int mode;

    /**
     * Handed to Operators.evaluate in the charset position.
     */
    public String defaultCollation;

    public EvalContext(int mode, String defaultCollation) {
        this.mode = mode;
        this.defaultCollation = defaultCollation;
    }
}
