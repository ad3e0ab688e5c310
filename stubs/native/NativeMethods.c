/* Stand-in for the Windows native library NativeMethods.dll of fr.m2m.hal.platform.portable.lowlevel.NativeMethods,
 * on POSIX: the members the HAL calls (timer period, buffer allocation, crash). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define JNI_NAME(name) Java_fr_m2m_hal_platform_portable_lowlevel_NativeMethods_##name

/* The timer resolution is already fine on POSIX: nothing to change. */
JNIEXPORT jboolean JNICALL JNI_NAME(PeriodBegin)(JNIEnv *env, jclass cls, jint periodMs) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(PeriodEnd)(JNIEnv *env, jclass cls, jint periodMs) {
    return JNI_TRUE;
}

/* A zeroed direct buffer over malloc'd memory (always direct here, whatever useDirectByteBuffer says);
 * the caller sets its byte order. */
JNIEXPORT jobject JNICALL JNI_NAME(BufferAllocate)(JNIEnv *env, jclass cls, jint length, jboolean useDirectByteBuffer) {
    void *memory = calloc(1, length > 0 ? (size_t)length : 1);
    if (memory == NULL) {
        return NULL;
    }
    return (*env)->NewDirectByteBuffer(env, memory, length);
}

JNIEXPORT jboolean JNICALL JNI_NAME(BufferRelease)(JNIEnv *env, jclass cls, jobject buffer) {
    void *memory = (*env)->GetDirectBufferAddress(env, buffer);
    if (memory == NULL) {
        return JNI_FALSE;
    }
    free(memory);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(generateNativeCrash)(JNIEnv *env, jclass cls) {
    *(volatile int *)(intptr_t)0 = 0;
    abort();
}
