/*
 * Stand-in for the audio codec library (libctxaudio.so, loaded by com.pelvaro.speex.SpeexLib and
 * com.pelvaro.VorbisEncoder.VorbisEncoder, whose load decides whether the audio channel loads; not shipped in
 * the first commit, and no registry serves it). build/prepare.sh compiles it into target/native.
 *
 * The codecs are Debian's, opened at run time: Speex through libspeex, Ogg Vorbis encoding through
 * libvorbisenc, libvorbis and libogg (without them the library does not load, as before). The Vorbis encoder
 * reads 16-bit PCM from the caller's ring buffer up to the tail position it is given, and keeps the Ogg pages
 * for vorbis_encoder_readbytes until it is force-closed.
 */
#include <dlfcn.h>
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static void *speex, *vorbis, *vorbisenc, *ogg;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    speex = dlopen("libspeex.so.1", RTLD_NOW);
    ogg = dlopen("libogg.so.0", RTLD_NOW);
    vorbis = dlopen("libvorbis.so.0", RTLD_NOW);
    vorbisenc = dlopen("libvorbisenc.so.2", RTLD_NOW);
    return speex && ogg && vorbis && vorbisenc ? JNI_VERSION_1_6 : JNI_ERR;
}

#define CALL(lib, type, name) ((type) dlsym(lib, #name))

/* Speex: a SpeexBits lives at the address that the Java SpeexBits holds; a coder state is its handle. */
enum { SPEEX_BITS_SIZE = 64 };
typedef void (*BitsFn)(void *);

static void *bitsOf(JNIEnv *env, jobject bits) {
    return (void *) (intptr_t) (*env)->GetLongField(env, bits,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, bits), "address", "J"));
}

JNIEXPORT void JNICALL Java_com_pelvaro_speex_SpeexLib_speex_1bits_1init(JNIEnv *env, jobject self, jobject bits) {
    void *b = calloc(1, SPEEX_BITS_SIZE);
    CALL(speex, BitsFn, speex_bits_init)(b);
    (*env)->SetLongField(env, bits, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, bits), "address", "J"),
            (jlong) (intptr_t) b);
}

JNIEXPORT void JNICALL Java_com_pelvaro_speex_SpeexLib_speex_1bits_1destroy(JNIEnv *env, jobject self, jobject bits) {
    void *b = bitsOf(env, bits);
    if (b == NULL)
        return;
    CALL(speex, BitsFn, speex_bits_destroy)(b);
    free(b);
    (*env)->SetLongField(env, bits, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, bits), "address", "J"), 0);
}

JNIEXPORT void JNICALL Java_com_pelvaro_speex_SpeexLib_speex_1bits_1reset(JNIEnv *env, jobject self, jobject bits) {
    CALL(speex, BitsFn, speex_bits_reset)(bitsOf(env, bits));
}

JNIEXPORT void JNICALL Java_com_pelvaro_speex_SpeexLib_speex_1bits_1read_1from(
        JNIEnv *env, jobject self, jobject bits, jbyteArray bytes, jint length) {
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    CALL(speex, void (*)(void *, const char *, int), speex_bits_read_from)(
            bitsOf(env, bits), (const char *) data, length);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_pelvaro_speex_SpeexLib_speex_1bits_1write(
        JNIEnv *env, jobject self, jobject bits, jbyteArray bytes, jint maxLength) {
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    int written = CALL(speex, int (*)(void *, char *, int), speex_bits_write)(
            bitsOf(env, bits), (char *) data, maxLength);
    (*env)->ReleaseByteArrayElements(env, bytes, data, 0);
    return written;
}

static jlong initCoder(const char *init, jint mode) {
    const void *m = CALL(speex, const void *(*)(int), speex_lib_get_mode)(mode);
    return m == NULL ? 0 : (jlong) (intptr_t) ((void *(*)(const void *)) dlsym(speex, init))(m);
}

/* The value goes in, and what the coder answers (for a query) comes back. */
static jlong ctl(JNIEnv *env, const char *name, jlong state, jint request, jobject value) {
    int v = value == NULL ? 0 : (int) (*env)->CallLongMethod(env, value,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, value), "longValue", "()J"));
    ((int (*)(void *, int, void *)) dlsym(speex, name))((void *) (intptr_t) state, request, &v);
    return v;
}

JNIEXPORT jlong JNICALL Java_com_pelvaro_speex_SpeexLib_speex_1decoder_1init(JNIEnv *env, jobject self, jint mode) {
    return initCoder("speex_decoder_init", mode);
}

