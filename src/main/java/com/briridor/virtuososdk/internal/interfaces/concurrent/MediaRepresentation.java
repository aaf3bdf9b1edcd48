package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * The order of PriorityTask instances in an OrderedBlockingDeque, whose head is the smallest
 * item: the higher sequence first, which is the earlier submission since sequences count down;
 * for equal sequences the higher priority first.
 */
final class MediaRepresentation
{
    private MediaRepresentation()
    {
    }

    static int compare(PriorityTask val1, PriorityTask val2)
    {
        int result = Integer.compare(val2.getSequence(), val1.getSequence());
        return result != 0 ? result : Integer.compare(val2.getPriority(), val1.getPriority());
    }
}
