package com.briridor.virtuososdk.manifestparsing;

/**
 * The outcome of an operation: its result, or an error code (0 for none) with a message.
 */
public class IntRef<T>
{
    protected T result;
    public int errorCode;
    protected String message;

    public T getResult()
    {
        return result;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean hasError()
    {
        return errorCode != 0;
    }

    /**
     * Records a failure; a later call replaces the message and code of an earlier one.
     */
    public void setError(String message, int errorCode)
    {
        this.message = message;
        this.errorCode = errorCode;
    }
}
