/*
 * Stand-in for the native Rust xray core behind app.dodo.dalnetro.core.RustXrayNative
 * (libdodo_xray_jni, not served by any repository): only the natives the app calls.
 * The build compiles it with gcc; RustXrayNative loads it through the system property
 * dodo.xray.jni.path. A config it cannot read (not JSON, no "outbounds" array) is refused with
 * RustXrayCoreException; otherwise the engine starts and stops on request. A probe needs the
 * outbound named by its tag and reaches only a server on 127.0.0.1 (a TCP connect, timed);
 * any other address fails, since nothing else may be contacted.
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

JNIEXPORT jstring JNICALL FN(nativeAbiVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in-1");
}

JNIEXPORT jlong JNICALL FN(nativeCreate)(JNIEnv *env, jclass cls) {
    engine *e = calloc(1, sizeof(engine));
    e->tun_fd = -1;
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL FN(nativeFree)(JNIEnv *env, jclass cls, jlong instance) {
    engine *e = (engine *) (intptr_t) instance;
    if (e == NULL) return;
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
    e->running = 1;
}

JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jclass cls, jlong instance) {
    engine *e = need(env, instance);
    if (e) e->running = 0;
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
