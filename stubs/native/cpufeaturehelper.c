/*
 * Stand-in for the CPU feature probe library (libcpufeaturehelper.so, loaded by
 * com.pelvaro.util.CPUFeatureHelper; not shipped in the first commit, and no registry serves it).
 * build/prepare.sh compiles it into target/native.
 *
 * It answers for the machine it was built on, from the compiler's target macros: 32-bit and 64-bit x86,
 * 32-bit ARM (ARMv7, with or without NEON), 64-bit ARM and MIPS.
 */
#include <jni.h>

#define HELPER(name) Java_com_pelvaro_util_CPUFeatureHelper_##name
#define ANSWER(name, condition) \
    JNIEXPORT jboolean JNICALL HELPER(name)(JNIEnv *env, jclass helper) { return (condition) ? JNI_TRUE : JNI_FALSE; }

#if defined(__i386__)
ANSWER(isX86, 1)
#else
ANSWER(isX86, 0)
#endif

#if defined(__x86_64__)
ANSWER(isX64, 1)
#else
ANSWER(isX64, 0)
#endif

#if defined(__arm__)
ANSWER(isARM, 1)
#else
ANSWER(isARM, 0)
#endif

#if defined(__arm__) && defined(__ARM_ARCH_7A__)
ANSWER(isARMv7, 1)
#else
ANSWER(isARMv7, 0)
#endif

#if defined(__arm__) && defined(__ARM_ARCH_7A__) && defined(__ARM_NEON)
ANSWER(isARMv7Neon, 1)
#else
ANSWER(isARMv7Neon, 0)
#endif

#if defined(__aarch64__)
ANSWER(isARM64, 1)
#else
ANSWER(isARM64, 0)
#endif

#if defined(__mips__)
ANSWER(isMIPS, 1)
#else
ANSWER(isMIPS, 0)
#endif
