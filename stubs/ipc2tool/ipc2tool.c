/*
 * Stand-in for the native IPC libraries that com.quararex.app.comm.AppTransport and
 * com.quararex.app.common.AppTransport load (gnustl_shared, ipc2tool, ipc2tool_jni, ipc2tooljni,
 * ipc2tool64, ipc2tool_jni_64). Those are outside code that can't be had; this small library
 * serves the same ipc_* natives for both classes over TCP on this machine, and the build puts it
 * under each of those names.
 *
 * A frame is eight big-endian int32s (type, event_id, test_item, tv_sec, tv_usec, dev bytes,
 * data bytes, data_len as the sender gave it), then dev and data as (modified) UTF-8.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <spawn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

enum { FRAME_REGISTER = 1, FRAME_ACK, FRAME_MESSAGE, FRAME_COMMAND };
#define MAX_PEERS 64
#define CALLBACK_SIGNATURE "(IILjava/lang/String;IILjava/lang/String;I)V"

typedef struct {
    int type, event_id, test_item, tv_sec, tv_usec, data_len;
    char *dev, *data;
} frame_t;

/* A client connected to a server, known by the dev and test_item it registered. */
typedef struct {
    int fd;
    char *dev;
    int test_item;
} peer_t;

/* A server (listening socket, its peers) or a client (its connection), behind a handle. */
typedef struct endpoint {
    int handle;
    int fd;
    int wake[2];
    peer_t peers[MAX_PEERS];
    int npeers;
    int test_item;
    char *su_cmd, *env_line, *addr;
    jobject target;
    jmethodID callback;
    pthread_t thread;
    struct endpoint *next;
} endpoint_t;

static JavaVM *jvm;
/* Guards the endpoint list, each server's peer list and every write to a socket. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static endpoint_t *endpoints;
static int next_handle = 1;

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return strdup("");
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* Called with the lock held. */
static endpoint_t *find_endpoint(int handle) {
    for (endpoint_t *ep = endpoints; ep != NULL; ep = ep->next) {
        if (ep->handle == handle) {
            return ep;
        }
    }
    return NULL;
}

static endpoint_t *take_endpoint(int handle) {
    pthread_mutex_lock(&lock);
    endpoint_t **link = &endpoints;
    while (*link != NULL && (*link)->handle != handle) {
        link = &(*link)->next;
    }
    endpoint_t *ep = *link;
    if (ep != NULL) {
        *link = ep->next;
    }
    pthread_mutex_unlock(&lock);
    return ep;
}

static int add_endpoint(endpoint_t *ep) {
    pthread_mutex_lock(&lock);
    ep->handle = next_handle++;
    ep->next = endpoints;
    endpoints = ep;
    pthread_mutex_unlock(&lock);
    return ep->handle;
}

static int io_all(int fd, char *p, size_t len, int sending) {
    while (len > 0) {
        ssize_t n = sending ? send(fd, p, len, MSG_NOSIGNAL) : recv(fd, p, len, 0);
        if (n <= 0) {
            return -1;
        }
        p += n;
        len -= n;
    }
    return 0;
}

static int send_frame(int fd, int type, int event_id, int test_item, const char *dev,
                      const char *data, int data_len) {
    struct timeval now;
    gettimeofday(&now, NULL);
    uint32_t dev_bytes = strlen(dev), data_bytes = strlen(data);
    uint32_t head[8] = {type, event_id, test_item, now.tv_sec, now.tv_usec, dev_bytes, data_bytes,
                        data_len};
    size_t total = sizeof head + dev_bytes + data_bytes;
    char *buf = malloc(total);
    for (int i = 0; i < 8; i++) {
        head[i] = htonl(head[i]);
    }
    memcpy(buf, head, sizeof head);
    memcpy(buf + sizeof head, dev, dev_bytes);
    memcpy(buf + sizeof head + dev_bytes, data, data_bytes);
    int result = io_all(fd, buf, total, 1);
    free(buf);
    return result;
}

