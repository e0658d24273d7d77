/*
 * Generic outcome holder pairing an integer status with an optional result and Throwable; neither
 * constructor sets the result, so callers add it with setResult.
 */
package com.galberix.app.model;

public final class Response<T> {
    private T result;
    private int status;
    private Throwable throwable;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public Response(int status, Throwable error) {
        this.status = status;
        this.throwable = error;
    }

    public Response(int status) {
        this.status = status;

    }

    /**
     * Only status 0 counts as success, whatever the throwable.
     */
    public boolean isSuccess() {
        return status == 0;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public int getStatus() {
        return status;
    }

}
