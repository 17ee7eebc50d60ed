/* libhdcodec: HDAudioCodecNativeHelper's Opus encoders and decoders (through libopustool), keyed by tag */
#include "hdcodec.h"
#include "opustool.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HD_AUDIO_CODECS 64
#define HD_TAG_SIZE 256
#define HD_MAX_PACKET 4000

typedef struct {
    int used;
    char tag[HD_TAG_SIZE];
    int sample_rate;
    int frame_samples; /* 20 ms */
    int with_video;
    opustool_encoder *enc;
    opustool_decoder *dec;
    int16_t *pcm;      /* encoder: the samples of the frame being filled; decoder: the decoded packet */
    int pcm_samples;   /* what pcm holds */
    int buffered;
} audio_codec;

static audio_codec g_codecs[HD_AUDIO_CODECS];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_helper;
static jmethodID g_encoded;
static jmethodID g_decoded;

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_initCodec(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    g_helper = (*env)->NewGlobalRef(env, thiz);
    g_encoded = (*env)->GetMethodID(env, cls, "nativeEncodeDataCallback", "([BJLjava/lang/String;)V");
    g_decoded = (*env)->GetMethodID(env, cls, "nativeDecodeDataCallback", "([BJLjava/lang/String;)V");
}

/* call with g_lock held */
static audio_codec *find_codec(const char *tag)
{
    for (int i = 0; i < HD_AUDIO_CODECS; i++) {
        if (g_codecs[i].used && strcmp(g_codecs[i].tag, tag) == 0) {
            return &g_codecs[i];
        }
    }
    return NULL;
}

/* call with g_lock held */
static void free_codec(audio_codec *c)
{
    if (c->enc != NULL) {
        opustool_encoder_destroy(c->enc);
    }
    if (c->dec != NULL) {
        opustool_decoder_destroy(c->dec);
    }
    free(c->pcm);
    memset(c, 0, sizeof(*c));
}

/* call with g_lock held: a clean slot for tag, replacing the codec it had */
static audio_codec *new_codec(const char *tag, int sample_rate, int pcm_samples)
{
    audio_codec *c = find_codec(tag);
    if (c != NULL) {
        free_codec(c);
    }
    for (int i = 0; i < HD_AUDIO_CODECS && c == NULL; i++) {
        if (!g_codecs[i].used) {
            c = &g_codecs[i];
        }
    }
    if (c == NULL) {
        fprintf(stderr, "hdcodec: no room for audio codec %s\n", tag);
        return NULL;
    }
    c->used = 1;
    snprintf(c->tag, sizeof(c->tag), "%s", tag);
    c->sample_rate = sample_rate;
    c->frame_samples = sample_rate / 50;
    c->pcm = calloc((size_t)pcm_samples, sizeof(int16_t));
    c->pcm_samples = pcm_samples;
    return c;
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_initEncode(JNIEnv *env, jobject thiz, jstring tag,
        jstring inRoom, jint sampleRate, jint bitrate, jint withVideo)
{
    char name[HD_TAG_SIZE];
    (void)thiz;
    (void)inRoom;
    hd_string(env, tag, name, sizeof(name));
    pthread_mutex_lock(&g_lock);
    audio_codec *c = new_codec(name, sampleRate, sampleRate / 50);
    if (c != NULL) {
        c->with_video = withVideo;
        c->enc = opustool_encoder_create(sampleRate, bitrate);
        if (c->enc == NULL) {
            free_codec(c);
        }
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_initDecode(JNIEnv *env, jobject thiz, jstring tag,
        jint sampleRate, jint bitrate)
{
    char name[HD_TAG_SIZE];
    (void)thiz;
    (void)bitrate;
    hd_string(env, tag, name, sizeof(name));
    pthread_mutex_lock(&g_lock);
    audio_codec *c = new_codec(name, sampleRate, sampleRate * 120 / 1000); /* the longest Opus packet */
    if (c != NULL) {
        c->dec = opustool_decoder_create(sampleRate);
        if (c->dec == NULL) {
            free_codec(c);
        }
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_deleteCodec(JNIEnv *env, jobject thiz, jstring tag)
{
    char name[HD_TAG_SIZE];
    (void)thiz;
    hd_string(env, tag, name, sizeof(name));
    pthread_mutex_lock(&g_lock);
    audio_codec *c = find_codec(name);
    if (c != NULL) {
        free_codec(c);
    }
    pthread_mutex_unlock(&g_lock);
}

static void call_back(JNIEnv *env, jmethodID method, const void *data, int len, int64_t ts, jstring tag)
{
    (*env)->PushLocalFrame(env, 4);
    (*env)->CallVoidMethod(env, g_helper, method, hd_bytes(env, data, len), (jlong)ts, tag);
    hd_check(env, "audio callback");
    (*env)->PopLocalFrame(env, NULL);
}

/* buffers the PCM and encodes each full 20 ms frame, stamped with the time of its first sample */
static void encode(JNIEnv *env, audio_codec *c, const int16_t *pcm, int samples, int64_t ts, jstring tag)
{
    unsigned char packet[HD_MAX_PACKET];
    int64_t frame_ts = ts - (int64_t)c->buffered * 1000000 / c->sample_rate;
    int pos = 0;

    while (pos < samples) {
        int take = c->frame_samples - c->buffered;
        if (take > samples - pos) {
            take = samples - pos;
        }
        memcpy(c->pcm + c->buffered, pcm + pos, (size_t)take * sizeof(int16_t));
        c->buffered += take;
        pos += take;
        if (c->buffered == c->frame_samples) {
            int len = opustool_encode(c->enc, c->pcm, c->frame_samples, packet, sizeof(packet));
            if (len > 0) {
                hd_audio_frame_ts = frame_ts;
                hd_audio_frame_with_video = c->with_video;
                call_back(env, g_encoded, packet, len, frame_ts, tag);
            }
            frame_ts += (int64_t)c->frame_samples * 1000000 / c->sample_rate;
            c->buffered = 0;
        }
    }
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_pushData(JNIEnv *env, jobject thiz, jstring tag,
        jbyteArray data, jlong timeStamp)
{
    char name[HD_TAG_SIZE];
    (void)thiz;
    hd_string(env, tag, name, sizeof(name));
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&g_lock);
    audio_codec *c = find_codec(name);
    if (c != NULL && c->enc != NULL) {
        encode(env, c, (const int16_t *)bytes, (int)len / 2, timeStamp, tag);
    } else if (c != NULL) {
        int samples = opustool_decode(c->dec, (const unsigned char *)bytes, (int)len, c->pcm, c->pcm_samples);
        if (samples > 0) {
            call_back(env, g_decoded, c->pcm, samples * 2, timeStamp, tag);
        }
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}
