/*
 * Lists padding modes; NoPadding is the only constant defined.
 */
package com.rsa.securidlib.sdtid;

public enum PaddingMode {
	NoPadding
}
