/*
 * Stand-in for liblog4cpp.so, which CoreSdk loads before libctxlog (not shipped in the first commit, and no
 * registry serves it). The logging stand-in, stubs/com/pelvaro/worx/sdk/CtxLog.java, needs nothing from it, so it
 * exports nothing. build/prepare.sh compiles it into target/native.
 */
