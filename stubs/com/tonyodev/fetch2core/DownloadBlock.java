// Stand-in for Fetch 2 (com.tonyodev.fetch2core.DownloadBlock): a downloaded part of a file. The
// stand-in downloads each file in one piece, so it only reports an empty list of blocks.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
