/* libhdcodec: what its parts share */
#ifndef HDCODEC_H
#define HDCODEC_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

#define HD_RELAY_PORT 7000
#define HD_HTTP_PORT 7001

/* hdjni.c: the JVM, and the env of a thread the C code made (attached as a daemon) */
JNIEnv *hd_attach(void);
void hd_detach(void);
jbyteArray hd_bytes(JNIEnv *env, const void *data, int len);
/* copies a Java string into buf (size bytes, always terminated) */
void hd_string(JNIEnv *env, jstring str, char *buf, int size);
/* logs and clears an exception a Java callback threw */
void hd_check(JNIEnv *env, const char *where);

/* hdhttp.c: the server host (HDMEDIA_SERVER, else the one handed to startMetric) and requests to it */
void hd_set_default_host(const char *host);
int hd_connect(int port);
int hd_send_all(int fd, const void *data, size_t len);
/* sends one request; returns the status code (and the body in *body, to free), or -1 */
int hd_http_request(const char *method, const char *path, const char *content, char **body);

/* hdnet.c: the frame whose encoder callback is running, read by pushAudio / pushVideo */
extern int64_t hd_audio_frame_ts;
extern int hd_audio_frame_with_video;
extern int64_t hd_video_frame_ts;

#endif
