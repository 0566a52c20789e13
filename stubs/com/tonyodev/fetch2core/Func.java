// Stand-in for Fetch 2 (com.tonyodev.fetch2core.Func): a one-value callback, called on the main looper.
package com.tonyodev.fetch2core;

public interface Func<R> {
    void call(R result);
}
