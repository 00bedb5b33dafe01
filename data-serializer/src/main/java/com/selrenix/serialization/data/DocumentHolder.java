/*
 * Lets an object return the Document it belongs to; Document returns itself.
 */
package com.selrenix.serialization.data;

public interface DocumentHolder<T extends Document> {

	public T getDoc();
}
