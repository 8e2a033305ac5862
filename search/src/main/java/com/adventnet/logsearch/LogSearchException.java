package com.adventnet.logsearch;

/**
 * Raised when a search, an archive extraction or a batch read cannot go on.
 */
public class LogSearchException extends Exception {

    public LogSearchException(String message, Throwable cause) {
        super(message, cause);
    }

    public LogSearchException(String message) {
        super(message);
    }

    public LogSearchException(Throwable cause) {
        super(cause);
    }
}
