// Stand-in for Fetch 2 (com.tonyodev.fetch2.Error): why an enqueue or a download failed.
// HTTP_ERROR carries the HTTP status code as its value.
package com.tonyodev.fetch2;

public class Error {
    private final String name;
    private final int value;
    private final Throwable throwable;

    Error(String name, int value, Throwable throwable) {
        this.name = name;
        this.value = value;
        this.throwable = throwable;
    }

    public String getName() { return name; }

    public int getValue() { return value; }

    public Throwable getThrowable() { return throwable; }
}
