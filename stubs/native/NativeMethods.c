/* Stand-in for the Windows native library NativeMethods.dll (multimedia timers, waitable timers,
 * buffer allocation) of fr.m2m.hal.platform.portable.lowlevel.NativeMethods, on POSIX. Times in ms. */
#include <errno.h>
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

#define JNI_NAME(name) Java_fr_m2m_hal_platform_portable_lowlevel_NativeMethods_##name

typedef struct {
    struct timespec due; /* CLOCK_MONOTONIC */
    int armed;
} Timer;

static void add_ms(struct timespec *t, long ms) {
    t->tv_sec += ms / 1000;
    t->tv_nsec += (ms % 1000) * 1000000L;
    if (t->tv_nsec >= 1000000000L) {
        t->tv_sec++;
        t->tv_nsec -= 1000000000L;
    }
}

static int before(const struct timespec *a, const struct timespec *b) {
    return a->tv_sec < b->tv_sec || (a->tv_sec == b->tv_sec && a->tv_nsec < b->tv_nsec);
}

static void sleep_until(const struct timespec *t) {
    while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, t, NULL) == EINTR) {
    }
}

JNIEXPORT void JNICALL JNI_NAME(Sleep)(JNIEnv *env, jclass cls, jint ms) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    add_ms(&t, ms);
    sleep_until(&t);
}

/* The timer resolution is already fine on POSIX: nothing to change. */
JNIEXPORT jboolean JNICALL JNI_NAME(PeriodBegin)(JNIEnv *env, jclass cls, jint periodMs) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(PeriodEnd)(JNIEnv *env, jclass cls, jint periodMs) {
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL JNI_NAME(TimerCreate)(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)calloc(1, sizeof(Timer));
}

/* Arms the one-shot timer to expire time ms from now. */
JNIEXPORT jboolean JNICALL JNI_NAME(TimerStart)(JNIEnv *env, jclass cls, jlong timer, jint time) {
    Timer *t = (Timer *)(intptr_t)timer;
    clock_gettime(CLOCK_MONOTONIC, &t->due);
    add_ms(&t->due, time);
    t->armed = 1;
    return JNI_TRUE;
}

/* Waits at most timeout ms (negative: no limit) for the armed timer to expire; true when it did. */
JNIEXPORT jboolean JNICALL JNI_NAME(TimerWait)(JNIEnv *env, jclass cls, jlong timer, jint timeout) {
    Timer *t = (Timer *)(intptr_t)timer;
    struct timespec limit;
    if (!t->armed) {
        return JNI_FALSE;
    }
    clock_gettime(CLOCK_MONOTONIC, &limit);
    add_ms(&limit, timeout);
    if (timeout >= 0 && before(&limit, &t->due)) {
        sleep_until(&limit);
        return JNI_FALSE;
    }
    sleep_until(&t->due);
    t->armed = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(TimerCancel)(JNIEnv *env, jclass cls, jlong timer) {
    Timer *t = (Timer *)(intptr_t)timer;
    int was = t->armed;
    t->armed = 0;
    return was ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(TimerDestroy)(JNIEnv *env, jclass cls, jlong timer) {
    free((Timer *)(intptr_t)timer);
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
