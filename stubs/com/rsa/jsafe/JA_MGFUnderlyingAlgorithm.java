// Stand-in for the JSAFE toolkit's JA_MGFUnderlyingAlgorithm (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// marks a digest that a mask generation function may use (the first commit's JA_SHA1); no MGF is in the first commit.
package com.rsa.jsafe;

interface JA_MGFUnderlyingAlgorithm {
}