JNIEXPORT jlong JNICALL Java_com_pelvaro_speex_SpeexLib_speex_1decoder_1ctl(
        JNIEnv *env, jobject self, jlong state, jint request, jobject value) {
    return ctl(env, "speex_decoder_ctl", state, request, value);
}

/* 16-bit samples in the machine's (little-endian) order, two bytes each. */
JNIEXPORT jint JNICALL Java_com_pelvaro_speex_SpeexLib_speex_1decode(
        JNIEnv *env, jobject self, jlong state, jobject bits, jbyteArray out) {
    jbyte *pcm = (*env)->GetByteArrayElements(env, out, NULL);
    int rc = CALL(speex, int (*)(void *, void *, short *), speex_decode_int)(
            (void *) (intptr_t) state, bitsOf(env, bits), (short *) pcm);
    (*env)->ReleaseByteArrayElements(env, out, pcm, 0);
    return rc;
}

JNIEXPORT jlong JNICALL Java_com_pelvaro_speex_SpeexLib_speex_1encoder_1init(JNIEnv *env, jobject self, jint mode) {
    return initCoder("speex_encoder_init", mode);
}

JNIEXPORT jlong JNICALL Java_com_pelvaro_speex_SpeexLib_speex_1encoder_1ctl(
        JNIEnv *env, jobject self, jlong state, jint request, jobject value) {
    return ctl(env, "speex_encoder_ctl", state, request, value);
}

