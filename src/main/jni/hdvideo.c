/* libhdcodec: HDVideoCodecNativeHelper's H.264 encoders and decoders (openh264), keyed by user id */
#include "hdcodec.h"

#include <wels/codec_api.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HD_VIDEO_CODECS 32
#define HD_ID_SIZE 256
#define HD_KEY_INTERVAL 2000000 /* us: a late viewer waits at most this for a key frame */

typedef struct {
    int used;
    char id[HD_ID_SIZE];
    ISVCEncoder *enc;
    ISVCDecoder *dec;
    int width;
    int height;
    int64_t last_key_ts;
    unsigned char *buf; /* encoder: the access unit; decoder: the contiguous I420 picture */
    size_t buf_size;
} video_codec;

static video_codec g_codecs[HD_VIDEO_CODECS];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_helper;
static jmethodID g_encoded;
static jmethodID g_decoded;

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_initVideoCodec(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    g_helper = (*env)->NewGlobalRef(env, thiz);
    g_encoded = (*env)->GetMethodID(env, cls, "nativeEncodeDataCallback", "([BJZLjava/lang/String;)V");
    g_decoded = (*env)->GetMethodID(env, cls, "nativeDecodeDataCallback", "([BJLjava/lang/String;)V");
}

/* call with g_lock held */
static video_codec *find_codec(const char *id)
{
    for (int i = 0; i < HD_VIDEO_CODECS; i++) {
        if (g_codecs[i].used && strcmp(g_codecs[i].id, id) == 0) {
            return &g_codecs[i];
        }
    }
    return NULL;
}

/* call with g_lock held */
static void free_codec(video_codec *c)
{
    if (c->enc != NULL) {
        (*c->enc)->Uninitialize(c->enc);
        WelsDestroySVCEncoder(c->enc);
    }
    if (c->dec != NULL) {
        (*c->dec)->Uninitialize(c->dec);
        WelsDestroyDecoder(c->dec);
    }
    free(c->buf);
    memset(c, 0, sizeof(*c));
}

/* call with g_lock held: a clean slot for id, replacing the codec it had */
static video_codec *new_codec(const char *id)
{
    video_codec *c = find_codec(id);
    if (c != NULL) {
        free_codec(c);
    }
    for (int i = 0; i < HD_VIDEO_CODECS && c == NULL; i++) {
        if (!g_codecs[i].used) {
            c = &g_codecs[i];
        }
    }
    if (c == NULL) {
        fprintf(stderr, "hdcodec: no room for video codec %s\n", id);
        return NULL;
    }
    c->used = 1;
    snprintf(c->id, sizeof(c->id), "%s", id);
    return c;
}

