/*
 * Steps through VariantInfo results one at a time, with a settable start position and limit, a
 * size, and a close call.
 */
package com.briridor.virtuososdk.internal.interfaces;

import app.download.model.VariantInfo;

public interface EngIterator{

    void setPosition(int position);

    void setLimit(int limit);

    void close();

    boolean hasNext();

    int size();

    VariantInfo next();
}
