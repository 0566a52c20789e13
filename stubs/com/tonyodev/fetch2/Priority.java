// Stand-in for Fetch 2 (com.tonyodev.fetch2.Priority): queued downloads start highest first.
package com.tonyodev.fetch2;

public enum Priority {
    LOW, NORMAL, HIGH
}
