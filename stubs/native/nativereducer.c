/*
 * Stand-in for the protocol engine's native codec library (libnativereducer.so, loaded with libjpeg and
 * libturbojpeg by com.pelvaro.util.NativeReducerLoader; not shipped in the first commit, and no registry
 * serves it). build/prepare.sh compiles it into target/native, beside links to Debian's libjpeg-turbo.
 *
 * The native V3 coder must match the engine's own V3 coder bit for bit (the host's coders are the same
 * algorithm): each handle keeps a com.pelvaro.client.module.V3Coder and hands the reduction and expansion
 * to it; expanded bytes are copied into the caller's history buffer at the offset it is given back. The
 * compressibility estimate and the basic encryption's decryption are done here. Run-length bitmaps are
 * decoded by the engine's RleDecode over the same bytes; JPEG images by Debian's libjpeg-turbo (its
 * TurboJPEG API, opened at run time).
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jobject coder;
    jobject reduced;
    jobject expanded;
} Handle;

/* FindClass uses the class loader of the native method's class: Robolectric's sandbox loader in the tests. */
static jobject newObject(JNIEnv *env, const char *name) {
    jclass cls = (*env)->FindClass(env, name);
    return (*env)->NewGlobalRef(env, (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V")));
}

static jint intField(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"));
}

static jmethodID coderMethod(JNIEnv *env, Handle *h, const char *name, const char *signature) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, h->coder), name, signature);
}

/* The callers pass (power, coders, true) for the reducer and (power, 32, false) for the expander: the
 * arguments of the engine's V3Coder, which then starts in heavyweight object parsing, as the Java coders do. */
