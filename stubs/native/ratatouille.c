/*
 * Stand-in for the native recognizer "ratatouille" that com.lorvivel.ratatouille.Ratatouille loads
 * (the library is not in the sources and no registry serves it). Built by the Maven build for the
 * machine it runs on (target/native/libratatouille.so). It recognizes nothing of its own: it keeps the
 * config and the latest data handed in for each channel, answers the version from the config, hands
 * its state (the channels' latest data) back through the client callback's persist() after every
 * update, restores that state from initCore, and reports how many channels hold data. A config that
 * names events by channel ({"events":{"Charger":"<event code>"}}) has that event reported through
 * the callback's notifyEvent() each time the channel gets data; the shipped config names none.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_CHANNELS 32

static char *config_json;
static char *channel_names[MAX_CHANNELS];
static char *channel_data[MAX_CHANNELS];
static int channel_count;
static jobject client_callback;

static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static void put_channel(const char *name, size_t name_len, const char *data, size_t data_len) {
    int i;
    for (i = 0; i < channel_count; i++) {
        if (strlen(channel_names[i]) == name_len && strncmp(channel_names[i], name, name_len) == 0) break;
    }
    if (i == channel_count) {
        if (channel_count == MAX_CHANNELS) return;
        channel_names[i] = strndup(name, name_len);
        channel_count++;
    } else {
        free(channel_data[i]);
    }
    channel_data[i] = strndup(data, data_len);
}

static void clear_channels(void) {
    for (int i = 0; i < channel_count; i++) {
        free(channel_names[i]);
        free(channel_data[i]);
    }
    channel_count = 0;
}

/* Length of the JSON value starting at p (object, array, string or scalar). */
static size_t value_length(const char *p) {
    const char *q = p;
    int depth = 0, in_string = 0;
    for (; *q; q++) {
        if (in_string) {
            if (*q == '\\' && q[1]) q++;
            else if (*q == '"') { in_string = 0; if (depth == 0) return (size_t) (q - p + 1); }
        } else if (*q == '"') in_string = 1;
        else if (*q == '{' || *q == '[') depth++;
        else if (*q == '}' || *q == ']') { if (depth == 0) break; if (--depth == 0) return (size_t) (q - p + 1); }
        else if (*q == ',' && depth == 0) break;
    }
    return (size_t) (q - p);
}

static const char *skip_blanks(const char *p) {
    while (*p == ' ' || *p == '\n' || *p == '\t' || *p == '\r' || *p == ':' || *p == ',') p++;
    return p;
}

/* Reads {"channels":{"Name":<data>,...}} as written by persist_state. */
static void restore_channels(const char *json) {
    const char *p = strstr(json, "\"channels\"");
    if (p == NULL) return;
    p = strchr(p + 10, '{');
    if (p == NULL) return;
    p = skip_blanks(p + 1);
    while (*p == '"') {
        const char *name = p + 1;
        const char *end = strchr(name, '"');
        if (end == NULL) return;
        p = skip_blanks(end + 1);
        size_t len = value_length(p);
        put_channel(name, (size_t) (end - name), p, len);
        p = skip_blanks(p + len);
    }
}

static char *state_json(void) {
    size_t size = 32;
    for (int i = 0; i < channel_count; i++) size += strlen(channel_names[i]) + strlen(channel_data[i]) + 4;
    char *s = malloc(size);
    strcpy(s, "{\"channels\":{");
    for (int i = 0; i < channel_count; i++) {
        if (i > 0) strcat(s, ",");
        strcat(s, "\"");
        strcat(s, channel_names[i]);
        strcat(s, "\":");
        strcat(s, channel_data[i]);
    }
    strcat(s, "}}");
    return s;
}

static void persist_state(JNIEnv *env) {
    if (client_callback == NULL) return;
    jclass json_class = (*env)->FindClass(env, "org/json/JSONObject");
    jclass persistence_class = (*env)->FindClass(env, "com/lorvivel/ratatouille/RatatouillePersistence");
    jclass callback_class = (*env)->GetObjectClass(env, client_callback);
    if (json_class == NULL || persistence_class == NULL) return;
    char *state = state_json();
    jstring state_string = (*env)->NewStringUTF(env, state);
    free(state);
    jobject json = (*env)->NewObject(env, json_class,
            (*env)->GetMethodID(env, json_class, "<init>", "(Ljava/lang/String;)V"), state_string);
    if ((*env)->ExceptionCheck(env)) return;
    jobject persistence = (*env)->NewObject(env, persistence_class,
            (*env)->GetMethodID(env, persistence_class, "<init>", "(Lorg/json/JSONObject;)V"), json);
    jmethodID persist = (*env)->GetMethodID(env, callback_class, "persist", "(Lcom/lorvivel/ratatouille/RatatouillePersistence;)V");
    (*env)->CallVoidMethod(env, client_callback, persist, persistence);
}

