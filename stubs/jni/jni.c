/*
 * Stand-in for the native scanner library that JniBridge loads with System.loadLibrary("jni").
 * The real library can't be had, so this one keeps the settings it is given, never activates
 * (no key is accepted), finds no tags in a frame and counts the frames for getFPS. It holds only
 * the functions that the SDK calls.
 */
#include <jni.h>
#include <pthread.h>
#include <time.h>

#define BRIDGE(name) Java_com_lanrelor_navilenssdk_helpers_JniBridge_##name
#define FRAME_SLOTS 1024

static struct {
    int activated;
    int removeDuplicates, onlyInScreen, generateColors, generateTransformation;
    int trackingTime, rotation;
    int sensorWidth, sensorHeight;
    float fovH, fovV, zoom, focalLength;
} settings;

static pthread_mutex_t frameLock = PTHREAD_MUTEX_INITIALIZER;
static long long frameTimes[FRAME_SLOTS];
static int frameCount;

static long long nowMillis(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Records one frame and answers the tags found in it: none, as an empty java.util.ArrayList. */
static jobject countFrame(JNIEnv *env) {
    pthread_mutex_lock(&frameLock);
    frameTimes[frameCount++ % FRAME_SLOTS] = nowMillis();
    pthread_mutex_unlock(&frameLock);
    jclass list = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, list, (*env)->GetMethodID(env, list, "<init>", "()V"));
}

JNIEXPORT void JNICALL BRIDGE(activate)(JNIEnv *env, jobject self, jstring key) {
    settings.activated = 0;
}

JNIEXPORT void JNICALL BRIDGE(shouldRemoveDuplicateCodes)(JNIEnv *env, jobject self, jboolean remove) {
    settings.removeDuplicates = remove;
}

JNIEXPORT void JNICALL BRIDGE(setTrackingTime)(JNIEnv *env, jobject self, jint time) {
    settings.trackingTime = time;
}

JNIEXPORT void JNICALL BRIDGE(setCameraConfig)(JNIEnv *env, jobject self, jint width, jint height,
                                               jfloat fovH, jfloat fovV, jfloat zoom, jfloat focal) {
    settings.sensorWidth = width;
    settings.sensorHeight = height;
    settings.fovH = fovH;
    settings.fovV = fovV;
    settings.zoom = zoom;
    settings.focalLength = focal;
}

JNIEXPORT jint JNICALL BRIDGE(getArchitecture)(JNIEnv *env, jobject self) {
    return (jint) (sizeof(void *) * 8);
}

JNIEXPORT jint JNICALL BRIDGE(getVersionNumber)(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jstring JNICALL BRIDGE(getVersionStr)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT void JNICALL BRIDGE(updateCurrentScreenOrientation)(JNIEnv *env, jobject self, jint rotation) {
    settings.rotation = rotation;
}

JNIEXPORT void JNICALL BRIDGE(setGenerateTransformationArray)(JNIEnv *env, jobject self, jboolean generate) {
    settings.generateTransformation = generate;
}

JNIEXPORT void JNICALL BRIDGE(setOnlyInScreenTags)(JNIEnv *env, jobject self, jboolean inScreen) {
    settings.onlyInScreen = inScreen;
}

JNIEXPORT void JNICALL BRIDGE(setGenerateColorsArray)(JNIEnv *env, jobject self, jboolean generate) {
    settings.generateColors = generate;
}

/* No tag is ever tracked, so there is nothing to clear. */
JNIEXPORT void JNICALL BRIDGE(clearTrackedTags)(JNIEnv *env, jobject self) {
}

/* The frames counted in the last second. */
JNIEXPORT jfloat JNICALL BRIDGE(getFPS)(JNIEnv *env, jobject self) {
    long long now = nowMillis();
    int recent = 0;
    pthread_mutex_lock(&frameLock);
    int stored = frameCount < FRAME_SLOTS ? frameCount : FRAME_SLOTS;
    for (int i = 0; i < stored; i++) {
        if (now - frameTimes[i] < 1000) recent++;
    }
    pthread_mutex_unlock(&frameLock);
    return (jfloat) recent;
}

JNIEXPORT jobject JNICALL BRIDGE(setRGBAFrameMatrix)(JNIEnv *env, jobject self, jbyteArray rgba,
                                                     jint width, jint height, jfloatArray matrix) {
    return countFrame(env);
}

JNIEXPORT jobject JNICALL BRIDGE(setYUVFrameMatrix)(JNIEnv *env, jobject self, jbyteArray y, jbyteArray u,
                                                    jbyteArray v, jint width, jint height, jfloatArray matrix,
                                                    jint yRowStride, jint yPixelStride, jint uRowStride,
                                                    jint uPixelStride, jint vRowStride, jint vPixelStride) {
    return countFrame(env);
}

/* Copies the three planes into NV21: the Y rows, then V and U interleaved at half resolution. */
JNIEXPORT jbyteArray JNICALL BRIDGE(yuv420_1888_1to_1byteArray)(JNIEnv *env, jobject self, jbyteArray y,
                                                               jbyteArray u, jbyteArray v, jint width,
                                                               jint height, jint yRowStride, jint yPixelStride,
                                                               jint uRowStride, jint uPixelStride,
                                                               jint vRowStride, jint vPixelStride) {
    int chromaWidth = width / 2, chromaHeight = height / 2;
    jsize size = width * height + 2 * chromaWidth * chromaHeight;
    jbyteArray out = (*env)->NewByteArray(env, size);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    jbyte *ys = (*env)->GetByteArrayElements(env, y, NULL);
    jbyte *us = (*env)->GetByteArrayElements(env, u, NULL);
    jbyte *vs = (*env)->GetByteArrayElements(env, v, NULL);
    for (int row = 0; row < height; row++)
        for (int col = 0; col < width; col++)
            dst[row * width + col] = ys[row * yRowStride + col * yPixelStride];
    jbyte *uv = dst + width * height;
    for (int row = 0; row < chromaHeight; row++)
        for (int col = 0; col < chromaWidth; col++) {
            *uv++ = vs[row * vRowStride + col * vPixelStride];
            *uv++ = us[row * uRowStride + col * uPixelStride];
        }
    (*env)->ReleaseByteArrayElements(env, y, ys, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, u, us, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, v, vs, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return out;
}
