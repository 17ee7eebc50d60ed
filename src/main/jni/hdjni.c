/* libhdcodec: the JavaVM and small JNI helpers */
#include "hdcodec.h"

#include <stdio.h>
#include <string.h>

static JavaVM *g_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

JNIEnv *hd_attach(void)
{
    JNIEnv *env = NULL;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK) {
        return NULL;
    }
    return env;
}

void hd_detach(void)
{
    (*g_vm)->DetachCurrentThread(g_vm);
}

jbyteArray hd_bytes(JNIEnv *env, const void *data, int len)
{
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)data);
    return array;
}

void hd_string(JNIEnv *env, jstring str, char *buf, int size)
{
    buf[0] = 0;
    if (str == NULL) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
}

void hd_check(JNIEnv *env, const char *where)
{
    if ((*env)->ExceptionCheck(env)) {
        fprintf(stderr, "hdcodec: exception in %s\n", where);
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}