static int recv_frame(int fd, frame_t *f) {
    uint32_t head[8];
    if (io_all(fd, (char *)head, sizeof head, 0)) {
        return -1;
    }
    for (int i = 0; i < 8; i++) {
        head[i] = ntohl(head[i]);
    }
    f->type = head[0];
    f->event_id = head[1];
    f->test_item = head[2];
    f->tv_sec = head[3];
    f->tv_usec = head[4];
    f->data_len = head[7];
    f->dev = calloc(head[5] + 1, 1);
    f->data = calloc(head[6] + 1, 1);
    if (io_all(fd, f->dev, head[5], 0) || io_all(fd, f->data, head[6], 0)) {
        free(f->dev);
        free(f->data);
        return -1;
    }
    return 0;
}

static void deliver(JNIEnv *env, endpoint_t *ep, int test_item, const char *dev, frame_t *f) {
    jstring jdev = (*env)->NewStringUTF(env, dev);
    jstring jdata = (*env)->NewStringUTF(env, f->data);
    (*env)->CallVoidMethod(env, ep->target, ep->callback, test_item, f->event_id, jdev, f->tv_sec,
                           f->tv_usec, jdata, f->data_len);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, jdev);
    (*env)->DeleteLocalRef(env, jdata);
}

/* Splits "tcp://HOST:PORT" and opens a TCP socket; an empty host means this machine. */
static int open_socket(JNIEnv *env, jstring jaddr, struct sockaddr_in *sa) {
    char *addr = dup_jstring(env, jaddr);
    char *host = strncmp(addr, "tcp://", 6) == 0 ? addr + 6 : addr;
    char *colon = strrchr(host, ':');
    int fd = -1;
    if (colon != NULL) {
        *colon = '\0';
        struct addrinfo hints = {0}, *found = NULL;
        hints.ai_family = AF_INET;
        hints.ai_socktype = SOCK_STREAM;
        if (getaddrinfo(*host ? host : "localhost", colon + 1, &hints, &found) == 0) {
            memcpy(sa, found->ai_addr, sizeof *sa);
            freeaddrinfo(found);
            fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
        }
    }
    free(addr);
    return fd;
}

static endpoint_t *new_endpoint(JNIEnv *env, jobject self, jstring jcallback, int fd) {
    char *name = dup_jstring(env, jcallback);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID callback = (*env)->GetMethodID(env, cls, name, CALLBACK_SIGNATURE);
    free(name);
    if (callback == NULL) {
        (*env)->ExceptionClear(env);
        close(fd);
        return NULL;
    }
    (*env)->GetJavaVM(env, &jvm);
    endpoint_t *ep = calloc(1, sizeof *ep);
    ep->fd = fd;
    ep->wake[0] = ep->wake[1] = -1;
    ep->target = (*env)->NewGlobalRef(env, self);
    ep->callback = callback;
    ep->su_cmd = strdup("");
    ep->env_line = strdup("");
    return ep;
}

static void free_endpoint(JNIEnv *env, endpoint_t *ep) {
    close(ep->fd);
    for (int i = 0; i < ep->npeers; i++) {
        close(ep->peers[i].fd);
        free(ep->peers[i].dev);
    }
    if (ep->wake[0] >= 0) {
        close(ep->wake[0]);
        close(ep->wake[1]);
    }
    (*env)->DeleteGlobalRef(env, ep->target);
    free(ep->su_cmd);
    free(ep->env_line);
    free(ep->addr);
    free(ep);
}

