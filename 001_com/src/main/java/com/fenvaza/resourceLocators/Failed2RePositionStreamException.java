/*
 * Unchecked exception raised when a stream cannot be advanced back to an earlier read position.
 * Its four constructors just pass message and cause on to RuntimeException.
 */
package com.fenvaza.resourceLocators;

public class Failed2RePositionStreamException extends RuntimeException {
    private static final long serialVersionUID = -6122027583941616674L;

    public Failed2RePositionStreamException() {
        super();
    }

    public Failed2RePositionStreamException(String message, Throwable cause) {
        super(message, cause);
    }

    public Failed2RePositionStreamException(String message) {
        super(message);
    }

    public Failed2RePositionStreamException(Throwable cause) {
        super(cause);
    }


}