JNIEXPORT jlong JNICALL Java_com_pelvaro_client_module_V3NativeCoder_v3InitReducerExpander(
        JNIEnv *env, jobject self, jint power, jint coders, jboolean reducing, jintArray out) {
    jclass cls = (*env)->FindClass(env, "com/pelvaro/client/module/V3Coder");
    Handle *h = malloc(sizeof(Handle));
    h->coder = (*env)->NewGlobalRef(env, (*env)->NewObject(env, cls,
            (*env)->GetMethodID(env, cls, "<init>", "(BIZ)V"), (jbyte) power, coders, reducing));
    h->reduced = newObject(env, "com/pelvaro/client/module/V3ReducedData");
    h->expanded = newObject(env, "com/pelvaro/client/module/V3ExpandedData");
    jint historyLength = (1 << power) + 1;
    (*env)->SetIntArrayRegion(env, out, 0, 1, &historyLength);
    return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_com_pelvaro_client_module_V3NativeCoder_v3FreeNativeResources(
        JNIEnv *env, jobject self, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    (*env)->DeleteGlobalRef(env, h->coder);
    (*env)->DeleteGlobalRef(env, h->reduced);
    (*env)->DeleteGlobalRef(env, h->expanded);
    free(h);
}

JNIEXPORT jboolean JNICALL Java_com_pelvaro_client_module_V3NativeCoder_getFullyInitialized(
        JNIEnv *env, jobject self, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    return (*env)->CallBooleanMethod(env, h->coder, coderMethod(env, h, "isFullyInitialized", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_pelvaro_client_module_V3NativeCoder_v3FinishInitialization(
        JNIEnv *env, jobject self, jlong handle, jint coders, jint maxVirtualWriteLength) {
    Handle *h = (Handle *) (intptr_t) handle;
    return (*env)->CallBooleanMethod(env, h->coder, coderMethod(env, h, "configure", "(II)Z"),
            coders, maxVirtualWriteLength);
}

static void setObjectParsing(JNIEnv *env, jlong handle, jboolean lightweight) {
    Handle *h = (Handle *) (intptr_t) handle;
    (*env)->CallVoidMethod(env, h->coder, coderMethod(env, h, "setUseLightweightObjectParsing", "(Z)V"), lightweight);
}

JNIEXPORT void JNICALL Java_com_pelvaro_client_module_V3NativeCoder_v3SetLightObjectParsing(
        JNIEnv *env, jobject self, jlong handle) {
    setObjectParsing(env, handle, JNI_TRUE);
}

JNIEXPORT void JNICALL Java_com_pelvaro_client_module_V3NativeCoder_v3SetHeavyObjectParsing(
        JNIEnv *env, jobject self, jlong handle) {
    setObjectParsing(env, handle, JNI_FALSE);
}

/* outputs: bytes generated, bytes consumed. A null output only passes the data through the coder's history. */
JNIEXPORT void JNICALL Java_com_pelvaro_client_module_V3NativeCoder_v3Reducer(
        JNIEnv *env, jobject self, jlong handle, jbyteArray history, jint channel, jint coder,
        jbyteArray input, jint offset, jint length, jbyteArray output, jint start, jint maxLength, jintArray outputs) {
    Handle *h = (Handle *) (intptr_t) handle;
    (*env)->CallVoidMethod(env, h->coder,
            coderMethod(env, h, "reduce", "(II[BII[BIILcom/pelvaro/client/module/V3ReducedData;)V"),
            channel, coder, input, offset, length, output, start, maxLength, h->reduced);
    if ((*env)->ExceptionCheck(env))
        return;
    jint results[2] = {intField(env, h->reduced, "nrOfBytesGenerated"), intField(env, h->reduced, "nrOfBytesConsumed")};
    (*env)->SetIntArrayRegion(env, outputs, 0, 2, results);
}

/* results: bytes generated, bytes consumed, offset of the generated bytes in the history buffer. */
JNIEXPORT void JNICALL Java_com_pelvaro_client_module_V3NativeCoder_v3Expander(
        JNIEnv *env, jobject self, jlong handle, jbyteArray history, jint channel, jint coder,
        jbyteArray input, jint offset, jint highestIndex, jint length, jintArray results) {
    Handle *h = (Handle *) (intptr_t) handle;
    (*env)->CallVoidMethod(env, h->coder,
            coderMethod(env, h, "expand", "(IB[BIIILcom/pelvaro/client/module/V3ExpandedData;)V"),
            channel, (jbyte) coder, input, offset, highestIndex, length, h->expanded);
    if ((*env)->ExceptionCheck(env))
        return;
    jint r[3] = {intField(env, h->expanded, "length"), intField(env, h->expanded, "nrOfBytesConsumed"),
                 intField(env, h->expanded, "start")};
    jbyteArray data = (*env)->GetObjectField(env, h->expanded,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, h->expanded), "data", "[B"));
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, history, r[2], r[0], bytes + r[2]);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, results, 0, 3, r);
}

/* The mean distance back to the last time each byte value was seen, in the coder's 32-bit arithmetic, four
 * bytes a step; under 190 counts as compressible. */
JNIEXPORT jboolean JNICALL Java_com_pelvaro_client_module_V3NativeCoder_DataLooksCompressible(
        JNIEnv *env, jobject self, jbyteArray input, jint offset, jint length) {
    if (length < 350)
        return JNI_TRUE;
    int32_t lastSeen[256];
    for (int i = 0; i < 256; i++)
        lastSeen[i] = i;
    jbyte *data = (*env)->GetByteArrayElements(env, input, NULL);
    unsigned char *p = (unsigned char *) data + offset;
    int32_t first = 384, pos = 256;
    uint32_t sum = 0;
    for (; pos < first; pos++)
        lastSeen[*p++] = pos;
    for (; pos < length + 252; pos += 4, p += 4)
        for (int k = 0; k < 4; k++) {
            sum -= (uint32_t) lastSeen[p[k]];
            lastSeen[p[k]] = pos + k;
        }
    (*env)->ReleaseByteArrayElements(env, input, data, JNI_ABORT);
    int32_t count = pos - first;
    int32_t half = (int32_t) ((uint32_t) (first + pos) * (uint32_t) count) >> 1;
    return (int32_t) (sum + (uint32_t) half) / count < 190;
}