/* The peer list changes only on this thread; others read it under the lock. */
static void *server_loop(void *arg) {
    endpoint_t *ep = arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    for (;;) {
        struct pollfd fds[MAX_PEERS + 2] = {{ep->wake[0], POLLIN, 0}, {ep->fd, POLLIN, 0}};
        int count = ep->npeers;
        for (int i = 0; i < count; i++) {
            fds[i + 2] = (struct pollfd){ep->peers[i].fd, POLLIN, 0};
        }
        if (poll(fds, count + 2, -1) < 0) {
            continue;
        }
        if (fds[0].revents) {
            break;
        }
        /* From the last peer down, so that dropping one leaves the indexes still to come. */
        for (int i = count - 1; i >= 0; i--) {
            if (!fds[i + 2].revents) {
                continue;
            }
            peer_t *peer = &ep->peers[i];
            frame_t f;
            if (recv_frame(peer->fd, &f)) {
                pthread_mutex_lock(&lock);
                close(peer->fd);
                free(peer->dev);
                memmove(peer, peer + 1, (ep->npeers - i - 1) * sizeof *peer);
                ep->npeers--;
                pthread_mutex_unlock(&lock);
                continue;
            }
            if (f.type == FRAME_REGISTER) {
                pthread_mutex_lock(&lock);
                free(peer->dev);
                peer->dev = strdup(f.dev);
                peer->test_item = f.test_item;
                send_frame(peer->fd, FRAME_ACK, 0, 0, "", "", 0);
                pthread_mutex_unlock(&lock);
            } else if (f.type == FRAME_MESSAGE) {
                deliver(env, ep, peer->test_item, peer->dev, &f);
            }
            free(f.dev);
            free(f.data);
        }
        if (fds[1].revents & POLLIN) {
            int fd = accept4(ep->fd, NULL, NULL, SOCK_CLOEXEC);
            pthread_mutex_lock(&lock);
            if (fd >= 0 && ep->npeers < MAX_PEERS) {
                ep->peers[ep->npeers++] = (peer_t){fd, strdup(""), 0};
            } else if (fd >= 0) {
                close(fd);
            }
            pthread_mutex_unlock(&lock);
        }
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void *client_loop(void *arg) {
    endpoint_t *ep = arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    frame_t f;
    while (recv_frame(ep->fd, &f) == 0) {
        if (f.type == FRAME_COMMAND) {
            deliver(env, ep, f.test_item, f.dev, &f);
        }
        free(f.dev);
        free(f.data);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static jint init_server(JNIEnv *env, jobject self, jstring jaddr, jstring jcallback) {
    struct sockaddr_in sa;
    int one = 1;
    int fd = open_socket(env, jaddr, &sa);
    if (fd < 0) {
        return 0;
    }
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(fd, (struct sockaddr *)&sa, sizeof sa) || listen(fd, 16)) {
        close(fd);
        return 0;
    }
    endpoint_t *ep = new_endpoint(env, self, jcallback, fd);
    if (ep == NULL) {
        return 0;
    }
    ep->addr = dup_jstring(env, jaddr);
    pipe2(ep->wake, O_CLOEXEC);
    pthread_create(&ep->thread, NULL, server_loop, ep);
    return add_endpoint(ep);
}

static void uninit_server(JNIEnv *env, jint handle) {
    endpoint_t *ep = take_endpoint(handle);
    if (ep == NULL) {
        return;
    }
    write(ep->wake[1], "x", 1);
    pthread_join(ep->thread, NULL);
    free_endpoint(env, ep);
}

static jint init_client(JNIEnv *env, jobject self, jstring jpath, jstring jdev, jint test_item,
                        jstring jcallback) {
    struct sockaddr_in sa;
    int fd = open_socket(env, jpath, &sa);
    if (fd < 0) {
        return 0;
    }
    char *dev = dup_jstring(env, jdev);
    frame_t ack;
    int failed = connect(fd, (struct sockaddr *)&sa, sizeof sa)
                 || send_frame(fd, FRAME_REGISTER, 0, test_item, dev, "", 0)
                 || recv_frame(fd, &ack);
    free(dev);
    if (failed) {
        close(fd);
        return 0;
    }
    free(ack.dev);
    free(ack.data);
    endpoint_t *ep = new_endpoint(env, self, jcallback, fd);
    if (ep == NULL) {
        return 0;
    }
    ep->test_item = test_item;
    pthread_create(&ep->thread, NULL, client_loop, ep);
    return add_endpoint(ep);
}

static void uninit_client(JNIEnv *env, jint handle) {
    endpoint_t *ep = take_endpoint(handle);
    if (ep == NULL) {
        return;
    }
    shutdown(ep->fd, SHUT_RDWR);
    pthread_join(ep->thread, NULL);
    free_endpoint(env, ep);
}

static void send_message(JNIEnv *env, jint handle, jint event_id, jstring jdata, jint data_len) {
    char *data = dup_jstring(env, jdata);
    pthread_mutex_lock(&lock);
    endpoint_t *ep = find_endpoint(handle);
    if (ep != NULL) {
        send_frame(ep->fd, FRAME_MESSAGE, event_id, ep->test_item, "", data, data_len);
    }
    pthread_mutex_unlock(&lock);
    free(data);
}

static void send_command(JNIEnv *env, jint handle, jstring jdev, jint test_item, jint event_id,
                         jstring jdata, jint data_len) {
    char *dev = dup_jstring(env, jdev);
    char *data = dup_jstring(env, jdata);
    pthread_mutex_lock(&lock);
    endpoint_t *ep = find_endpoint(handle);
    for (int i = 0; ep != NULL && i < ep->npeers; i++) {
        if (ep->peers[i].test_item == test_item && strcmp(ep->peers[i].dev, dev) == 0) {
            send_frame(ep->peers[i].fd, FRAME_COMMAND, event_id, test_item, dev, data, data_len);
        }
    }
    pthread_mutex_unlock(&lock);
    free(dev);
    free(data);
}

static void set_su_file_path(JNIEnv *env, jint handle, jstring jsu, jstring jenv) {
    char *su_cmd = dup_jstring(env, jsu);
    char *env_line = dup_jstring(env, jenv);
    pthread_mutex_lock(&lock);
    endpoint_t *ep = find_endpoint(handle);
    if (ep != NULL) {
        char *old_su = ep->su_cmd, *old_env = ep->env_line;
        ep->su_cmd = su_cmd;
        ep->env_line = env_line;
        su_cmd = old_su;
        env_line = old_env;
    }
    pthread_mutex_unlock(&lock);
    free(su_cmd);
    free(env_line);
}

static void *reap_child(void *arg) {
    waitpid((pid_t)(intptr_t)arg, NULL, 0);
    return NULL;
}

/* Splits line on spaces into argv from index at; returns the new count. */
static int split_args(char *line, char **argv, int at, int max) {
    char *rest = NULL;
    for (char *word = strtok_r(line, " \t", &rest); word != NULL && at < max;
         word = strtok_r(NULL, " \t", &rest)) {
        argv[at++] = word;
    }
    return at;
}

static jint run_test(JNIEnv *env, jint handle, jstring jexe, jstring jdev, jstring jargs) {
    pthread_mutex_lock(&lock);
    endpoint_t *ep = find_endpoint(handle);
    char *su_cmd = ep ? strdup(ep->su_cmd) : NULL;
    char *env_line = ep ? strdup(ep->env_line) : NULL;
    char *addr = ep && ep->addr ? strdup(ep->addr) : NULL;
    pthread_mutex_unlock(&lock);
    if (addr == NULL) {
        free(su_cmd);
        free(env_line);
        return 0;
    }
    char *exe = dup_jstring(env, jexe), *dev = dup_jstring(env, jdev), *args = dup_jstring(env, jargs);
    char *argv[64], *command = NULL;
    int argc = 0;
    if (*su_cmd) {
        size_t len = strlen(env_line) + strlen(exe) + strlen(addr) + strlen(dev) + strlen(args) + 8;
        command = malloc(len);
        snprintf(command, len, "%s%s%s %s %s %s", env_line, *env_line ? "; " : "", exe, addr, dev,
                 args);
        argc = split_args(su_cmd, argv, 0, 62);
        argv[argc++] = command;
    } else {
        argv[argc++] = exe;
        argv[argc++] = addr;
        argv[argc++] = dev;
        argc = split_args(args, argv, argc, 63);
    }
    argv[argc] = NULL;
    pid_t pid = 0;
    int started = access(exe, X_OK) == 0
                  && posix_spawnp(&pid, argv[0], NULL, NULL, argv, environ) == 0;
    if (started) {
        pthread_t reaper;
        pthread_create(&reaper, NULL, reap_child, (void *)(intptr_t)pid);
        pthread_detach(reaper);
    }
    free(command);
    free(su_cmd);
    free(env_line);
    free(addr);
    free(exe);
    free(dev);
    free(args);
    return started;
}

#define IPC_NATIVES(PKG)                                                                          \
    JNIEXPORT jint JNICALL Java_com_quararex_app_##PKG##_AppTransport_ipc_1init_1server(          \
        JNIEnv *env, jobject self, jstring addr, jstring callback) {                              \
        return init_server(env, self, addr, callback);                                            \
    }                                                                                             \
    JNIEXPORT void JNICALL Java_com_quararex_app_##PKG##_AppTransport_ipc_1uninit_1server(        \
        JNIEnv *env, jobject self, jint handle) {                                                 \
        uninit_server(env, handle);                                                               \
    }                                                                                             \
    JNIEXPORT jint JNICALL Java_com_quararex_app_##PKG##_AppTransport_ipc_1run_1test(             \
        JNIEnv *env, jobject self, jint handle, jstring exe, jstring dev, jstring args) {         \
        return run_test(env, handle, exe, dev, args);                                             \
    }                                                                                             \
    JNIEXPORT void JNICALL Java_com_quararex_app_##PKG##_AppTransport_ipc_1send_1command(         \
        JNIEnv *env, jobject self, jint handle, jstring dev, jint test_item, jint event_id,       \
        jstring data, jint data_len) {                                                            \
        send_command(env, handle, dev, test_item, event_id, data, data_len);                      \
    }                                                                                             \
    JNIEXPORT void JNICALL Java_com_quararex_app_##PKG##_AppTransport_ipc_1send_1command_1new(    \
        JNIEnv *env, jobject self, jint handle, jstring dev, jint test_item, jint event_id,       \
        jstring data, jint data_len, jobject unused) {                                            \
        send_command(env, handle, dev, test_item, event_id, data, data_len);                      \
    }                                                                                             \
    JNIEXPORT void JNICALL Java_com_quararex_app_##PKG##_AppTransport_ipc_1set_1su_1file_1path(   \
        JNIEnv *env, jobject self, jint handle, jstring su_cmd, jstring env_line) {               \
        set_su_file_path(env, handle, su_cmd, env_line);                                          \
    }                                                                                             \
    JNIEXPORT jint JNICALL Java_com_quararex_app_##PKG##_AppTransport_ipc_1init_1client(          \
        JNIEnv *env, jobject self, jstring path, jstring dev, jint test_item, jstring callback) { \
        return init_client(env, self, path, dev, test_item, callback);                            \
    }                                                                                             \
    JNIEXPORT void JNICALL Java_com_quararex_app_##PKG##_AppTransport_ipc_1uninit_1client(        \
        JNIEnv *env, jobject self, jint handle) {                                                 \
        uninit_client(env, handle);                                                               \
    }                                                                                             \
    JNIEXPORT void JNICALL Java_com_quararex_app_##PKG##_AppTransport_ipc_1send_1message(         \
        JNIEnv *env, jobject self, jint handle, jint event_id, jstring data, jint data_len) {     \
        send_message(env, handle, event_id, data, data_len);                                     \
    }

IPC_NATIVES(comm)
IPC_NATIVES(common)
