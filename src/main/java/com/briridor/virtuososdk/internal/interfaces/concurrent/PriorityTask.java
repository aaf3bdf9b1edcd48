/*
 * A runnable that carries a priority and a sequence number and can be ordered against other
 * priority tasks.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.Comparator;

public interface PriorityTask extends Runnable, Comparator<PriorityTask>, Comparable<PriorityTask>
{
    int getPriority();

    int getSequence();
}
