/* libhdcodec: which host the servers are on, connections to it, and plain HTTP/1.0 requests to the config and metrics server */
#include "hdcodec.h"

#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static char g_default_host[256];
static pthread_mutex_t g_host_lock = PTHREAD_MUTEX_INITIALIZER;

void hd_set_default_host(const char *host)
{
    pthread_mutex_lock(&g_host_lock);
    snprintf(g_default_host, sizeof(g_default_host), "%s", host);
    pthread_mutex_unlock(&g_host_lock);
}

/* HDMEDIA_SERVER where it is set, else the address the Java code handed to startMetric */
static void server_host(char *host, int size)
{
    const char *env = getenv("HDMEDIA_SERVER");
    pthread_mutex_lock(&g_host_lock);
    snprintf(host, size, "%s", env != NULL && env[0] != 0 ? env : g_default_host);
    pthread_mutex_unlock(&g_host_lock);
}

int hd_connect(int port)
{
    char host[256];
    char service[16];
    struct addrinfo hints;
    struct addrinfo *res;
    struct addrinfo *ai;
    int fd = -1;

    server_host(host, sizeof(host));
    snprintf(service, sizeof(service), "%d", port);
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (host[0] == 0 || getaddrinfo(host, service, &hints, &res) != 0) {
        fprintf(stderr, "hdcodec: cannot resolve server '%s'\n", host);
        return -1;
    }
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    if (fd < 0) {
        fprintf(stderr, "hdcodec: cannot connect to %s:%d\n", host, port);
    }
    return fd;
}

int hd_send_all(int fd, const void *data, size_t len)
{
    const char *p = data;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n <= 0) {
            return -1;
        }
        p += n;
        len -= (size_t)n;
    }
    return 0;
}

int hd_http_request(const char *method, const char *path, const char *content, char **body)
{
    char head[1024];
    char *resp = NULL;
    size_t len = 0;
    size_t cap = 0;
    int status = -1;
    int fd = hd_connect(HD_HTTP_PORT);

    *body = NULL;
    if (fd < 0) {
        return -1;
    }
    snprintf(head, sizeof(head),
             "%s %s HTTP/1.0\r\nHost: hdmedia\r\nContent-Type: application/json\r\nContent-Length: %d\r\n\r\n",
             method, path, content != NULL ? (int)strlen(content) : 0);
    if (hd_send_all(fd, head, strlen(head)) == 0 && (content == NULL || hd_send_all(fd, content, strlen(content)) == 0)) {
        for (;;) {
            if (len + 4096 + 1 > cap) {
                cap = cap * 2 + 8192;
                resp = realloc(resp, cap);
            }
            ssize_t n = recv(fd, resp + len, cap - len - 1, 0);
            if (n <= 0) {
                break;
            }
            len += (size_t)n;
        }
    }
    close(fd);
    if (resp == NULL) {
        return -1;
    }
    resp[len] = 0;
    char *start = strstr(resp, "\r\n\r\n");
    if (sscanf(resp, "HTTP/%*s %d", &status) == 1 && start != NULL) {
        *body = strdup(start + 4);
    } else {
        status = -1;
    }
    free(resp);
    return status;
}
