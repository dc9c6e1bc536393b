package com.myapp.util.verify.model;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * The immutable result of one check, attached to its CheckItem by the Verifier.
 */
public final class Health implements Serializable {

    private final Exception error;
    private final long duration;
    private final boolean success;

    public Health(Exception error, long duration, boolean success) {
        this.error = error;
        this.duration = duration;
        this.success = success;
    }

    public Exception getError() {
        return error;
    }

    /**
     * @return the time the check took in milliseconds, or the timeout if it never finished.
     */
    public long getDuration() {
        return duration;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * @return the error's message, or null when there is no error.
     */
    public String getErrorMessage() {
        return error == null ? null : error.getMessage();
    }

    /**
     * @return the error's whole stack trace, causes included, or null when there is no error.
     */
    public String getStacktraceAsString() {
        if (error == null) {
            return null;
        }
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    @Override
    public String toString() {
        return "Health [success=" + success + ", duration=" + duration + ", error=" + error + "]";
    }
}
