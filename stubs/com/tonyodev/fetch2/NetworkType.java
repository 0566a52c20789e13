// Stand-in for Fetch 2 (com.tonyodev.fetch2.NetworkType): the networks a request may use.
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL
}
