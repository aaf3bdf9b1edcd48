package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * The order of prioritised tasks in the executors' queues: by priority, then by sequence, both ascending. The
 * queue hands out its last item first, so the highest priority runs first and, at equal priority, the highest
 * sequence (the earliest task, as sequences count down).
 */
final class MediaRepresentation {

    private MediaRepresentation() {
    }

    static int compare(PriorityTask task1, PriorityTask task2) {
        int byPriority = Integer.compare(task1.getPriority(), task2.getPriority());
        return byPriority != 0 ? byPriority : Integer.compare(task1.getSequence(), task2.getSequence());
    }
}
