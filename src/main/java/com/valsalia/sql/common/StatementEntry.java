package com.valsalia.sql.common;

/**
 * A statement as the server reports it: the session it runs in, and its name, kind, state and
 * SQL text.
 */
public interface StatementEntry extends TransactionParticipant
{

    /**
     * The session this statement runs in, reported along with the other fields.
     */
    public AbstractSession getSession();

    public String getLabel();

    public String getKind();

    public String getState();

    public String getText();
}
