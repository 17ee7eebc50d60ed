/* libhdcodec: HDNetHelper's link to the relay server.
 * Packet, both ways: u32 length of the rest (big-endian) | u8 type | u8 flags | i64 timestamp us (big-endian)
 *                    | u8 idLen | id | u8 roomLen | room | payload */
#include "hdcodec.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define HD_PACKET_JOIN 1
#define HD_PACKET_AUDIO 2
#define HD_PACKET_VIDEO 3
#define HD_NAME_SIZE 256

int64_t hd_audio_frame_ts;
int hd_audio_frame_with_video;
int64_t hd_video_frame_ts;

static int g_fd = -1;
static pthread_mutex_t g_send_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_self_id[HD_NAME_SIZE];
static char g_self_room[HD_NAME_SIZE];
static char g_my_id[HD_NAME_SIZE];
static char g_listen_room[HD_NAME_SIZE];
static jobject g_helper;
static jmethodID g_on_audio;
static jmethodID g_on_video;

static void put_be(unsigned char *p, uint64_t value, int bytes)
{
    for (int i = bytes - 1; i >= 0; i--) {
        p[i] = (unsigned char)(value & 0xff);
        value >>= 8;
    }
}

static uint64_t get_be(const unsigned char *p, int bytes)
{
    uint64_t value = 0;
    for (int i = 0; i < bytes; i++) {
        value = (value << 8) | p[i];
    }
    return value;
}

static int recv_all(int fd, void *data, size_t len)
{
    char *p = data;
    while (len > 0) {
        ssize_t n = recv(fd, p, len, 0);
        if (n <= 0) {
            return -1;
        }
        p += n;
        len -= (size_t)n;
    }
    return 0;
}

/* call with g_send_lock held */
static void send_packet(int type, int flags, int64_t ts, const char *id, const char *room, const void *payload, int len)
{
    unsigned char head[4 + 2 + 8 + 1 + HD_NAME_SIZE + 1 + HD_NAME_SIZE];
    size_t id_len = strlen(id);
    size_t room_len = strlen(room);
    size_t head_len = 4 + 2 + 8 + 1 + id_len + 1 + room_len;

    if (g_fd < 0) {
        return;
    }
    put_be(head, head_len - 4 + (size_t)len, 4);
    head[4] = (unsigned char)type;
    head[5] = (unsigned char)flags;
    put_be(head + 6, (uint64_t)ts, 8);
    head[14] = (unsigned char)id_len;
    memcpy(head + 15, id, id_len);
    head[15 + id_len] = (unsigned char)room_len;
    memcpy(head + 16 + id_len, room, room_len);
    if (hd_send_all(g_fd, head, head_len) != 0 || (len > 0 && hd_send_all(g_fd, payload, (size_t)len) != 0)) {
        fprintf(stderr, "hdcodec: relay send failed\n");
    }
}

/* call with g_send_lock held */
static void send_join(void)
{
    if (g_listen_room[0] != 0) {
        send_packet(HD_PACKET_JOIN, 0, 0, g_my_id, g_listen_room, NULL, 0);
    }
}

static void *receive_loop(void *arg)
{
    int fd = (int)(intptr_t)arg;
    JNIEnv *env = hd_attach();
    unsigned char len_buf[4];

    while (env != NULL && recv_all(fd, len_buf, 4) == 0) {
        uint32_t len = (uint32_t)get_be(len_buf, 4);
        unsigned char *packet = malloc(len + 1);
        if (packet == NULL || len < 12 || recv_all(fd, packet, len) != 0) {
            free(packet);
            break;
        }
        char id[HD_NAME_SIZE];
        int id_len = packet[10];
        int64_t ts = (int64_t)get_be(packet + 2, 8);
        if (11 + id_len + 1 <= (int)len) {
            int room_len = packet[11 + id_len];
            int payload_at = 12 + id_len + room_len;
            memcpy(id, packet + 11, (size_t)id_len);
            id[id_len] = 0;
            if (payload_at <= (int)len && (packet[0] == HD_PACKET_AUDIO || packet[0] == HD_PACKET_VIDEO)) {
                (*env)->PushLocalFrame(env, 8);
                jbyteArray data = hd_bytes(env, packet + payload_at, (int)len - payload_at);
                jstring from = (*env)->NewStringUTF(env, id);
                if (packet[0] == HD_PACKET_AUDIO) {
                    (*env)->CallVoidMethod(env, g_helper, g_on_audio, data, (jlong)ts, from, (jboolean)(packet[1] & 1));
                } else {
                    (*env)->CallVoidMethod(env, g_helper, g_on_video, data, (jlong)ts, from);
                }
                hd_check(env, "onNet");
                (*env)->PopLocalFrame(env, NULL);
            }
        }
        free(packet);
    }
    fprintf(stderr, "hdcodec: relay connection closed\n");
    hd_detach();
    return NULL;
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_initNativeNet(JNIEnv *env, jobject thiz)
{
    pthread_t thread;

    pthread_mutex_lock(&g_send_lock);
    if (g_fd < 0) {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        g_helper = (*env)->NewGlobalRef(env, thiz);
        g_on_audio = (*env)->GetMethodID(env, cls, "onNetAudio", "([BJLjava/lang/String;Z)V");
        g_on_video = (*env)->GetMethodID(env, cls, "onNetVideo", "([BJLjava/lang/String;)V");
        g_fd = hd_connect(HD_RELAY_PORT);
        if (g_fd >= 0 && pthread_create(&thread, NULL, receive_loop, (void *)(intptr_t)g_fd) == 0) {
            pthread_detach(thread);
            send_join();
        }
    }
    pthread_mutex_unlock(&g_send_lock);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_setSelfNative(JNIEnv *env, jobject thiz, jstring user, jstring room)
{
    (void)thiz;
    pthread_mutex_lock(&g_send_lock);
    hd_string(env, user, g_self_id, sizeof(g_self_id));
    hd_string(env, room, g_self_room, sizeof(g_self_room));
    pthread_mutex_unlock(&g_send_lock);
}

/* a new id or room to hear: JOIN again */
static void set_and_join(JNIEnv *env, jstring value, char *field)
{
    pthread_mutex_lock(&g_send_lock);
    hd_string(env, value, field, HD_NAME_SIZE);
    send_join();
    pthread_mutex_unlock(&g_send_lock);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_setMyIdNative(JNIEnv *env, jobject thiz, jstring user)
{
    (void)thiz;
    set_and_join(env, user, g_my_id);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_changeRoom(JNIEnv *env, jobject thiz, jstring room)
{
    (void)thiz;
    set_and_join(env, room, g_listen_room);
}

static void push_media(JNIEnv *env, jbyteArray data, int type, int flags, int64_t ts)
{
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&g_send_lock);
    send_packet(type, flags, ts, g_self_id, g_self_room, bytes, (int)len);
    pthread_mutex_unlock(&g_send_lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_pushAudio(JNIEnv *env, jobject thiz, jbyteArray data)
{
    (void)thiz;
    push_media(env, data, HD_PACKET_AUDIO, hd_audio_frame_with_video ? 1 : 0, hd_audio_frame_ts);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_pushVideo(JNIEnv *env, jobject thiz, jbyteArray data, jboolean isKey)
{
    (void)thiz;
    push_media(env, data, HD_PACKET_VIDEO, isKey ? 1 : 0, hd_video_frame_ts);
}
