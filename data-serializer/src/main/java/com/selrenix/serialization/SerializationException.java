/*
 * An unchecked exception signalling serialization failures, built from a message, an underlying
 * cause, or both.
 */
package com.selrenix.serialization;

public class SerializationException extends RuntimeException {

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
