// Stand-in for the MicroVPN SDK's tunnel status (shortened name com.pelvaro.mvpn.helper.b_2, not in the first commit),
// which the SDK reports to a MAM gateway's onStatusChange. The first commit names no status of its own.
package com.pelvaro.mvpn.helper;

public enum b_2 {
}
