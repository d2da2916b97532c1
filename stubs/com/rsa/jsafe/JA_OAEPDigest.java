// Stand-in for the JSAFE toolkit's JA_OAEPDigest (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// marks a digest that OAEP padding may use (the first commit's JA_SHA1); the toolkit's OAEP is not in the first commit.
package com.rsa.jsafe;

interface JA_OAEPDigest {
}
