/* Stand-in of the native library libTaldelorLivePlayer: a plain model of a player, no decoding.
   A source is read through once; the figures are what that read gave. */
#define _POSIX_C_SOURCE 199309L
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

#define F(r, n) JNIEXPORT r JNICALL Java_com_taldelor_live_player_nativelib_TaldelorLivePlayerSDK_##n
#define BLOCK 4096

enum { IDLE, READY, PLAYING };

typedef struct {
    int state, muted;
    jlong total, loadUs, blocks;
} Player;

static jfieldID field(JNIEnv *e, jobject o) {
    return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "mNativePlayer", "J");
}

static Player *get(JNIEnv *e, jobject o) {
    return (Player *)(intptr_t)(*e)->GetLongField(e, o, field(e, o));
}

static jlong nowUs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (jlong)t.tv_sec * 1000000 + t.tv_nsec / 1000;
}

F(jint, initTaldelorLiveNative)(JNIEnv *e, jobject o, jint flag) {
    Player *p = get(e, o);
    if (!p) {
        p = calloc(1, sizeof(Player));
        (*e)->SetLongField(e, o, field(e, o), (jlong)(intptr_t)p);
    }
    return 0;
}

F(jint, setTaldelorLiveDataNative)(JNIEnv *e, jobject o, jstring file, jobject headers, jint type, jint want) {
    Player *p = get(e, o);
    char buf[BLOCK];
    size_t n;
    int r = 0;
    if (!p || !file) return -EINVAL;
    const char *path = (*e)->GetStringUTFChars(e, file, NULL);
    FILE *f = fopen(path, "rb");
    (*e)->ReleaseStringUTFChars(e, file, path);
    if (!f) return -errno;
    jlong start = nowUs();
    p->total = p->blocks = 0;
    while ((n = fread(buf, 1, BLOCK, f)) > 0) {
        p->total += n;
        p->blocks++;
    }
    if (ferror(f)) r = -errno;
    fclose(f);
    p->loadUs = nowUs() - start;
    p->state = r < 0 ? IDLE : READY;
    return r;
}

F(void, resumeTaldelorLiveNative)(JNIEnv *e, jobject o) {
    Player *p = get(e, o);
    if (!p || p->state == IDLE) {
        (*e)->ThrowNew(e, (*e)->FindClass(e, "com/taldelor/live/player/nativelib/TaldelorNotLivePlayingException"),
                       "no data source");
        return;
    }
    p->state = PLAYING;
}

F(void, stopTaldelorLiveNative)(JNIEnv *e, jobject o) {
    Player *p = get(e, o);
    if (p) p->state = IDLE;
}

F(void, releaseTaldelorLiveNative)(JNIEnv *e, jobject o) {
    free(get(e, o));
    (*e)->SetLongField(e, o, field(e, o), 0);
}

F(jint, muteTaldelorLiveNative)(JNIEnv *e, jobject o, jint flag) {
    Player *p = get(e, o);
    if (!p) return -1;
    p->muted = flag;
    return 0;
}

F(jlong, getStreamDelayTimeInfoNative)(JNIEnv *e, jobject o) {
    return 0;
}

F(jlong, getStreamLoadingTimeInfoNative)(JNIEnv *e, jobject o) {
    Player *p = get(e, o);
    return p ? p->loadUs / 1000 : 0;
}

/* Read blocks are counted alternately as video and audio buffers. */
F(jlong, getVideoBufferCountNative)(JNIEnv *e, jobject o) {
    Player *p = get(e, o);
    return p ? (p->blocks + 1) / 2 : 0;
}

F(jlong, getAudioBufferCountNative)(JNIEnv *e, jobject o) {
    Player *p = get(e, o);
    return p ? p->blocks / 2 : 0;
}

/* Bits per second of the read. */
F(jlong, getStreamBitrateNative)(JNIEnv *e, jobject o) {
    Player *p = get(e, o);
    return p ? p->total * 8 * 1000000 / (p->loadUs > 0 ? p->loadUs : 1) : 0;
}

F(jlong, getStreamTotalSizeNative)(JNIEnv *e, jobject o) {
    Player *p = get(e, o);
    return p ? p->total : 0;
}