/* Returns the index of the first pixel in the output. */
JNIEXPORT jint JNICALL Java_com_pelvaro_client_module_vd_thinwire_two_NativeRleDecoder_Tw2Decode2Drle(
        JNIEnv *env, jclass self, jbyteArray data, jint length, jint start, jint decoderId, jint format,
        jint width, jint height, jintArray output, jint outputBytes) {
    if (decoderId != 1 && decoderId != 2)
        return 0;
    jclass stream = (*env)->FindClass(env, "com/pelvaro/client/module/vd/thinwire/two/CacheStream");
    jobject in = (*env)->NewObject(env, stream, (*env)->GetMethodID(env, stream, "<init>", "()V"));
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, stream, "reset", "([BII)V"), data, start, length);
    jclass rle = (*env)->FindClass(env, "com/pelvaro/client/module/vd/thinwire/two/RleDecode");
    (*env)->CallStaticVoidMethod(env, rle, (*env)->GetStaticMethodID(env, rle, "decodeInt",
            "(IIILcom/pelvaro/client/module/vd/thinwire/two/TwTwoReadStream;[IZ)V"),
            format, width, height, in, output, decoderId == 2);
    return 0;
}

/* Basic encryption, in place: each byte was XORed with the cipher byte before it (the last one read, for
 * the first) and the session seed. Returns the packet's last cipher byte, which chains the next one. */
JNIEXPORT jbyte JNICALL Java_com_pelvaro_client_module_pd_encrypt_NativeDecryptor_unencrypt(
        JNIEnv *env, jclass self, jbyteArray buffer, jint offset, jint length, jbyte seed, jbyte lastRead) {
    if (length <= 0)
        return lastRead;
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    jbyte previous = lastRead;
    for (jbyte *p = data + offset; p < data + offset + length; p++) {
        jbyte cipher = *p;
        *p = cipher ^ previous ^ seed;
        previous = cipher;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, data, 0);
    return previous;
}

/* TurboJPEG's API, as libturbojpeg.so.0 exports it. */
enum { TJPF_BGRA = 8 };
typedef void *(*TjInit)(void);
typedef int (*TjHeader)(void *, const unsigned char *, unsigned long, int *, int *, int *, int *);
typedef int (*TjDecompress)(void *, const unsigned char *, unsigned long, unsigned char *, int, int, int, int, int);
typedef int (*TjDestroy)(void *);

/* Decodes into 0xAARRGGBB pixels (BGRA bytes in little-endian order); 0 on success. */
JNIEXPORT jint JNICALL Java_com_pelvaro_client_module_vd_thinwire_two_NativeJPEGDecode_NativeDecodeJpeg(
        JNIEnv *env, jclass self, jbyteArray jpeg, jint offset, jint length, jintArray bitmap, jint bitmapLength) {
    void *lib = dlopen("libturbojpeg.so.0", RTLD_NOW);
    if (lib == NULL)
        return -1;
    TjInit init = (TjInit) dlsym(lib, "tjInitDecompress");
    TjHeader header = (TjHeader) dlsym(lib, "tjDecompressHeader3");
    TjDecompress decompress = (TjDecompress) dlsym(lib, "tjDecompress2");
    TjDestroy destroy = (TjDestroy) dlsym(lib, "tjDestroy");
    void *tj = init();
    jbyte *in = (*env)->GetByteArrayElements(env, jpeg, NULL);
    const unsigned char *src = (const unsigned char *) in + offset;
    int width, height, subsampling, colorspace, rc = -1;
    if (header(tj, src, length, &width, &height, &subsampling, &colorspace) == 0
            && (jlong) width * height <= bitmapLength) {
        jint *pixels = (*env)->GetIntArrayElements(env, bitmap, NULL);
        rc = decompress(tj, src, length, (unsigned char *) pixels, width, 0, height, TJPF_BGRA, 0);
        (*env)->ReleaseIntArrayElements(env, bitmap, pixels, rc == 0 ? 0 : JNI_ABORT);
    }
    (*env)->ReleaseByteArrayElements(env, jpeg, in, JNI_ABORT);
    destroy(tj);
    dlclose(lib);
    return rc;
}