/* The bit rate and VBR settings are the encoder's, set through speex_encoder_ctl. */
JNIEXPORT void JNICALL Java_com_pelvaro_speex_SpeexLib_speex_1encode(JNIEnv *env, jobject self, jlong state,
        jshortArray samples, jobject bits, jint bitrate, jint vbrQuality, jint useVbr) {
    jshort *pcm = (*env)->GetShortArrayElements(env, samples, NULL);
    CALL(speex, int (*)(void *, short *, void *), speex_encode_int)((void *) (intptr_t) state, pcm, bitsOf(env, bits));
    (*env)->ReleaseShortArrayElements(env, samples, pcm, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_pelvaro_speex_SpeexLib_speex_1encoder_1destroy(
        JNIEnv *env, jobject self, jlong state) {
    if (state != 0)
        CALL(speex, BitsFn, speex_encoder_destroy)((void *) (intptr_t) state);
}

/* Ogg Vorbis. libogg's page and packet are public structures; the others are only handed back to the library. */
typedef struct { unsigned char *header; long headerLength; unsigned char *body; long bodyLength; } OggPage;
typedef struct { unsigned char *packet; long bytes, bos, eos; long long granule, number; } OggPacket;
enum { OPAQUE = 8192, FRAMES_A_STEP = 1024 };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t written = PTHREAD_COND_INITIALIZER;
static int tail, closed;
static unsigned char *encoded;
static size_t encodedLength;

/* Each page goes out as soon as it holds a packet, for latency. */
static void keepPages(void *stream) {
    OggPage page;
    while (CALL(ogg, int (*)(void *, OggPage *), ogg_stream_flush)(stream, &page)) {
        pthread_mutex_lock(&lock);
        encoded = realloc(encoded, encodedLength + page.headerLength + page.bodyLength);
        memcpy(encoded + encodedLength, page.header, page.headerLength);
        memcpy(encoded + encodedLength + page.headerLength, page.body, page.bodyLength);
        encodedLength += page.headerLength + page.bodyLength;
        pthread_mutex_unlock(&lock);
    }
}

/* Hands the analysed blocks to the stream. */
static void drain(void *dsp, void *block, void *stream) {
    OggPacket packet;
    while (CALL(vorbis, int (*)(void *, void *), vorbis_analysis_blockout)(dsp, block) == 1) {
        CALL(vorbis, int (*)(void *, void *), vorbis_analysis)(block, NULL);
        CALL(vorbis, int (*)(void *), vorbis_bitrate_addblock)(block);
        while (CALL(vorbis, int (*)(void *, OggPacket *), vorbis_bitrate_flushpacket)(dsp, &packet)) {
            CALL(ogg, int (*)(void *, OggPacket *), ogg_stream_packetin)(stream, &packet);
            keepPages(stream);
        }
    }
}

/* Runs until force-closed: encodes the PCM between its read position and the tail, wrapping at the ring's end. */
JNIEXPORT jint JNICALL Java_com_pelvaro_VorbisEncoder_VorbisEncoder_vorbis_1encoder_1startencode(JNIEnv *env,
        jobject self, jobject ring, jint start, jint ringLength, jint channels, jint rate) {
    unsigned char *pcm = (*env)->GetDirectBufferAddress(env, ring);
    char *info = calloc(1, OPAQUE), *comment = calloc(1, OPAQUE), *dsp = calloc(1, OPAQUE), *block = calloc(1, OPAQUE),
         *stream = calloc(1, OPAQUE);
    CALL(vorbis, void (*)(void *), vorbis_info_init)(info);
    int rc = CALL(vorbisenc, int (*)(void *, long, long, float), vorbis_encode_init_vbr)(info, channels, rate, 0.4f);
    if (pcm != NULL && rc == 0) {
        OggPacket header, comments, codebooks;
        CALL(vorbis, void (*)(void *), vorbis_comment_init)(comment);
        CALL(vorbis, int (*)(void *, void *), vorbis_analysis_init)(dsp, info);
        CALL(vorbis, int (*)(void *, void *), vorbis_block_init)(dsp, block);
        CALL(ogg, int (*)(void *, int), ogg_stream_init)(stream, rand());
        pthread_mutex_lock(&lock);
        tail = start;
        encodedLength = 0;
        pthread_mutex_unlock(&lock);
        CALL(vorbis, int (*)(void *, void *, OggPacket *, OggPacket *, OggPacket *), vorbis_analysis_headerout)(
                dsp, comment, &header, &comments, &codebooks);
        CALL(ogg, int (*)(void *, OggPacket *), ogg_stream_packetin)(stream, &header);
        CALL(ogg, int (*)(void *, OggPacket *), ogg_stream_packetin)(stream, &comments);
        CALL(ogg, int (*)(void *, OggPacket *), ogg_stream_packetin)(stream, &codebooks);
        keepPages(stream);
        int frameBytes = 2 * channels, position = start;
        pthread_mutex_lock(&lock);
        closed = 0;
        while (!closed) {
            int available = (tail - position + ringLength) % ringLength / frameBytes;
            if (available == 0) {
                struct timespec until;
                clock_gettime(CLOCK_REALTIME, &until);
                until.tv_nsec += 20000000;
                if (until.tv_nsec >= 1000000000) {
                    until.tv_sec++;
                    until.tv_nsec -= 1000000000;
                }
                pthread_cond_timedwait(&written, &lock, &until);
                continue;
            }
            pthread_mutex_unlock(&lock);
            int frames = available < FRAMES_A_STEP ? available : FRAMES_A_STEP;
            float **buffer = CALL(vorbis, float **(*)(void *, int), vorbis_analysis_buffer)(dsp, frames);
            for (int i = 0; i < frames; i++, position = (position + frameBytes) % ringLength)
                for (int c = 0; c < channels; c++) {
                    int at = (position + 2 * c) % ringLength;
                    buffer[c][i] = (short) (pcm[at] | pcm[(at + 1) % ringLength] << 8) / 32768.0f;
                }
            CALL(vorbis, int (*)(void *, int), vorbis_analysis_wrote)(dsp, frames);
            drain(dsp, block, stream);
            pthread_mutex_lock(&lock);
        }
        pthread_mutex_unlock(&lock);
        CALL(vorbis, int (*)(void *, int), vorbis_analysis_wrote)(dsp, 0);
        drain(dsp, block, stream);
        CALL(ogg, int (*)(void *), ogg_stream_clear)(stream);
        CALL(vorbis, int (*)(void *), vorbis_block_clear)(block);
        CALL(vorbis, void (*)(void *), vorbis_dsp_clear)(dsp);
        CALL(vorbis, void (*)(void *), vorbis_comment_clear)(comment);
    }
    CALL(vorbis, void (*)(void *), vorbis_info_clear)(info);
    free(info), free(comment), free(dsp), free(block), free(stream);
    return pcm == NULL ? -1 : rc;
}

/* Returns how many encoded bytes were copied out: at most maxLength, none when nothing is waiting. */
JNIEXPORT jint JNICALL Java_com_pelvaro_VorbisEncoder_VorbisEncoder_vorbis_1encoder_1readbytes(
        JNIEnv *env, jobject self, jbyteArray out, jint maxLength) {
    pthread_mutex_lock(&lock);
    jint n = encodedLength < (size_t) maxLength ? (jint) encodedLength : maxLength;
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) encoded);
        memmove(encoded, encoded + n, encodedLength - n);
        encodedLength -= n;
    }
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_VorbisEncoder_VorbisEncoder_vorbis_1encoder_1settailpos(
        JNIEnv *env, jobject self, jint position) {
    pthread_mutex_lock(&lock);
    tail = position;
    pthread_cond_signal(&written);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pelvaro_VorbisEncoder_VorbisEncoder_vorbis_1encoder_1forceclose(
        JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    closed = 1;
    pthread_cond_signal(&written);
    pthread_mutex_unlock(&lock);
    return 0;
}
