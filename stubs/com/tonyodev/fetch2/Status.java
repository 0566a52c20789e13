// Stand-in for Fetch 2 (com.tonyodev.fetch2.Status): the states a Download goes through.
package com.tonyodev.fetch2;

public enum Status {
    QUEUED, DOWNLOADING, COMPLETED, FAILED, REMOVED, DELETED
}
