/*
 * Stands in for the game engine's JNI bridge, libglujni, which is not in the tree. It implements
 * every native method of com.nordanix.android.GluJNI and does no game work: each call writes one
 * line with its arguments to stderr (byte arrays as text up to the first 0), so a run shows what
 * reached the engine. Answers: 0 from every int method (initJNILink 0 = linked), except
 * iapCallbackEvent, which accepts the delivery events 2 and 3 with 1; nativeChecksum is a plain
 * checksum of its bytes.
 *
 * Built by the pom into target/native/libglujni.so; by hand:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libglujni.so glujni.c
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

#define FN(name) JNICALL Java_com_nordanix_android_GluJNI_##name

/* Writes a byte array as text: up to its first 0 or its length; "null" for none. */
static void put_bytes(JNIEnv *env, jbyteArray a)
{
    if (a == NULL) {
        fputs("null", stderr);
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
    jsize i;
    fputc('"', stderr);
    for (i = 0; i < n && b[i] != 0; i++) {
        fputc(b[i], stderr);
    }
    fputc('"', stderr);
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
}

/* Writes each char array of a char[][] as text (chars above 0x7f as '?'). */
static void put_char_arrays(JNIEnv *env, jobjectArray a)
{
    if (a == NULL) {
        fputs("null", stderr);
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    jsize i, j;
    fputc('[', stderr);
    for (i = 0; i < n; i++) {
        jcharArray c = (jcharArray) (*env)->GetObjectArrayElement(env, a, i);
        if (i > 0) {
            fputs(", ", stderr);
        }
        if (c == NULL) {
            fputs("null", stderr);
            continue;
        }
        jsize len = (*env)->GetArrayLength(env, c);
        jchar *s = (*env)->GetCharArrayElements(env, c, NULL);
        fputc('"', stderr);
        for (j = 0; j < len && s[j] != 0; j++) {
            fputc(s[j] < 0x80 ? (int) s[j] : '?', stderr);
        }
        fputc('"', stderr);
        (*env)->ReleaseCharArrayElements(env, c, s, JNI_ABORT);
        (*env)->DeleteLocalRef(env, c);
    }
    fputc(']', stderr);
}

static void end_line(void)
{
    fputs(")\n", stderr);
    fflush(stderr);
}

JNIEXPORT jint FN(initNativeLibrary)(JNIEnv *env, jclass cls, jint w, jint h, jint sdkVersion,
        jbyteArray dataPath, jbyteArray saveDataPath, jbyteArray staticResLocations,
        jbyteArray urlResLocations, jbyteArray resSizes, jbyteArray resChecksums, jbyteArray model,
        jbyteArray manufacturer, jbyteArray nickname, jbyteArray audioMergeOptions,
        jbyteArray resLocationUrl)
{
    jbyteArray texts[] = { dataPath, saveDataPath, staticResLocations, urlResLocations, resSizes,
            resChecksums, model, manufacturer, nickname, audioMergeOptions, resLocationUrl };
    unsigned i;
    fprintf(stderr, "glujni: initNativeLibrary(%d, %d, %d", w, h, sdkVersion);
    for (i = 0; i < sizeof(texts) / sizeof(texts[0]); i++) {
        fputs(", ", stderr);
        put_bytes(env, texts[i]);
    }
    end_line();
    return 0;
}

JNIEXPORT jint FN(initJNILink)(JNIEnv *env, jclass cls, jbyteArray classList, jint methodCount)
{
    fputs("glujni: initJNILink(", stderr);
    put_bytes(env, classList);
    fprintf(stderr, ", %d", methodCount);
    end_line();
    return 0;
}

JNIEXPORT void FN(initGLAttributes)(JNIEnv *env, jclass cls, jint r, jint g, jint b, jint a, jint d)
{
    fprintf(stderr, "glujni: initGLAttributes(%d, %d, %d, %d, %d", r, g, b, a, d);
    end_line();
}

JNIEXPORT void FN(initResPaths)(JNIEnv *env, jclass cls, jbyteArray resPath, jbyteArray savePath)
{
    fputs("glujni: initResPaths(", stderr);
    put_bytes(env, resPath);
    fputs(", ", stderr);
    put_bytes(env, savePath);
    end_line();
}

JNIEXPORT void FN(setJavaGeneratedConstants)(JNIEnv *env, jclass cls, jint modal, jint dialog,
        jint facebook, jint localization, jint store, jint deviceUtils, jint twitter, jint cropStart,
        jint rotateStart, jint fileUtils, jint musicPlayer, jint file)
{
    fprintf(stderr, "glujni: setJavaGeneratedConstants(%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d",
            modal, dialog, facebook, localization, store, deviceUtils, twitter, cropStart,
            rotateStart, fileUtils, musicPlayer, file);
    end_line();
}

JNIEXPORT void FN(tickAndDraw)(JNIEnv *env, jclass cls, jint milliseconds, jint depth)
{
    fprintf(stderr, "glujni: tickAndDraw(%d, %d", milliseconds, depth);
    end_line();
}

JNIEXPORT void FN(updateTime)(JNIEnv *env, jclass cls, jint milliseconds)
{
    fprintf(stderr, "glujni: updateTime(%d", milliseconds);
    end_line();
}

JNIEXPORT jint FN(systemEvent)(JNIEnv *env, jclass cls, jint eventId, jint arg0, jbyteArray arg1)
{
    fprintf(stderr, "glujni: systemEvent(%d, %d, ", eventId, arg0);
    put_bytes(env, arg1);
    end_line();
    return 0;
}

JNIEXPORT void FN(javaToNativeFacebook)(JNIEnv *env, jclass cls, jint arg0, jint arg1,
        jbyteArray arg2, jobjectArray arg3)
{
    fprintf(stderr, "glujni: javaToNativeFacebook(%d, %d, ", arg0, arg1);
    put_bytes(env, arg2);
    fputs(", ", stderr);
    put_char_arrays(env, arg3);
    end_line();
}

JNIEXPORT void FN(pointerPressed)(JNIEnv *env, jclass cls, jint x, jint y, jint p)
{
    fprintf(stderr, "glujni: pointerPressed(%d, %d, %d", x, y, p);
    end_line();
}

JNIEXPORT void FN(pointerDragged)(JNIEnv *env, jclass cls, jint x, jint y, jint p)
{
    fprintf(stderr, "glujni: pointerDragged(%d, %d, %d", x, y, p);
    end_line();
}

JNIEXPORT void FN(pointerReleased)(JNIEnv *env, jclass cls, jint x, jint y, jint p)
{
    fprintf(stderr, "glujni: pointerReleased(%d, %d, %d", x, y, p);
    end_line();
}

JNIEXPORT void FN(keyPressed)(JNIEnv *env, jclass cls, jint key)
{
    fprintf(stderr, "glujni: keyPressed(%d", key);
    end_line();
}

JNIEXPORT void FN(keyReleased)(JNIEnv *env, jclass cls, jint key)
{
    fprintf(stderr, "glujni: keyReleased(%d", key);
    end_line();
}

JNIEXPORT void FN(gnsCallbackEvent)(JNIEnv *env, jclass cls, jint arg0, jint arg1, jbyteArray arg2)
{
    fprintf(stderr, "glujni: gnsCallbackEvent(%d, %d, ", arg0, arg1);
    put_bytes(env, arg2);
    end_line();
}

JNIEXPORT jint FN(iapCallbackEvent)(JNIEnv *env, jclass cls, jint eventId, jint arg, jbyteArray msg)
{
    fprintf(stderr, "glujni: iapCallbackEvent(%d, %d, ", eventId, arg);
    put_bytes(env, msg);
    end_line();
    return (eventId == 2 || eventId == 3) ? 1 : 0;
}

JNIEXPORT void FN(requestAudioData)(JNIEnv *env, jclass cls)
{
    fputs("glujni: requestAudioData(", stderr);
    end_line();
}

/* Starts from seed, adds each byte (h = h * 31 + byte), then keeps the bits of mask1 and xors in
 * mask2; all in 32 bits, returned unsigned. len is capped at the array length. */
JNIEXPORT jlong FN(nativeChecksum)(JNIEnv *env, jclass cls, jbyteArray data, jint len, jint seed,
        jint mask1, jint mask2)
{
    uint32_t h = (uint32_t) seed;
    jsize n = 0;
    jsize i;
    fprintf(stderr, "glujni: nativeChecksum(");
    put_bytes(env, data);
    fprintf(stderr, ", %d, %d, %d, %d", len, seed, mask1, mask2);
    end_line();
    if (data != NULL) {
        jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
        n = (*env)->GetArrayLength(env, data);
        if (len < n) {
            n = len;
        }
        for (i = 0; i < n; i++) {
            h = h * 31 + (uint8_t) b[i];
        }
        (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    }
    return (jlong) ((h & (uint32_t) mask1) ^ (uint32_t) mask2);
}
