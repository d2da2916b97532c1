/*
 * Stand-in for the CPU feature probe library (libcpufeaturehelper.so, loaded by
 * com.pelvaro.client.module.CPUFeatureHelper; not shipped in the first commit, and no registry serves it).
 * build/prepare.sh compiles it into target/native.
 *
 * It answers for the machine it was built on, from the compiler's target macros: 32-bit x86, 32-bit ARM,
 * and ARMv7 with NEON.
 */
#include <jni.h>

#define HELPER(name) Java_com_pelvaro_client_module_CPUFeatureHelper_##name

JNIEXPORT jboolean JNICALL HELPER(isX86)(JNIEnv *env, jclass helper) {
#if defined(__i386__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}

JNIEXPORT jboolean JNICALL HELPER(isARM)(JNIEnv *env, jclass helper) {
#if defined(__arm__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}

JNIEXPORT jboolean JNICALL HELPER(isARMv7Neon)(JNIEnv *env, jclass helper) {
#if defined(__arm__) && defined(__ARM_ARCH_7A__) && defined(__ARM_NEON)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}
