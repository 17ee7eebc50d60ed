/* libhdcodec: HDRoomStatusHelper's status points, POSTed to the metrics server's /api/put */
#include "hdcodec.h"

#include <stdio.h>
#include <stdlib.h>

static volatile int g_sending;

JNIEXPORT void JNICALL Java_hd_hdmedia_HDRoomStatusHelper_startMetric(JNIEnv *env, jobject thiz, jstring server)
{
    char host[256];
    (void)thiz;
    hd_string(env, server, host, sizeof(host));
    hd_set_default_host(host);
    g_sending = 1;
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDRoomStatusHelper_stopMetric(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    g_sending = 0;
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDRoomStatusHelper_addPoint(JNIEnv *env, jobject thiz, jstring point)
{
    (void)thiz;
    if (!g_sending) {
        return;
    }
    const char *json = (*env)->GetStringUTFChars(env, point, NULL);
    char *body = NULL;
    int status = hd_http_request("POST", "/api/put", json, &body);
    if (status < 200 || status >= 300) {
        fprintf(stderr, "hdcodec: point not taken (status %d)\n", status);
    }
    free(body);
    (*env)->ReleaseStringUTFChars(env, point, json);
}
