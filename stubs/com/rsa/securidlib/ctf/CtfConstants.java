// Stand-in for the soft-token library's CtfConstants (com.rsa soft-token library, not on Maven Central; the first
// commit lacks it). TAG is the 6 bytes that CtfToken appends to the key material of a CTF string; the library's
// value is not in the first commit, so this stand-in holds six zero bytes: a CTF string issued for the real library
// does not decrypt here (the import ends in CtfPasswordIncorrectException).
package com.rsa.securidlib.ctf;

interface CtfConstants {
    byte[] TAG = new byte[6];
}