/* an int field of the object a class's static getInstance() returns */
static int instance_field(JNIEnv *env, const char *class_name, const char *field)
{
    char sig[128];
    jclass cls = (*env)->FindClass(env, class_name);
    snprintf(sig, sizeof(sig), "()L%s;", class_name);
    jobject obj = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "getInstance", sig));
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, field, "I"));
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_initEncode(JNIEnv *env, jobject thiz, jstring userId, jstring roomId)
{
    char id[HD_ID_SIZE];
    SEncParamExt param;
    (void)thiz;
    (void)roomId;
    hd_string(env, userId, id, sizeof(id));
    int width = instance_field(env, "hd/hdmedia/HDVideoRecorder", "outWidth");
    int height = instance_field(env, "hd/hdmedia/HDVideoRecorder", "outHeight");
    int bitrate = instance_field(env, "hd/hdmedia/HDMediaModule", "_videoBitRate");

    pthread_mutex_lock(&g_lock);
    video_codec *c = new_codec(id);
    if (c != NULL && WelsCreateSVCEncoder(&c->enc) == 0) {
        (*c->enc)->GetDefaultParams(c->enc, &param);
        param.iUsageType = CAMERA_VIDEO_REAL_TIME;
        param.iPicWidth = width;
        param.iPicHeight = height;
        param.iTargetBitrate = bitrate;
        param.iRCMode = RC_BITRATE_MODE;
        param.fMaxFrameRate = 15;
        param.bEnableFrameSkip = false;
        param.iSpatialLayerNum = 1;
        param.sSpatialLayers[0].iVideoWidth = width;
        param.sSpatialLayers[0].iVideoHeight = height;
        param.sSpatialLayers[0].fFrameRate = 15;
        param.sSpatialLayers[0].iSpatialBitrate = bitrate;
        param.sSpatialLayers[0].sSliceArgument.uiSliceMode = SM_SINGLE_SLICE;
        c->width = width;
        c->height = height;
        c->last_key_ts = -HD_KEY_INTERVAL;
        c->buf_size = (size_t)width * height * 3 / 2 + 1024;
        c->buf = malloc(c->buf_size);
        if ((*c->enc)->InitializeExt(c->enc, &param) != 0) {
            fprintf(stderr, "hdcodec: video encoder %dx%d at %d bps refused\n", width, height, bitrate);
            free_codec(c);
        }
    } else if (c != NULL) {
        free_codec(c);
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_initDecode(JNIEnv *env, jobject thiz, jstring userId)
{
    char id[HD_ID_SIZE];
    SDecodingParam param;
    (void)thiz;
    hd_string(env, userId, id, sizeof(id));
    memset(&param, 0, sizeof(param));
    param.sVideoProperty.eVideoBsType = VIDEO_BITSTREAM_AVC;
    pthread_mutex_lock(&g_lock);
    video_codec *c = new_codec(id);
    if (c != NULL && (WelsCreateDecoder(&c->dec) != 0 || (*c->dec)->Initialize(c->dec, &param) != 0)) {
        free_codec(c);
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_deleteCodec(JNIEnv *env, jobject thiz, jstring userId)
{
    char id[HD_ID_SIZE];
    (void)thiz;
    hd_string(env, userId, id, sizeof(id));
    pthread_mutex_lock(&g_lock);
    video_codec *c = find_codec(id);
    if (c != NULL) {
        free_codec(c);
    }
    pthread_mutex_unlock(&g_lock);
}

/* one I420 frame -> one access unit (all its NAL units) -> nativeEncodeDataCallback */
static void encode(JNIEnv *env, video_codec *c, unsigned char *yuv, jsize len, int64_t ts, jstring userId)
{
    SSourcePicture pic;
    SFrameBSInfo info;
    size_t au_len = 0;

    if (len < c->width * c->height * 3 / 2) {
        fprintf(stderr, "hdcodec: video frame of %d bytes is short for %dx%d\n", (int)len, c->width, c->height);
        return;
    }
    if (ts - c->last_key_ts >= HD_KEY_INTERVAL) {
        (*c->enc)->ForceIntraFrame(c->enc, true);
    }
    memset(&pic, 0, sizeof(pic));
    memset(&info, 0, sizeof(info));
    pic.iColorFormat = videoFormatI420;
    pic.iPicWidth = c->width;
    pic.iPicHeight = c->height;
    pic.iStride[0] = c->width;
    pic.iStride[1] = pic.iStride[2] = c->width / 2;
    pic.pData[0] = yuv;
    pic.pData[1] = yuv + c->width * c->height;
    pic.pData[2] = pic.pData[1] + c->width * c->height / 4;
    pic.uiTimeStamp = ts / 1000;
    if ((*c->enc)->EncodeFrame(c->enc, &pic, &info) != cmResultSuccess || info.eFrameType == videoFrameTypeSkip) {
        return;
    }
    for (int i = 0; i < info.iLayerNum; i++) {
        size_t layer_len = 0;
        for (int n = 0; n < info.sLayerInfo[i].iNalCount; n++) {
            layer_len += (size_t)info.sLayerInfo[i].pNalLengthInByte[n];
        }
        if (au_len + layer_len > c->buf_size) {
            c->buf_size = (au_len + layer_len) * 2;
            c->buf = realloc(c->buf, c->buf_size);
        }
        memcpy(c->buf + au_len, info.sLayerInfo[i].pBsBuf, layer_len);
        au_len += layer_len;
    }
    int is_key = info.eFrameType == videoFrameTypeIDR || info.eFrameType == videoFrameTypeI;
    if (is_key) {
        c->last_key_ts = ts;
    }
    hd_video_frame_ts = ts;
    (*env)->PushLocalFrame(env, 4);
    (*env)->CallVoidMethod(env, g_helper, g_encoded, hd_bytes(env, c->buf, (int)au_len), (jlong)ts, (jboolean)is_key, userId);
    hd_check(env, "video encode callback");
    (*env)->PopLocalFrame(env, NULL);
}

/* one access unit -> when a picture is out, contiguous I420 -> nativeDecodeDataCallback */
static void decode(JNIEnv *env, video_codec *c, unsigned char *au, jsize len, int64_t ts, jstring userId)
{
    unsigned char *planes[3] = {NULL, NULL, NULL};
    SBufferInfo info;

    memset(&info, 0, sizeof(info));
    (*c->dec)->DecodeFrameNoDelay(c->dec, au, (int)len, planes, &info);
    if (info.iBufferStatus != 1) {
        return;
    }
    int width = info.UsrData.sSystemBuffer.iWidth;
    int height = info.UsrData.sSystemBuffer.iHeight;
    size_t size = (size_t)width * height * 3 / 2;
    if (size > c->buf_size) {
        c->buf_size = size;
        c->buf = realloc(c->buf, size);
    }
    unsigned char *out = c->buf;
    for (int p = 0; p < 3; p++) {
        int plane_width = p == 0 ? width : width / 2;
        int plane_height = p == 0 ? height : height / 2;
        int stride = info.UsrData.sSystemBuffer.iStride[p == 0 ? 0 : 1];
        for (int row = 0; row < plane_height; row++) {
            memcpy(out, info.pDst[p] + (size_t)row * stride, (size_t)plane_width);
            out += plane_width;
        }
    }
    (*env)->PushLocalFrame(env, 4);
    (*env)->CallVoidMethod(env, g_helper, g_decoded, hd_bytes(env, c->buf, (int)size), (jlong)ts, userId);
    hd_check(env, "video decode callback");
    (*env)->PopLocalFrame(env, NULL);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_pushVideoData(JNIEnv *env, jobject thiz, jstring userId,
        jbyteArray data, jlong timeStamp)
{
    char id[HD_ID_SIZE];
    (void)thiz;
    hd_string(env, userId, id, sizeof(id));
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&g_lock);
    video_codec *c = find_codec(id);
    if (c != NULL && c->enc != NULL) {
        encode(env, c, (unsigned char *)bytes, len, timeStamp, userId);
    } else if (c != NULL) {
        decode(env, c, (unsigned char *)bytes, len, timeStamp, userId);
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}
