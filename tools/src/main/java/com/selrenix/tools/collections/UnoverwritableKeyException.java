package com.selrenix.tools.collections;

/**
 * Thrown by NotOverwritableHashMap.put for a key that is already present.
 */
public class UnoverwritableKeyException extends RuntimeException {

    public UnoverwritableKeyException(String message) {
        super(message);
    }
}
