/* libhdcodec: HDMediaConfigHelper.getConfig, the config server's GET /config */
#include "hdcodec.h"

#include <stdio.h>
#include <stdlib.h>

JNIEXPORT void JNICALL Java_hd_hdmedia_HDMediaConfigHelper_getConfig(JNIEnv *env, jobject thiz, jstring code)
{
    char app[512];
    char path[600];
    char *body = NULL;

    hd_string(env, code, app, sizeof(app));
    snprintf(path, sizeof(path), "/config?app=%s", app);
    int status = hd_http_request("GET", path, NULL, &body);
    if (status == 200) {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        jmethodID onConfig = (*env)->GetMethodID(env, cls, "onConfig", "(Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, thiz, onConfig, (*env)->NewStringUTF(env, body));
    } else {
        fprintf(stderr, "hdcodec: config not served (status %d), the defaults stay\n", status);
    }
    free(body);
}
