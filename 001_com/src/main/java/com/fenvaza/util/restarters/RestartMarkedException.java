package com.fenvaza.util.restarters;

/**
 * Unchecked. TrackLastRunRestartChecker throws it when a job arrives after prepare4Restart while
 * failing on mark is enabled.
 */
public class RestartMarkedException extends RuntimeException {

    private static final long serialVersionUID = 6327115276528558650L;


    public RestartMarkedException() {
        super();
    }


    public RestartMarkedException(String message, Throwable cause,
                                  boolean enableSuppression,
                                  boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }


    public RestartMarkedException(String message, Throwable cause) {
        super(message, cause);
    }


    public RestartMarkedException(String message) {
        super(message);
    }


    public RestartMarkedException(Throwable cause) {
        super(cause);
    }

}
