/*
 * Stand-in for the native Rust xray core behind app.dodo.dalnetro.core.RustXrayNative
 * (libdodo_xray_jni, not served by any repository): only the natives the app calls.
 * The build compiles it with gcc; RustXrayNative loads it through the system property
 * dodo.xray.jni.path. A config it cannot read (not JSON, no "outbounds" array) is refused with
 * RustXrayCoreException; otherwise the engine starts and stops on request. A probe needs the
 * outbound named by its tag and reaches only a server on 127.0.0.1 (a TCP connect, timed);
 * any other address fails, since nothing else may be contacted.
 * The HTTP proxy inbound a rescue config asks for (app.rescue.Endpoint: protocol "http" on
 * 127.0.0.1 with one Basic account) is served while the engine runs: CONNECT tunnels and
 * absolute-form requests. The stand-in can't speak the outbound protocols (vless, trojan, ...),
 * so it connects to the target directly, and only to 127.0.0.1; other targets get 502.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <time.h>
#include <unistd.h>
#include <pthread.h>
#include <strings.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

typedef struct {
    jobject config;      /* global ref to the loaded org.json.JSONObject, or NULL */
    int running;
    int tun_fd;
    int tun_mtu;
    int dns_mode;
    int profile;
    jobject protector;   /* global ref to RustSocketProtector, or NULL */
    volatile int cancel;
    long probes;
    int proxy_fd;        /* listening socket of the HTTP proxy inbound, or -1 */
    pthread_t proxy_thread;
    char proxy_auth[512]; /* the expected Proxy-Authorization value */
} engine;

#define FN(name) Java_app_dodo_dalnetro_core_RustXrayNative_##name

static void throw_core(JNIEnv *env, int status, const char *message) {
    jclass cls = (*env)->FindClass(env, "app/dodo/dalnetro/core/RustXrayCoreException");
    if (cls == NULL) return;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, message);
    jobject error = (*env)->NewObject(env, cls, init, (jint) status, text);
    (*env)->Throw(env, (jthrowable) error);
}

static engine *need(JNIEnv *env, jlong instance) {
    if (instance == 0) throw_core(env, 1, "core handle is closed");
    return (engine *) (intptr_t) instance;
}

static jobject json_call(JNIEnv *env, jobject object, const char *name, const char *sig, jstring key) {
    jclass cls = (*env)->GetObjectClass(env, object);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    return (*env)->CallObjectMethod(env, object, m, key);
}

static jobject json_call_index(JNIEnv *env, jobject array, const char *name, const char *sig, jint index) {
    jclass cls = (*env)->GetObjectClass(env, array);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    return (*env)->CallObjectMethod(env, array, m, index);
}

static jint json_length(JNIEnv *env, jobject array) {
    jclass cls = (*env)->GetObjectClass(env, array);
    return (*env)->CallIntMethod(env, array, (*env)->GetMethodID(env, cls, "length", "()I"));
}

static jint json_int(JNIEnv *env, jobject object, const char *key) {
    jclass cls = (*env)->GetObjectClass(env, object);
    jmethodID m = (*env)->GetMethodID(env, cls, "optInt", "(Ljava/lang/String;)I");
    return (*env)->CallIntMethod(env, object, m, (*env)->NewStringUTF(env, key));
}

static jobject opt(JNIEnv *env, jobject object, const char *key, const char *type) {
    if (object == NULL) return NULL;
    char sig[128];
    snprintf(sig, sizeof sig, "(Ljava/lang/String;)L%s;", type);
    const char *name = strcmp(type, "java/lang/String") == 0 ? "optString"
            : strcmp(type, "org/json/JSONArray") == 0 ? "optJSONArray" : "optJSONObject";
    return json_call(env, object, name, sig, (*env)->NewStringUTF(env, key));
}

/* ---- the HTTP proxy inbound ---- */

static void base64(const char *in, size_t n, char *out) {
    static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t i, o = 0;
    for (i = 0; i + 2 < n; i += 3) {
        unsigned v = ((unsigned char) in[i] << 16) | ((unsigned char) in[i + 1] << 8) | (unsigned char) in[i + 2];
        out[o++] = t[v >> 18]; out[o++] = t[(v >> 12) & 63]; out[o++] = t[(v >> 6) & 63]; out[o++] = t[v & 63];
    }
    if (n - i == 1) {
        unsigned v = (unsigned char) in[i] << 16;
        out[o++] = t[v >> 18]; out[o++] = t[(v >> 12) & 63]; out[o++] = '='; out[o++] = '=';
    } else if (n - i == 2) {
        unsigned v = ((unsigned char) in[i] << 16) | ((unsigned char) in[i + 1] << 8);
        out[o++] = t[v >> 18]; out[o++] = t[(v >> 12) & 63]; out[o++] = t[(v >> 6) & 63]; out[o++] = '=';
    }
    out[o] = 0;
}

