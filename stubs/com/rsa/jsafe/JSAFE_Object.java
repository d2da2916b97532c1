// Stand-in for the JSAFE toolkit's JSAFE_Object (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// the base of the toolkit's algorithm objects (the first commit's JA_MD5, JA_SHA1); nothing calls a member of it.
package com.rsa.jsafe;

public abstract class JSAFE_Object {
}
