// Stand-in for the smart-card library's BtReaderConstants :
// the interface BtReader implements for its constants; none of them is used by the first commit.
package com.galrinex.android.pcsc.type;

public interface BtReaderConstants {
}