static int send_all(int fd, const char *data, size_t n) {
    while (n > 0) {
        ssize_t w = send(fd, data, n, MSG_NOSIGNAL);
        if (w <= 0) return -1;
        data += w;
        n -= (size_t) w;
    }
    return 0;
}

static void reply(int fd, const char *status) {
    char text[160];
    snprintf(text, sizeof text, "HTTP/1.1 %s\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", status);
    send_all(fd, text, strlen(text));
}

/* A TCP connection to host:port, which must be the loopback address; -1 otherwise. */
static int dial(const char *host, int port) {
    if (strcmp(host, "127.0.0.1") != 0 && strcasecmp(host, "localhost") != 0) return -1;
    struct sockaddr_in sa;
    memset(&sa, 0, sizeof sa);
    sa.sin_family = AF_INET;
    sa.sin_port = htons((unsigned short) port);
    sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    if (connect(fd, (struct sockaddr *) &sa, sizeof sa) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

/* Copies bytes both ways until one side closes. */
static void relay(int a, int b) {
    char buf[16384];
    struct pollfd p[2] = {{a, POLLIN, 0}, {b, POLLIN, 0}};
    for (;;) {
        if (poll(p, 2, 60000) <= 0) return;
        for (int i = 0; i < 2; i++) {
            if (p[i].revents & (POLLIN | POLLHUP | POLLERR)) {
                ssize_t r = recv(p[i].fd, buf, sizeof buf, 0);
                if (r <= 0 || send_all(p[1 - i].fd, buf, (size_t) r) != 0) return;
            }
        }
    }
}

typedef struct {
    int fd;
    char auth[512];
} proxy_client;

static void *serve_client(void *arg) {
    proxy_client *c = arg;
    char head[16384];
    size_t n = 0;
    char *end = NULL;
    while (n < sizeof head - 1) {
        ssize_t r = recv(c->fd, head + n, sizeof head - 1 - n, 0);
        if (r <= 0) break;
        n += (size_t) r;
        head[n] = 0;
        if ((end = strstr(head, "\r\n\r\n")) != NULL) break;
    }
    if (end == NULL) goto done;
    size_t head_len = (size_t) (end - head) + 4;
    char method[16], target[4096], version[16];
    if (sscanf(head, "%15s %4095s %15s", method, target, version) != 3) {
        reply(c->fd, "400 Bad Request");
        goto done;
    }
    /* the account: the request's Proxy-Authorization must be the expected value */
    int authorized = 0;
    for (char *line = strstr(head, "\r\n") + 2; line < end; line = strstr(line, "\r\n") + 2) {
        if (strncasecmp(line, "Proxy-Authorization:", 20) == 0) {
            char *value = line + 20;
            while (*value == ' ') value++;
            size_t len = (size_t) (strstr(line, "\r\n") - value);
            authorized = len == strlen(c->auth) && strncmp(value, c->auth, len) == 0;
        }
    }
    if (!authorized) {
        reply(c->fd, "407 Proxy Authentication Required");
        goto done;
    }
    char host[256];
    int port = 80;
    int upstream = -1;
    if (strcmp(method, "CONNECT") == 0) {
        if (sscanf(target, "%255[^:]:%d", host, &port) != 2 || (upstream = dial(host, port)) < 0) {
            reply(c->fd, "502 Bad Gateway");
            goto done;
        }
        const char *ok = "HTTP/1.1 200 Connection established\r\n\r\n";
        send_all(c->fd, ok, strlen(ok));
    } else {
        /* absolute form http://host[:port]/path: sent on in origin form, without the proxy headers */
        char path[4096] = "/";
        if (strncasecmp(target, "http://", 7) != 0 || sscanf(target + 7, "%255[^:/]", host) != 1) {
            reply(c->fd, "400 Bad Request");
            goto done;
        }
        const char *rest = target + 7 + strlen(host);
        if (*rest == ':') port = atoi(rest + 1);
        const char *slash = strchr(rest, '/');
        if (slash != NULL) snprintf(path, sizeof path, "%s", slash);
        if ((upstream = dial(host, port)) < 0) {
            reply(c->fd, "502 Bad Gateway");
            goto done;
        }
        char line[8448];
        snprintf(line, sizeof line, "%s %s %s\r\n", method, path, version);
        send_all(upstream, line, strlen(line));
        for (char *h = strstr(head, "\r\n") + 2; h < end + 2; h = strstr(h, "\r\n") + 2) {
            size_t len = (size_t) (strstr(h, "\r\n") - h);
            if (strncasecmp(h, "Proxy-", 6) == 0) continue;
            send_all(upstream, h, len + 2);
        }
        send_all(upstream, "\r\n", 2);
    }
    if (n > head_len) send_all(upstream, head + head_len, n - head_len);
    relay(c->fd, upstream);
    close(upstream);
done:
    close(c->fd);
    free(c);
    return NULL;
}

static void *accept_loop(void *arg) {
    engine *e = arg;
    for (;;) {
        int fd = accept(e->proxy_fd, NULL, NULL);
        if (fd < 0) return NULL;
        proxy_client *c = malloc(sizeof(proxy_client));
        c->fd = fd;
        memcpy(c->auth, e->proxy_auth, sizeof c->auth);
        pthread_t t;
        if (pthread_create(&t, NULL, serve_client, c) == 0) {
            pthread_detach(t);
        } else {
            close(fd);
            free(c);
        }
    }
}

/* Listens on the config's "http" inbound, if it has one. */
static int start_proxy(JNIEnv *env, engine *e) {
    jobject inbounds = opt(env, e->config, "inbounds", "org/json/JSONArray");
    jint n = inbounds ? json_length(env, inbounds) : 0;
    for (jint i = 0; i < n; i++) {
        jobject inbound = json_call_index(env, inbounds, "optJSONObject", "(I)Lorg/json/JSONObject;", i);
        jstring protocol = inbound ? (jstring) opt(env, inbound, "protocol", "java/lang/String") : NULL;
        if (protocol == NULL) continue;
        const char *text = (*env)->GetStringUTFChars(env, protocol, NULL);
        int http = strcmp(text, "http") == 0;
        (*env)->ReleaseStringUTFChars(env, protocol, text);
        if (!http) continue;
        jobject accounts = opt(env, opt(env, inbound, "settings", "org/json/JSONObject"), "accounts", "org/json/JSONArray");
        jobject account = accounts && json_length(env, accounts) > 0
                ? json_call_index(env, accounts, "optJSONObject", "(I)Lorg/json/JSONObject;", 0) : NULL;
        jstring user = account ? (jstring) opt(env, account, "user", "java/lang/String") : NULL;
        jstring pass = account ? (jstring) opt(env, account, "pass", "java/lang/String") : NULL;
        char pair[300];
        const char *u = user ? (*env)->GetStringUTFChars(env, user, NULL) : "";
        const char *p = pass ? (*env)->GetStringUTFChars(env, pass, NULL) : "";
        snprintf(pair, sizeof pair, "%s:%s", u, p);
        if (user) (*env)->ReleaseStringUTFChars(env, user, u);
        if (pass) (*env)->ReleaseStringUTFChars(env, pass, p);
        strcpy(e->proxy_auth, "Basic ");
        base64(pair, strlen(pair), e->proxy_auth + 6);
        struct sockaddr_in sa;
        memset(&sa, 0, sizeof sa);
        sa.sin_family = AF_INET;
        sa.sin_port = htons((unsigned short) json_int(env, inbound, "port"));
        sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        int fd = socket(AF_INET, SOCK_STREAM, 0);
        int one = 1;
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        if (bind(fd, (struct sockaddr *) &sa, sizeof sa) != 0 || listen(fd, 16) != 0) {
            close(fd);
            return -1;
        }
        e->proxy_fd = fd;
        pthread_create(&e->proxy_thread, NULL, accept_loop, e);
        return 0;
    }
    return 0;
}

static void stop_proxy(engine *e) {
    if (e->proxy_fd < 0) return;
    shutdown(e->proxy_fd, SHUT_RDWR);
    close(e->proxy_fd);
    pthread_join(e->proxy_thread, NULL);
    e->proxy_fd = -1;
}

JNIEXPORT jstring JNICALL FN(nativeAbiVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in-1");
}

JNIEXPORT jlong JNICALL FN(nativeCreate)(JNIEnv *env, jclass cls) {
    engine *e = calloc(1, sizeof(engine));
    e->tun_fd = -1;
    e->proxy_fd = -1;
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL FN(nativeFree)(JNIEnv *env, jclass cls, jlong instance) {
    engine *e = (engine *) (intptr_t) instance;
    if (e == NULL) return;
    stop_proxy(e);
    if (e->config) (*env)->DeleteGlobalRef(env, e->config);
    if (e->protector) (*env)->DeleteGlobalRef(env, e->protector);
    free(e);
}

JNIEXPORT void JNICALL FN(nativeLoadConfig)(JNIEnv *env, jclass cls, jlong instance, jstring config) {
    engine *e = need(env, instance);
    if (e == NULL) return;
    jclass json = (*env)->FindClass(env, "org/json/JSONObject");
    jobject root = (*env)->NewObject(env, json, (*env)->GetMethodID(env, json, "<init>", "(Ljava/lang/String;)V"), config);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        throw_core(env, 2, "config: not a JSON object");
        return;
    }
    if (opt(env, root, "outbounds", "org/json/JSONArray") == NULL) {
        throw_core(env, 2, "config: no outbounds");
        return;
    }
    if (e->config) (*env)->DeleteGlobalRef(env, e->config);
    e->config = (*env)->NewGlobalRef(env, root);
}

JNIEXPORT jstring JNICALL FN(nativeConfigWarnings)(JNIEnv *env, jclass cls, jlong instance) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL FN(nativeSetDnsBootstrapMode)(JNIEnv *env, jclass cls, jlong instance, jint mode) {
    engine *e = need(env, instance);
    if (e) e->dns_mode = mode;
}

JNIEXPORT void JNICALL FN(nativeSetSocketProtector)(JNIEnv *env, jclass cls, jlong instance, jobject protector) {
    engine *e = need(env, instance);
    if (e == NULL) return;
    if (e->protector) (*env)->DeleteGlobalRef(env, e->protector);
    e->protector = protector ? (*env)->NewGlobalRef(env, protector) : NULL;
}

JNIEXPORT void JNICALL FN(nativeSetGeodataDir)(JNIEnv *env, jclass cls, jlong instance, jstring dir, jboolean available) {
    need(env, instance);
}

JNIEXPORT void JNICALL FN(nativeSetRuntimeProfile)(JNIEnv *env, jclass cls, jlong instance, jint profile) {
    engine *e = need(env, instance);
    if (e) e->profile = profile;
}

JNIEXPORT void JNICALL FN(nativeSetTunMtu)(JNIEnv *env, jclass cls, jlong instance, jint mtu) {
    engine *e = need(env, instance);
    if (e) e->tun_mtu = mtu;
}

JNIEXPORT void JNICALL FN(nativeSetTunFd)(JNIEnv *env, jclass cls, jlong instance, jint fd, jboolean ipv4) {
    engine *e = need(env, instance);
    if (e) e->tun_fd = fd;
}

JNIEXPORT void JNICALL FN(nativeSetFileLogging)(JNIEnv *env, jclass cls, jlong instance, jstring path, jboolean enabled) {
    need(env, instance);
}

JNIEXPORT void JNICALL FN(nativeSetProbeRoundTrip)(JNIEnv *env, jclass cls, jboolean enabled) {
}

JNIEXPORT void JNICALL FN(nativeStart)(JNIEnv *env, jclass cls, jlong instance) {
    engine *e = need(env, instance);
    if (e == NULL) return;
    if (e->config == NULL) {
        throw_core(env, 3, "start: no config loaded");
        return;
    }
    e->cancel = 0;
    if (!e->running && start_proxy(env, e) != 0) {
        throw_core(env, 3, "start: the inbound port is taken");
        return;
    }
    e->running = 1;
}

JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jclass cls, jlong instance) {
    engine *e = need(env, instance);
    if (e) {
        stop_proxy(e);
        e->running = 0;
    }
}

JNIEXPORT void JNICALL FN(nativeCancelProbes)(JNIEnv *env, jclass cls, jlong instance) {
    engine *e = need(env, instance);
    if (e) e->cancel = 1;
}

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* Result layout: [delayMs, failureKind, httpStatus]; kind 0 success, 1 timeout, 2 proxy failure. */
JNIEXPORT jlongArray JNICALL FN(nativeProbe)(JNIEnv *env, jclass cls, jlong instance, jstring target, jlong timeoutMs, jstring tag) {
    engine *e = need(env, instance);
    if (e == NULL) return NULL;
    if (!e->running) {
        throw_core(env, 4, "core is not running");
        return NULL;
    }
    jobject outbounds = opt(env, e->config, "outbounds", "org/json/JSONArray");
    jobject outbound = NULL;
    const char *wanted = tag ? (*env)->GetStringUTFChars(env, tag, NULL) : "";
    jint n = outbounds ? json_length(env, outbounds) : 0;
    for (jint i = 0; i < n && outbound == NULL; i++) {
        jobject candidate = json_call_index(env, outbounds, "optJSONObject", "(I)Lorg/json/JSONObject;", i);
        jstring name = candidate ? (jstring) opt(env, candidate, "tag", "java/lang/String") : NULL;
        if (name != NULL) {
            const char *text = (*env)->GetStringUTFChars(env, name, NULL);
            if (strcmp(text, wanted) == 0) outbound = candidate;
            (*env)->ReleaseStringUTFChars(env, name, text);
        }
    }
    if (tag) (*env)->ReleaseStringUTFChars(env, tag, wanted);
    if (outbound == NULL) {
        throw_core(env, 5, "probe: unknown outbound");
        return NULL;
    }
    jlong result[3] = {0, 2, 0};
    /* the server of the outbound: settings.vnext[0] / settings.servers[0] / settings itself */
    jobject settings = opt(env, outbound, "settings", "org/json/JSONObject");
    jobject server = NULL;
    jobject list = opt(env, settings, "vnext", "org/json/JSONArray");
    if (list == NULL) list = opt(env, settings, "servers", "org/json/JSONArray");
    if (list != NULL && json_length(env, list) > 0) {
        server = json_call_index(env, list, "optJSONObject", "(I)Lorg/json/JSONObject;", 0);
    } else {
        server = settings;
    }
    jstring address = server ? (jstring) opt(env, server, "address", "java/lang/String") : NULL;
    const char *host = address ? (*env)->GetStringUTFChars(env, address, NULL) : "";
    int local = strcmp(host, "127.0.0.1") == 0;
    if (address) (*env)->ReleaseStringUTFChars(env, address, host);
    if (local && !e->cancel) {
        struct sockaddr_in sa;
        memset(&sa, 0, sizeof sa);
        sa.sin_family = AF_INET;
        sa.sin_port = htons((unsigned short) json_int(env, server, "port"));
        sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        int fd = socket(AF_INET, SOCK_STREAM, 0);
        fcntl(fd, F_SETFL, O_NONBLOCK);
        long start = now_ms();
        int rc = connect(fd, (struct sockaddr *) &sa, sizeof sa);
        if (rc != 0 && errno == EINPROGRESS) {
            struct pollfd p = {fd, POLLOUT, 0};
            rc = poll(&p, 1, (int) timeoutMs);
            if (rc == 0) {
                result[1] = 1;
            } else {
                int err = 0;
                socklen_t len = sizeof err;
                getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
                rc = err == 0 ? 0 : -1;
            }
        }
        if (rc == 0) {
            long delay = now_ms() - start;
            result[0] = delay < 1 ? 1 : delay;
            result[1] = 0;
            result[2] = 204;
        }
        close(fd);
    }
    e->probes++;
    jlongArray out = (*env)->NewLongArray(env, 3);
    (*env)->SetLongArrayRegion(env, out, 0, 3, result);
    return out;
}

JNIEXPORT jlongArray JNICALL FN(nativeTunStats)(JNIEnv *env, jclass cls, jlong instance) {
    engine *e = need(env, instance);
    if (e == NULL) return NULL;
    jlong stats[14] = {0};
    jlongArray out = (*env)->NewLongArray(env, 14);
    (*env)->SetLongArrayRegion(env, out, 0, 14, stats);
    return out;
}

JNIEXPORT jstring JNICALL FN(nativeTunStatsText)(JNIEnv *env, jclass cls, jlong instance) {
    engine *e = need(env, instance);
    if (e == NULL) return NULL;
    char text[96];
    snprintf(text, sizeof text, "tun fd=%d mtu=%d probes=%ld", e->tun_fd, e->tun_mtu, e->probes);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL FN(nativeRecentOpenErrors)(JNIEnv *env, jclass cls, jlong instance) {
    need(env, instance);
    return (*env)->NewStringUTF(env, "");
}

/* After a network change: the stand-in holds no carriers or connections, so nothing moves. */
JNIEXPORT jlong JNICALL FN(nativeRebindCarriers)(JNIEnv *env, jclass cls, jlong instance) {
    engine *e = need(env, instance);
    return e != NULL && e->running ? 0 : -1;
}

JNIEXPORT jstring JNICALL FN(nativeConnectionSnapshot)(JNIEnv *env, jclass cls, jlong instance) {
    need(env, instance);
    return (*env)->NewStringUTF(env, "[]");
}

JNIEXPORT jboolean JNICALL FN(nativeCloseConnection)(JNIEnv *env, jclass cls, jlong instance, jlong id) {
    need(env, instance);
    return JNI_FALSE;
}
