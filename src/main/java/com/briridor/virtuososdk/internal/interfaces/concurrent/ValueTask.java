/*
 * A runnable that exposes its outcome as one result or as a list.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.List;

public interface ValueTask<D> extends Runnable {

    D getResult();
    List<D> getResultList();
}
