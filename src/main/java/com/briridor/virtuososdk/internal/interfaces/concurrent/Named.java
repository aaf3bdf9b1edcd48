package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * Provides interface definition for a named object
 */
public interface Named<IMPL> {
    String getName();

    /**
     * Immutable pair of ints, both fixed at construction.
     */
    class IntPair
    {
        public final int first;
        public final int second;

        public IntPair(int i, int i2)
        {
            first = i;
            second = i2;
        }
    }
}
