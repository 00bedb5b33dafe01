/*
 * Unchecked counterpart, used by AutoSeri to wrap reflection failures; unlike the checked one, it
 * has no no-argument constructor.
 */
package com.selrenix.serialization;

public class SerializationRuntimeException extends RuntimeException {

    public SerializationRuntimeException(String message) {
        super(message);
    }


    public SerializationRuntimeException(Throwable cause) {
        super(cause);
    }


    public SerializationRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
