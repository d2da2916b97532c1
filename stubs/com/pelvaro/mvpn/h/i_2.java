// Stand-in for the MicroVPN SDK's tunnel type (shortened name com.pelvaro.mvpn.h.i_2, not in the first commit): which
// kind of tunnel backs a MAM gateway: the MAM SDK's, or one that the managing Secure Hub handed as a Bundle.
package com.pelvaro.mvpn.h;

public enum i_2 {
    MAMSDK,
    SECUREHUB
}
