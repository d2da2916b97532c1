/*
 * Stand-in for the native logging library libctxlog.so (loaded by com.pelvaro.sdk.core.api.CoreSdk; not shipped
 * in the first commit, and no registry serves it). Its Java face, stubs/com/pelvaro/worx/sdk/CtxLog.java, does the
 * logging in Java, so the library exports nothing. build/prepare.sh compiles it into target/native.
 */
