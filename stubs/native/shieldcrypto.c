/*
 * Stand-in for the Shield crypto native library (libshieldcrypto.so, loaded by
 * com.pelvaro.shield.crypto.CtxShieldCrypto; not shipped in the first commit, and no registry serves it).
 * build/prepare.sh compiles it into target/native.
 *
 * The cryptography itself runs in the Kotlin code (CtxAndroidCrypto, with the Android key store); this
 * stand-in keeps no native state, so destroying that state has nothing to release.
 */
#include <jni.h>

/* A @JvmStatic external function of the companion: bound as a static method of the outer class, and
 * as a member of the companion. */
JNIEXPORT void JNICALL Java_com_pelvaro_shield_crypto_CtxShieldCrypto_destroyCryptoNativeState(
        JNIEnv *env, jclass outer) {
}

JNIEXPORT void JNICALL Java_com_pelvaro_shield_crypto_CtxShieldCrypto_00024Companion_destroyCryptoNativeState(
        JNIEnv *env, jobject companion) {
}
