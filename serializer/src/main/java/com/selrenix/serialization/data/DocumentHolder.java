package com.selrenix.serialization.data;

/**
 * TypeInterface for outsider
 */
public interface DocumentHolder<T extends Document> {

    /**
     * Document returns itself here.
     */
    public T getDocument();

}
