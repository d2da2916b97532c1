/*
 * Stand-in for the Unleash feature-flag client library (libunleash.so, loaded by
 * com.pelvaro.unleash.UnleashJNIBridge; not shipped in the first commit, and no registry serves it).
 * build/prepare.sh compiles it into target/native.
 *
 * The real client fetches flags from an Unleash Edge server. There is none here: a client knows no
 * flags, each lookup answers the caller's default, and a synchronous fetch reports the failed download
 * through the bridge's onFeatureFlagsDownloadFailedWithError callback and returns an empty map.
 */
#include <jni.h>

#define BRIDGE(name) Java_com_pelvaro_unleash_UnleashJNIBridge_00024JniBridge_##name

static const char *NO_SERVER_ERROR =
    "{\"domain\":\"unleash\",\"code\":-1,\"userInfo\":{},"
    "\"description\":\"No Unleash Edge server is available to this client\"}";

JNIEXPORT void JNICALL BRIDGE(createUnleashClient)(JNIEnv *env, jobject bridge, jstring clientIdentifier,
        jstring edgeServerHostName, jstring edgeServerAuthToken, jstring customAttributes, jstring storagePath,
        jint refreshInterval) {
}

JNIEXPORT jboolean JNICALL BRIDGE(getBooleanFeatureFlagValue)(JNIEnv *env, jobject bridge, jstring clientIdentifier,
        jstring featureName, jboolean defaultValue) {
    return defaultValue;
}

JNIEXPORT jstring JNICALL BRIDGE(getStringFeatureFlagValue)(JNIEnv *env, jobject bridge, jstring clientIdentifier,
        jstring featureName, jstring defaultValue) {
    return defaultValue;
}

JNIEXPORT jint JNICALL BRIDGE(getIntFeatureFlagValue)(JNIEnv *env, jobject bridge, jstring clientIdentifier,
        jstring featureName, jint defaultValue) {
    return defaultValue;
}

JNIEXPORT jobject JNICALL BRIDGE(getAllFeatureFlagsSync)(JNIEnv *env, jobject bridge, jstring clientIdentifier,
        jboolean fromCache) {
    jclass mapClass = (*env)->FindClass(env, "java/util/HashMap");
    if (mapClass == NULL) {
        return NULL;
    }
    jobject flags = (*env)->NewObject(env, mapClass, (*env)->GetMethodID(env, mapClass, "<init>", "()V"));
    if (!fromCache) {
        jclass bridgeClass = (*env)->GetObjectClass(env, bridge);
        jmethodID failed = (*env)->GetMethodID(env, bridgeClass, "onFeatureFlagsDownloadFailedWithError",
                "(Ljava/lang/String;Ljava/lang/String;)V");
        if (failed != NULL) {
            (*env)->CallVoidMethod(env, bridge, failed, clientIdentifier, (*env)->NewStringUTF(env, NO_SERVER_ERROR));
        } else {
            (*env)->ExceptionClear(env);
        }
    }
    return flags;
}

JNIEXPORT void JNICALL BRIDGE(releaseNativeClient)(JNIEnv *env, jobject bridge, jstring clientIdentifier) {
}