/* The event code the config's "events" object gives the channel, or NULL. */
static char *event_code_for(const char *channel) {
    const char *events = config_json == NULL ? NULL : strstr(config_json, "\"events\"");
    if (events == NULL) return NULL;
    events = skip_blanks(events + 8);
    size_t events_len = value_length(events);
    size_t name_len = strlen(channel);
    for (const char *p = events; p != NULL && p < events + events_len; p = strchr(p + 1, '"')) {
        if (p[0] == '"' && strncmp(p + 1, channel, name_len) == 0 && p[name_len + 1] == '"') {
            const char *value = skip_blanks(p + name_len + 2);
            if (*value != '"') return NULL;
            size_t len = value_length(value);
            return strndup(value + 1, len >= 2 ? len - 2 : 0);
        }
    }
    return NULL;
}

static void notify_event(JNIEnv *env, const char *code, const char *channel) {
    if (client_callback == NULL) return;
    jclass event_class = (*env)->FindClass(env, "com/lorvivel/ratatouille/RatatouilleEvent");
    if (event_class == NULL) return;
    jobject event = (*env)->NewObject(env, event_class,
            (*env)->GetMethodID(env, event_class, "<init>", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, code));
    (*env)->CallVoidMethod(env, event, (*env)->GetMethodID(env, event_class, "setTimestamp", "(J)V"), (jlong) time(NULL));
    (*env)->CallVoidMethod(env, event, (*env)->GetMethodID(env, event_class, "addMetadata", "(Ljava/lang/String;Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, "channel"), (*env)->NewStringUTF(env, channel));
    jclass callback_class = (*env)->GetObjectClass(env, client_callback);
    jmethodID notify = (*env)->GetMethodID(env, callback_class, "notifyEvent", "(Lcom/lorvivel/ratatouille/RatatouilleEvent;)V");
    (*env)->CallVoidMethod(env, client_callback, notify, event);
}

JNIEXPORT void JNICALL Java_com_lorvivel_ratatouille_Ratatouille_setClientCallbackCore(JNIEnv *env, jobject self, jobject callback) {
    if (client_callback != NULL) (*env)->DeleteGlobalRef(env, client_callback);
    client_callback = callback == NULL ? NULL : (*env)->NewGlobalRef(env, callback);
}

JNIEXPORT void JNICALL Java_com_lorvivel_ratatouille_Ratatouille_setConfigCore(JNIEnv *env, jobject self, jstring config) {
    free(config_json);
    config_json = copy_string(env, config);
}

JNIEXPORT void JNICALL Java_com_lorvivel_ratatouille_Ratatouille_initCore(JNIEnv *env, jobject self, jstring persistence) {
    char *json = copy_string(env, persistence);
    if (json != NULL) {
        restore_channels(json);
        free(json);
    }
}

JNIEXPORT jstring JNICALL Java_com_lorvivel_ratatouille_Ratatouille_getVersionCore(JNIEnv *env, jobject self) {
    const char *p = config_json == NULL ? NULL : strstr(config_json, "\"version\"");
    if (p != NULL) {
        p = skip_blanks(p + 9);
        if (*p == '"') {
            size_t len = value_length(p);
            char *version = strndup(p + 1, len >= 2 ? len - 2 : 0);
            jstring result = (*env)->NewStringUTF(env, version);
            free(version);
            return result;
        }
    }
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT void JNICALL Java_com_lorvivel_ratatouille_Ratatouille_updateChannelDataCore(JNIEnv *env, jobject self, jstring name, jstring data) {
    char *n = copy_string(env, name);
    char *d = copy_string(env, data);
    if (n != NULL && d != NULL) {
        put_channel(n, strlen(n), d, strlen(d));
        persist_state(env);
        char *code = (*env)->ExceptionCheck(env) ? NULL : event_code_for(n);
        if (code != NULL) {
            notify_event(env, code, n);
            free(code);
        }
    }
    free(n);
    free(d);
}

JNIEXPORT jobject JNICALL Java_com_lorvivel_ratatouille_Ratatouille_executeCore(JNIEnv *env, jobject self) {
    jclass result_class = (*env)->FindClass(env, "com/lorvivel/ratatouille/RatatouilleResult");
    if (result_class == NULL) return NULL;
    return (*env)->NewObject(env, result_class, (*env)->GetMethodID(env, result_class, "<init>", "(ID)V"),
            (jint) channel_count, (jdouble) 1.0);
}

JNIEXPORT void JNICALL Java_com_lorvivel_ratatouille_Ratatouille_shutdownCore(JNIEnv *env, jobject self) {
    clear_channels();
    if (client_callback != NULL) {
        (*env)->DeleteGlobalRef(env, client_callback);
        client_callback = NULL;
    }
}
