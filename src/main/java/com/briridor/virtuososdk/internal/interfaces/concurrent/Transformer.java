package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 *  A function from TArgs to TResult.
 */
public interface Transformer<TResult, TArgs> {
    /**
     * Maps one TArgs value to one TResult.
     */
    public TResult apply(TArgs args);
}
