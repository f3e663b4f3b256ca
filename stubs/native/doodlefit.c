/*
 * Stand-in for libdoodlefit, the game's native engine, which is not part of this project.
 * It holds only the JNI entry points that the Java side calls and no game logic: each one reports
 * its name and arguments through android.util.Log under the tag "doodlefit", and
 * nativeGetIABNotification gives a plain text for each ToastNotifications ordinal.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "doodlefit"), (*env)->NewStringUTF(env, line));
}

#define ENTRY(cls, name) JNIEXPORT void JNICALL Java_com_norlania_DoodleFit_##cls##_##name

ENTRY(DoodleFitActivity, nativePause)(JNIEnv *env, jclass c) { report(env, "nativePause()"); }
ENTRY(DoodleFitActivity, nativeResume)(JNIEnv *env, jclass c) { report(env, "nativeResume()"); }
ENTRY(DoodleFitRenderer, nativeResize)(JNIEnv *env, jclass c, jint w, jint h) { report(env, "nativeResize(%d, %d)", w, h); }
ENTRY(DoodleFitRenderer, resizeCalculations)(JNIEnv *env, jclass c, jint w, jint h) { report(env, "resizeCalculations(%d, %d)", w, h); }
ENTRY(DoodleFitRenderer, nativeRender)(JNIEnv *env, jclass c) { report(env, "nativeRender()"); }
ENTRY(DoodleFitRenderer, nativeKeyDown)(JNIEnv *env, jclass c, jint key) { report(env, "nativeKeyDown(%d)", key); }
ENTRY(DoodleFitRenderer, nativeKeyUp)(JNIEnv *env, jclass c, jint key) { report(env, "nativeKeyUp(%d)", key); }
ENTRY(DoodleFitRenderer, nativeTouchEvent)(JNIEnv *env, jclass c, jint action, jint x, jint y)
{
    report(env, "nativeTouchEvent(%d, %d, %d)", action, x, y);
}
ENTRY(iab_InAppBillingWrapper, nativeOnBuyProductSuccessful)(JNIEnv *env, jclass c, jint product)
{
    report(env, "nativeOnBuyProductSuccessful(%d)", product);
}

ENTRY(DoodleFitRenderer, nativeInit)(JNIEnv *env, jclass c, jobject activity, jstring apk, jstring save, jint w, jint h)
{
    const char *apkPath = (*env)->GetStringUTFChars(env, apk, NULL);
    const char *savePath = (*env)->GetStringUTFChars(env, save, NULL);
    report(env, "nativeInit(%s, %s, %d, %d)", apkPath, savePath, w, h);
    (*env)->ReleaseStringUTFChars(env, apk, apkPath);
    (*env)->ReleaseStringUTFChars(env, save, savePath);
}

static const char *notifications[] = {
    "Purchase successful", "Purchase cancelled", "Purchase failed", "Restore successful",
    "Restore failed", "Billing not supported", "Item restored"
};

JNIEXPORT jstring JNICALL Java_com_norlania_DoodleFit_iab_ToastNotifier_nativeGetIABNotification(JNIEnv *env, jclass c, jint index)
{
    report(env, "nativeGetIABNotification(%d)", index);
    int known = index >= 0 && index < (int) (sizeof notifications / sizeof *notifications);
    return (*env)->NewStringUTF(env, known ? notifications[index] : "");
}
