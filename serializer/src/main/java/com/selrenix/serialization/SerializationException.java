/*
 * Checked exception for serialization failures, with constructors taking a message, a cause, both
 * or neither.
 */
package com.selrenix.serialization;

public class SerializationException extends Exception {

    public SerializationException() {
    }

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
