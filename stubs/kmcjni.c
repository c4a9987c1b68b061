/*
 * Stand-in for the JNI library kmcjni, which can't be had: a small working replacement written from
 * its Java caller, com.huawei.kmc.crypt.NativeAPI, doing the real work with OpenSSL's libcrypto.
 * It implements every native method of NativeAPI and nothing else; see ../shared/NATIVE.md.
 */
#include <jni.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <errno.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ipc.h>
#include <sys/sem.h>
#include <time.h>
#include <unistd.h>

/* Result codes; 0 is success and E_PWD_AUTH keeps the value of Errno.KE_ERR_PWD_AUTH_FAIL. */
enum {
    OK = 0,
    E_PARAM = 0x10000001,  /* bad argument, domain, key id or configuration */
    E_STATE = 0x10000002,  /* no context, or no active key in the domain */
    E_CRYPTO = 0x10000003, /* OpenSSL or memory failure */
    E_FORMAT = 0x10000004, /* damaged, tampered or unreadable data */
    E_IO = 0x10000005,     /* file or semaphore failure */
    E_EXISTS = 0x10000006, /* key id already in use */
    E_HW = 0x10000007,     /* hardware callback missing or failed */
    E_PWD_AUTH = 0x10000014
};

enum { LOG_ERROR, LOG_WARN, LOG_INFO, LOG_DEBUG, LOG_TRACE };

#define MAX_KEY 256
#define MK_LEN 32
#define SALT_LEN 16
#define IV_LEN 12
#define TAG_LEN 16
#define DAY_SECONDS 86400LL
#define MK_LIFE_DAYS 180
#define ALL_DOMAINS 2056
#define CT_HDR_LEN 29  /* version, domain, key id, algorithm, salt */
#define MAC_HDR_LEN 13 /* version, domain, key id, algorithm */

/* A master key; the key bytes are kept XOR-masked with ctx_t.mask. */
typedef struct {
    int32_t domain, id, type, status; /* type 0 generated, 1 registered; status 1 active, 0 inactive */
    int64_t created, expires;         /* seconds since the epoch */
    int32_t len;
    unsigned char key[MAX_KEY];
} mk_t;

typedef struct {
    char *files[2]; /* primary and standby keystore; NULL in memory mode */
    int domains, sdp, hmac, isymm, ihash, ihmac, ikdf, witer, riter, semId;
    jobject hw; /* global reference to the hardware callback, with enableHw=1 */
    unsigned char material[MK_LEN];
    unsigned char mask[MAX_KEY];
    mk_t *keys;
    int n;
    int erased; /* set by secEraseKeystore: no key can be added after it */
} ctx_t;

typedef struct {
    unsigned char *p;
    size_t n, cap;
} buf_t;

static jclass g_api;
static int g_level = LOG_INFO;

static int put(buf_t *b, const void *d, size_t n)
{
    if (b->n + n > b->cap) {
        size_t cap = (b->n + n) * 2 + 64;
        unsigned char *q = malloc(cap);
        if (q == NULL) {
            return E_CRYPTO;
        }
        if (b->p != NULL) {
            memcpy(q, b->p, b->n);
            OPENSSL_cleanse(b->p, b->cap);
            free(b->p);
        }
        b->p = q;
        b->cap = cap;
    }
    if (n > 0) {
        memcpy(b->p + b->n, d, n);
    }
    b->n += n;
    return OK;
}

static void buf_free(buf_t *b)
{
    if (b->p != NULL) {
        OPENSSL_cleanse(b->p, b->cap);
        free(b->p);
    }
    memset(b, 0, sizeof(*b));
}

/* Takes n bytes from data at *off. */
static int take(const buf_t *b, size_t *off, void *d, size_t n)
{
    if (b->n < *off || b->n - *off < n) {
        return E_FORMAT;
    }
    memcpy(d, b->p + *off, n);
    *off += n;
    return OK;
}

/* ---- logging and callbacks into Java ---- */

static void klog(JNIEnv *env, int level, const char *fmt, ...)
{
    static const char *names[] = { "error", "warn", "info", "debug", "trace" };
    if (level > g_level || (*env)->ExceptionCheck(env)) {
        return;
    }
    jfieldID f = (*env)->GetStaticFieldID(env, g_api, "logger", "Lcom/huawei/kmc/common/ILogger;");
    jobject logger = (*env)->GetStaticObjectField(env, g_api, f);
    if (logger == NULL) {
        return;
    }
    char msg[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof(msg), fmt, ap);
    va_end(ap);
    jclass cls = (*env)->GetObjectClass(env, logger);
    jmethodID m = (*env)->GetMethodID(env, cls, names[level], "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, msg);
    (*env)->CallVoidMethod(env, logger, m, s);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, logger);
}

static void notify(JNIEnv *env, const char *event, int domain, int id)
{
    jfieldID f = (*env)->GetStaticFieldID(env, g_api, "notifyCallback", "Lcom/huawei/kmc/common/INotifyCallback;");
    jobject cb = (*env)->GetStaticObjectField(env, g_api, f);
    if (cb == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, cb);
    jmethodID m = (*env)->GetMethodID(env, cls, "onNotify", "(Ljava/lang/String;II)V");
    jstring s = (*env)->NewStringUTF(env, event);
    (*env)->CallVoidMethod(env, cb, m, s, domain, id);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, cb);
}

/* Passes data through the hardware callback's encrypt or decrypt method. */
static int hw_call(JNIEnv *env, ctx_t *c, const char *method, const unsigned char *d, size_t n, buf_t *out)
{
    jbyteArray in = (*env)->NewByteArray(env, (jsize)n);
    if (in == NULL) {
        (*env)->ExceptionClear(env);
        return E_HW;
    }
    (*env)->SetByteArrayRegion(env, in, 0, (jsize)n, (const jbyte *)d);
    jclass cls = (*env)->GetObjectClass(env, c->hw);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "([B)[B");
    jbyteArray r = (jbyteArray)(*env)->CallObjectMethod(env, c->hw, m, in);
    int rc = E_HW;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    } else if (r != NULL) {
        jbyte *p = (*env)->GetByteArrayElements(env, r, NULL);
        rc = put(out, p, (size_t)(*env)->GetArrayLength(env, r));
        (*env)->ReleaseByteArrayElements(env, r, p, JNI_ABORT);
    }
    if (rc != OK) {
        klog(env, LOG_ERROR, "hardware callback %s failed", method);
    }
    return rc;
}

/* ---- Java values ---- */

static int java_bytes(JNIEnv *env, jbyteArray a, buf_t *out)
{
    if (a == NULL) {
        return E_PARAM;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
    int rc = put(out, p, (size_t)n);
    (*env)->ReleaseByteArrayElements(env, a, p, JNI_ABORT);
    return rc;
}

static int set_ref_bytes(JNIEnv *env, jobject ref, const unsigned char *d, size_t n)
{
    if (ref == NULL) {
        return E_PARAM;
    }
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a == NULL) {
        (*env)->ExceptionClear(env);
        return E_CRYPTO;
    }
    (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)d);
    jclass cls = (*env)->GetObjectClass(env, ref);
    (*env)->SetObjectField(env, ref, (*env)->GetFieldID(env, cls, "byteArr", "[B"), a);
    return OK;
}

static int set_ref_int(JNIEnv *env, jobject ref, int v)
{
    if (ref == NULL) {
        return E_PARAM;
    }
    jclass cls = (*env)->GetObjectClass(env, ref);
    (*env)->SetIntField(env, ref, (*env)->GetFieldID(env, cls, "intVal", "I"), v);
    return OK;
}

static int int_field(JNIEnv *env, jobject o, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, cls, name, "I"));
}

/* A String field as a new C string, or NULL when it is null or empty. */
static char *string_field(JNIEnv *env, jobject o, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jstring s = (jstring)(*env)->GetObjectField(env, o, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"));
    if (s == NULL) {
        return NULL;
    }
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = (u != NULL && u[0] != '\0') ? strdup(u) : NULL;
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

/* ---- OpenSSL primitives ---- */

static const EVP_MD *md_of(int id)
{
    return id == 256 ? EVP_sha256() : (id == 512 ? EVP_sha512() : NULL);
}

static const EVP_CIPHER *cipher_of(int id)
{
    return id == 128 ? EVP_aes_128_gcm() : (id == 256 ? EVP_aes_256_gcm() : NULL);
}

static int kdf(int mdId, const unsigned char *pw, size_t pwLen, const unsigned char *salt, size_t saltLen,
    int iter, unsigned char *out, int outLen)
{
    const EVP_MD *md = md_of(mdId);
    if (md == NULL || iter <= 0) {
        return E_PARAM;
    }
    return PKCS5_PBKDF2_HMAC((const char *)pw, (int)pwLen, salt, (int)saltLen, iter, md, outLen, out) == 1
        ? OK : E_CRYPTO;
}

static int mac(int mdId, const unsigned char *key, int keyLen, const unsigned char *d, size_t n,
    unsigned char *out, unsigned int *outLen)
{
    const EVP_MD *md = md_of(mdId);
    if (md == NULL) {
        return E_PARAM;
    }
    return HMAC(md, key, keyLen, d, n, out, outLen) != NULL ? OK : E_CRYPTO;
}

/* AES-GCM. Sealing appends iv | ciphertext | tag to out; opening takes that and appends the plain text. */
static int gcm(int enc, int algId, const unsigned char *key, const unsigned char *aad, int aadLen,
    const unsigned char *in, size_t inLen, buf_t *out)
{
    const EVP_CIPHER *cipher = cipher_of(algId);
    unsigned char iv[IV_LEN];
    unsigned char tag[TAG_LEN];
    if (cipher == NULL) {
        return E_PARAM;
    }
    if (enc) {
        if (RAND_bytes(iv, IV_LEN) != 1) {
            return E_CRYPTO;
        }
    } else {
        if (inLen < IV_LEN + TAG_LEN) {
            return E_FORMAT;
        }
        memcpy(iv, in, IV_LEN);
        memcpy(tag, in + inLen - TAG_LEN, TAG_LEN);
        in += IV_LEN;
        inLen -= IV_LEN + TAG_LEN;
    }
    int len = 0;
    int fin = 0;
    int rc = E_CRYPTO;
    unsigned char *tmp = malloc(inLen + 32);
    EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
    if (tmp == NULL || x == NULL
        || EVP_CipherInit_ex(x, cipher, NULL, NULL, NULL, enc) != 1
        || EVP_CIPHER_CTX_ctrl(x, EVP_CTRL_GCM_SET_IVLEN, IV_LEN, NULL) != 1
        || EVP_CipherInit_ex(x, NULL, NULL, key, iv, enc) != 1
        || (aadLen > 0 && EVP_CipherUpdate(x, NULL, &len, aad, aadLen) != 1)
        || EVP_CipherUpdate(x, tmp, &len, in, (int)inLen) != 1
        || (!enc && EVP_CIPHER_CTX_ctrl(x, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag) != 1)) {
        goto done;
    }
    if (EVP_CipherFinal_ex(x, tmp + len, &fin) != 1) {
        rc = enc ? E_CRYPTO : E_FORMAT;
        goto done;
    }
    if (enc && EVP_CIPHER_CTX_ctrl(x, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag) != 1) {
        goto done;
    }
    rc = (enc && put(out, iv, IV_LEN) != OK) || put(out, tmp, (size_t)(len + fin)) != OK
        || (enc && put(out, tag, TAG_LEN) != OK) ? E_CRYPTO : OK;
done:
    EVP_CIPHER_CTX_free(x);
    if (tmp != NULL) {
        OPENSSL_cleanse(tmp, inLen + 32);
        free(tmp);
    }
    return rc;
}

static int b64enc(const unsigned char *d, size_t n, buf_t *out)
{
    unsigned char *t = malloc(4 * ((n + 2) / 3) + 1);
    if (t == NULL) {
        return E_CRYPTO;
    }
    int rc = put(out, t, (size_t)EVP_EncodeBlock(t, d, (int)n));
    free(t);
    return rc;
}

static int b64dec(const unsigned char *s, size_t n, buf_t *out)
{
    if (n == 0 || n % 4 != 0) {
        return E_FORMAT;
    }
    unsigned char *t = malloc(n);
    if (t == NULL) {
        return E_CRYPTO;
    }
    int len = EVP_DecodeBlock(t, s, (int)n);
    int rc = len < 0 ? E_FORMAT : put(out, t, (size_t)(len - (s[n - 1] == '=') - (s[n - 2] == '=')));
    OPENSSL_cleanse(t, n);
    free(t);
    return rc;
}

/* ---- master keys ---- */

static ctx_t *ctx_of(jlong handle)
{
    return (ctx_t *)(intptr_t)handle;
}

static int domain_ok(const ctx_t *c, int domain)
{
    return domain >= 0 && domain < c->domains;
}

/* XOR-masks or unmasks a key. */
static void xmask(const unsigned char *mask, mk_t *k)
{
    for (int i = 0; i < k->len; i++) {
        k->key[i] ^= mask[i];
    }
}

static int active_of(const ctx_t *c, int domain)
{
    for (int i = 0; i < c->n; i++) {
        if (c->keys[i].domain == domain && c->keys[i].status == 1) {
            return i;
        }
    }
    return -1;
}

/* Index of a key; key id 0 names the domain's active key. */
static int find(const ctx_t *c, int domain, int id)
{
    if (id == 0) {
        return active_of(c, domain);
    }
    for (int i = 0; i < c->n; i++) {
        if (c->keys[i].domain == domain && c->keys[i].id == id) {
            return i;
        }
    }
    return -1;
}

static int max_id(const ctx_t *c, int domain)
{
    int m = 0;
    for (int i = 0; i < c->n; i++) {
        if (c->keys[i].domain == domain && c->keys[i].id > m) {
            m = c->keys[i].id;
        }
    }
    return m;
}

/* Adds a masked key; an active one makes the domain's other keys inactive. */
static int append_key(ctx_t *c, const mk_t *k)
{
    if (c->erased) {
        return E_STATE;
    }
    mk_t *keys = realloc(c->keys, sizeof(mk_t) * (size_t)(c->n + 1));
    if (keys == NULL) {
        return E_CRYPTO;
    }
    c->keys = keys;
    for (int i = 0; k->status == 1 && i < c->n; i++) {
        if (keys[i].domain == k->domain) {
            keys[i].status = 0;
        }
    }
    keys[c->n++] = *k;
    return OK;
}

/* Adds a new active key of the given bytes. */
static int add_key(ctx_t *c, int domain, int id, int type, const unsigned char *key, size_t len)
{
    mk_t k;
    memset(&k, 0, sizeof(k));
    k.domain = domain;
    k.id = id;
    k.type = type;
    k.status = 1;
    k.created = (int64_t)time(NULL);
    k.expires = k.created + MK_LIFE_DAYS * DAY_SECONDS;
    k.len = (int32_t)len;
    memcpy(k.key, key, len);
    xmask(c->mask, &k);
    int rc = append_key(c, &k);
    OPENSSL_cleanse(&k, sizeof(k));
    return rc;
}

static int add_generated_key(JNIEnv *env, ctx_t *c, int domain)
{
    unsigned char key[MK_LEN];
    int id = max_id(c, domain) + 1;
    int rc = RAND_bytes(key, MK_LEN) == 1 ? add_key(c, domain, id, 0, key, MK_LEN) : E_CRYPTO;
    OPENSSL_cleanse(key, MK_LEN);
    if (rc == OK) {
        notify(env, "MK_CREATED", domain, id);
        klog(env, LOG_INFO, "domain %d: key %d created and active", domain, id);
    }
    return rc;
}

static void remove_at(ctx_t *c, int i)
{
    OPENSSL_cleanse(&c->keys[i], sizeof(mk_t));
    memmove(&c->keys[i], &c->keys[i + 1], sizeof(mk_t) * (size_t)(c->n - i - 1));
    c->n--;
}

/* Derives a 32-byte key from a master key (unmasked on the fly) and a salt. */
static int derive_from_mk(const ctx_t *c, const mk_t *stored, const unsigned char *salt, size_t saltLen,
    unsigned char *out)
{
    mk_t k = *stored;
    xmask(c->mask, &k);
    int rc = kdf(c->ikdf, k.key, (size_t)k.len, salt, saltLen, c->witer, out, MK_LEN);
    OPENSSL_cleanse(&k, sizeof(k));
    return rc;
}

/* ---- keystore format ----
 * "KSF1" | kind(1) | salt(16) | u32 n | blob(n) | u32 m | sealed(m) | inner HMAC over all before it.
 * kind 0: blob is the root-key material (passed through the hardware callback with enableHw=1) and
 * the secret is that material; kind 1 (master-key file): blob is empty and the secret is a password.
 * The root key is the inner KDF of the secret over root_key_iter, the HMAC key its inner hash, and
 * sealed is the key records (mk_t header, then key bytes) under the inner symmetric algorithm.
 */

static int derive_root(const ctx_t *c, const unsigned char *secret, size_t len, const unsigned char *salt,
    unsigned char *root, unsigned char *macKey, unsigned int *macKeyLen)
{
    const EVP_MD *h = md_of(c->ihash);
    if (h == NULL) {
        return E_PARAM;
    }
    int rc = kdf(c->ikdf, secret, len, salt, SALT_LEN, c->riter, root, MK_LEN);
    return rc != OK ? rc : (EVP_Digest(root, MK_LEN, macKey, macKeyLen, h, NULL) == 1 ? OK : E_CRYPTO);
}

static int seal(JNIEnv *env, ctx_t *c, int domain, const unsigned char *pwd, size_t pwdLen, buf_t *out)
{
    unsigned char kind = pwd != NULL;
    unsigned char salt[SALT_LEN];
    unsigned char root[MK_LEN];
    unsigned char macKey[EVP_MAX_MD_SIZE];
    unsigned char tag[EVP_MAX_MD_SIZE];
    unsigned int macKeyLen = 0;
    unsigned int tagLen = 0;
    buf_t plain = { 0 };
    buf_t blob = { 0 };
    buf_t sealed = { 0 };
    int rc = RAND_bytes(salt, SALT_LEN) == 1 ? OK : E_CRYPTO;
    if (rc == OK && !kind) {
        rc = c->hw != NULL ? hw_call(env, c, "encrypt", c->material, MK_LEN, &blob) : put(&blob, c->material, MK_LEN);
    }
    for (int i = 0; rc == OK && i < c->n; i++) {
        mk_t k = c->keys[i];
        if (domain == ALL_DOMAINS || k.domain == domain) {
            xmask(c->mask, &k);
            rc = put(&plain, &k, offsetof(mk_t, key)) != OK || put(&plain, k.key, (size_t)k.len) != OK ? E_CRYPTO : OK;
        }
        OPENSSL_cleanse(&k, sizeof(k));
    }
    if (rc == OK) {
        rc = kind ? derive_root(c, pwd, pwdLen, salt, root, macKey, &macKeyLen)
            : derive_root(c, c->material, MK_LEN, salt, root, macKey, &macKeyLen);
    }
    if (rc == OK) {
        rc = gcm(1, c->isymm, root, NULL, 0, plain.p, plain.n, &sealed);
    }
    uint32_t blobLen = (uint32_t)blob.n;
    uint32_t sealedLen = (uint32_t)sealed.n;
    if (rc == OK && (put(out, "KSF1", 4) != OK || put(out, &kind, 1) != OK || put(out, salt, SALT_LEN) != OK
        || put(out, &blobLen, 4) != OK || put(out, blob.p, blob.n) != OK || put(out, &sealedLen, 4) != OK
        || put(out, sealed.p, sealed.n) != OK)) {
        rc = E_CRYPTO;
    }
    if (rc == OK) {
        rc = mac(c->ihmac, macKey, (int)macKeyLen, out->p, out->n, tag, &tagLen);
    }
    if (rc == OK) {
        rc = put(out, tag, tagLen);
    }
    OPENSSL_cleanse(root, sizeof(root));
    OPENSSL_cleanse(macKey, sizeof(macKey));
    buf_free(&plain);
    buf_free(&blob);
    buf_free(&sealed);
    return rc;
}

/* Reads a keystore (pwd NULL) or master-key file; the keys come back masked with c->mask. */
static int unseal(JNIEnv *env, ctx_t *c, const buf_t *in, const unsigned char *pwd, size_t pwdLen,
    unsigned char *material, mk_t **keys, int *count)
{
    unsigned char magic[4];
    unsigned char kind = 0;
    unsigned char salt[SALT_LEN];
    unsigned char root[MK_LEN];
    unsigned char macKey[EVP_MAX_MD_SIZE];
    unsigned char tag[EVP_MAX_MD_SIZE];
    unsigned int macKeyLen = 0;
    unsigned int tagLen = 0;
    uint32_t blobLen = 0;
    uint32_t sealedLen = 0;
    size_t off = 0;
    buf_t blob = { 0 };
    buf_t plain = { 0 };
    *keys = NULL;
    *count = 0;
    int rc = take(in, &off, magic, 4) != OK || memcmp(magic, "KSF1", 4) != 0 || take(in, &off, &kind, 1) != OK
        || kind != (pwd != NULL) || take(in, &off, salt, SALT_LEN) != OK || take(in, &off, &blobLen, 4) != OK
        || blobLen > in->n - off ? E_FORMAT : OK;
    if (rc == OK) {
        rc = put(&blob, in->p + off, blobLen);
        off += blobLen;
        rc = rc != OK || take(in, &off, &sealedLen, 4) != OK || sealedLen > in->n - off ? E_FORMAT : OK;
    }
    size_t macStart = off + sealedLen;
    if (rc == OK && !kind) {
        if (c->hw != NULL) {
            buf_t plainBlob = { 0 };
            rc = hw_call(env, c, "decrypt", blob.p, blob.n, &plainBlob);
            if (rc == OK && plainBlob.n == MK_LEN) {
                memcpy(material, plainBlob.p, MK_LEN);
            } else if (rc == OK) {
                rc = E_FORMAT;
            }
            buf_free(&plainBlob);
        } else if (blob.n == MK_LEN) {
            memcpy(material, blob.p, MK_LEN);
        } else {
            rc = E_FORMAT;
        }
    }
    if (rc == OK) {
        rc = kind ? derive_root(c, pwd, pwdLen, salt, root, macKey, &macKeyLen)
            : derive_root(c, material, MK_LEN, salt, root, macKey, &macKeyLen);
    }
    if (rc == OK) {
        rc = mac(c->ihmac, macKey, (int)macKeyLen, in->p, macStart, tag, &tagLen);
    }
    if (rc == OK && (in->n - macStart != tagLen || CRYPTO_memcmp(tag, in->p + macStart, tagLen) != 0)) {
        rc = E_FORMAT;
    }
    if (rc == OK) {
        rc = gcm(0, c->isymm, root, NULL, 0, in->p + off, sealedLen, &plain);
    }
    for (size_t p = 0; rc == OK && p < plain.n;) {
        mk_t k;
        memset(&k, 0, sizeof(k));
        rc = take(&plain, &p, &k, offsetof(mk_t, key)) != OK || k.len <= 0 || k.len > MAX_KEY
            || take(&plain, &p, k.key, (size_t)k.len) != OK ? E_FORMAT : OK;
        if (rc == OK) {
            mk_t *grown = realloc(*keys, sizeof(mk_t) * (size_t)(*count + 1));
            rc = grown == NULL ? E_CRYPTO : OK;
            if (rc == OK) {
                xmask(c->mask, &k);
                *keys = grown;
                (*keys)[(*count)++] = k;
            }
        }
        OPENSSL_cleanse(&k, sizeof(k));
    }
    if (rc != OK) {
        free(*keys);
        *keys = NULL;
        *count = 0;
    }
    OPENSSL_cleanse(root, sizeof(root));
    OPENSSL_cleanse(macKey, sizeof(macKey));
    buf_free(&blob);
    buf_free(&plain);
    return rc;
}

static int read_file(const char *path, buf_t *out)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return E_IO;
    }
    unsigned char chunk[4096];
    size_t n;
    int rc = OK;
    while (rc == OK && (n = fread(chunk, 1, sizeof(chunk), f)) > 0) {
        rc = put(out, chunk, n);
    }
    fclose(f);
    return rc;
}

static int write_file(const char *path, const unsigned char *d, size_t n)
{
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return E_IO;
    }
    int rc = fwrite(d, 1, n, f) == n ? OK : E_IO;
    return fclose(f) == 0 ? rc : E_IO;
}

static int sem_op(const ctx_t *c, short op)
{
    struct sembuf b = { 0, op, SEM_UNDO };
    return semop(c->semId, &b, 1) == 0 ? OK : E_IO;
}

/* Rewrites both keystore files, holding the semaphore; nothing is written in memory mode. */
static int save(JNIEnv *env, ctx_t *c)
{
    if (c->files[0] == NULL) {
        return OK;
    }
    buf_t out = { 0 };
    int rc = seal(env, c, ALL_DOMAINS, NULL, 0, &out);
    if (rc == OK && (rc = sem_op(c, -1)) == OK) {
        for (int i = 0; i < 2 && rc == OK; i++) {
            rc = write_file(c->files[i], out.p, out.n);
        }
        sem_op(c, 1);
    }
    buf_free(&out);
    if (rc != OK) {
        klog(env, LOG_ERROR, "writing the keystore files failed: %d", rc);
    }
    return rc;
}

/* Adds imported keys of the domain (2056: all) whose domain and id are absent; overwrite first drops
 * the domain's keys. An imported active key becomes its domain's active key. */
static int merge(JNIEnv *env, ctx_t *c, const mk_t *in, int n, int domain, int overwrite)
{
    for (int i = c->n - 1; overwrite && i >= 0; i--) {
        if (domain == ALL_DOMAINS || c->keys[i].domain == domain) {
            remove_at(c, i);
        }
    }
    int rc = OK;
    for (int i = 0; rc == OK && i < n; i++) {
        if ((domain == ALL_DOMAINS || in[i].domain == domain) && domain_ok(c, in[i].domain)
            && find(c, in[i].domain, in[i].id) < 0) {
            rc = append_key(c, &in[i]);
            notify(env, "MK_IMPORTED", in[i].domain, in[i].id);
        }
    }
    return rc == OK ? save(env, c) : rc;
}

static void free_ctx(JNIEnv *env, ctx_t *c)
{
    if (c->hw != NULL) {
        (*env)->DeleteGlobalRef(env, c->hw);
    }
    if (c->keys != NULL) {
        OPENSSL_cleanse(c->keys, sizeof(mk_t) * (size_t)c->n);
        free(c->keys);
    }
    free(c->files[0]);
    free(c->files[1]);
    OPENSSL_cleanse(c, sizeof(*c));
    free(c);
}

/* Creates the semaphore with its mode, or opens it when it exists. */
static int open_sem(int key, int perm)
{
    int id = semget(key, 1, IPC_CREAT | IPC_EXCL | (perm & 0777));
    if (id >= 0) {
        union {
            int val;
            struct semid_ds *buf;
            unsigned short *array;
        } arg;
        arg.val = 1;
        return semctl(id, 0, SETVAL, arg) == 0 ? id : -1;
    }
    return errno == EEXIST ? semget(key, 1, 0) : -1;
}

/* Loads the first readable source; with both missing it makes new root-key material, and the caller
 * adds a master's keys. */
static int load(JNIEnv *env, ctx_t *c, buf_t src[2], const int present[2])
{
    for (int i = 0; i < 2; i++) {
        if (present[i] && unseal(env, c, &src[i], NULL, 0, c->material, &c->keys, &c->n) == OK) {
            klog(env, LOG_INFO, "keystore %d loaded with %d keys", i, c->n);
            return OK;
        }
        if (present[i]) {
            klog(env, LOG_WARN, "keystore %d is damaged", i);
        }
    }
    if (present[0] || present[1]) {
        klog(env, LOG_ERROR, "no readable keystore");
        return E_FORMAT;
    }
    return RAND_bytes(c->material, MK_LEN) == 1 ? OK : E_CRYPTO;
}

#define JNI_FN(type, name) JNIEXPORT type JNICALL Java_com_huawei_kmc_crypt_NativeAPI_##name
#define CTX_OR_FAIL(h) ctx_t *c = ctx_of(h); if (c == NULL) { return E_STATE; }

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env = NULL;
    (void)reserved;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK) {
        return JNI_ERR;
    }
    jclass cls = (*env)->FindClass(env, "com/huawei/kmc/crypt/NativeAPI");
    if (cls == NULL) {
        return JNI_ERR;
    }
    g_api = (jclass)(*env)->NewGlobalRef(env, cls);
    return JNI_VERSION_1_8;
}

JNI_FN(void, keSetLogLevel)(JNIEnv *env, jclass cls, jint level)
{
    (void)env;
    (void)cls;
    if (level >= LOG_ERROR && level <= LOG_TRACE) {
        g_level = level;
    }
}

JNI_FN(jint, keInitializeNative)(JNIEnv *env, jobject self, jobject cfg, jbyteArray ksf, jbyteArray back)
{
    if (cfg == NULL) {
        return E_PARAM;
    }
    ctx_t *c = calloc(1, sizeof(ctx_t));
    if (c == NULL) {
        return E_CRYPTO;
    }
    jclass cfgCls = (*env)->GetObjectClass(env, cfg);
    jobject role = (*env)->GetObjectField(env, cfg,
        (*env)->GetFieldID(env, cfgCls, "role", "Lcom/huawei/kmc/entity/KmcInitConfig$Role;"));
    int master = role != NULL && int_field(env, role, "value") == 1;
    c->domains = int_field(env, cfg, "domainCount");
    c->sdp = int_field(env, cfg, "sdpAlgId");
    c->hmac = int_field(env, cfg, "hmacAlgId");
    c->isymm = int_field(env, cfg, "innerSymmAlgId");
    c->ihash = int_field(env, cfg, "innerHashAlgId");
    c->ihmac = int_field(env, cfg, "innerHmacAlgId");
    c->ikdf = int_field(env, cfg, "innerKdfAlgId");
    c->witer = int_field(env, cfg, "workKeyIter");
    c->riter = int_field(env, cfg, "rootKeyIter");
    int rc = c->domains < 1 || c->domains > 1024 || cipher_of(c->sdp) == NULL || md_of(c->hmac) == NULL
        || cipher_of(c->isymm) == NULL || md_of(c->ihash) == NULL || md_of(c->ihmac) == NULL
        || md_of(c->ikdf) == NULL || c->witer <= 0 || c->riter <= 0 ? E_PARAM : OK;
    buf_t src[2] = { { 0 }, { 0 } };
    int present[2] = { 0, 0 };
    if (rc == OK && ksf == NULL) {
        c->files[0] = string_field(env, cfg, "primaryKeyStoreFile");
        c->files[1] = string_field(env, cfg, "standbyKeyStoreFile");
        rc = c->files[0] == NULL || c->files[1] == NULL ? E_PARAM : OK;
        for (int i = 0; rc == OK && i < 2; i++) {
            present[i] = read_file(c->files[i], &src[i]) == OK;
        }
    } else if (rc == OK) {
        rc = java_bytes(env, ksf, &src[0]) != OK || java_bytes(env, back, &src[1]) != OK ? E_PARAM : OK;
        present[0] = src[0].n > 0;
        present[1] = src[1].n > 0;
    }
    if (rc == OK && int_field(env, cfg, "enableHw") == 1) {
        jclass selfCls = (*env)->GetObjectClass(env, self);
        jobject hw = (*env)->GetObjectField(env, self,
            (*env)->GetFieldID(env, selfCls, "hardCallBack", "Lcom/huawei/kmc/common/IHardwareCallback;"));
        c->hw = hw != NULL ? (*env)->NewGlobalRef(env, hw) : NULL;
        rc = hw != NULL ? OK : E_HW;
    }
    if (rc == OK) {
        c->semId = open_sem(int_field(env, cfg, "semKey"), int_field(env, cfg, "procLockPerm"));
        rc = c->semId >= 0 && RAND_bytes(c->mask, MAX_KEY) == 1 ? OK : E_IO;
    }
    if (rc == OK) {
        int fresh = !present[0] && !present[1];
        rc = load(env, c, src, present);
        for (int d = 0; rc == OK && fresh && master && d < c->domains; d++) {
            rc = add_generated_key(env, c, d);
        }
    }
    if (rc == OK) {
        rc = save(env, c);
    }
    buf_free(&src[0]);
    buf_free(&src[1]);
    if (rc != OK) {
        klog(env, LOG_ERROR, "initialize failed: %d", rc);
        free_ctx(env, c);
        return rc;
    }
    jclass selfCls = (*env)->GetObjectClass(env, self);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, selfCls, "context", "J"), (jlong)(intptr_t)c);
    return OK;
}

JNI_FN(jint, keFinalize)(JNIEnv *env, jobject self, jlong h)
{
    (void)self;
    CTX_OR_FAIL(h);
    free_ctx(env, c);
    return OK;
}

/* ---- data calls ----
 * Ciphertext: base64 text of version(1) | domain(4) | key id(4) | algorithm(4) | salt(16) | iv | data | tag,
 * the header being the GCM additional data; the work key is the inner KDF of the master key and salt.
 */

static int encrypt_in(const ctx_t *c, int domain, const buf_t *plain, buf_t *text)
{
    int i = domain_ok(c, domain) ? active_of(c, domain) : -2;
    if (i < 0) {
        return i == -2 ? E_PARAM : E_STATE;
    }
    unsigned char hdr[CT_HDR_LEN];
    unsigned char wk[MK_LEN];
    buf_t bin = { 0 };
    hdr[0] = 1;
    memcpy(hdr + 1, &domain, 4);
    memcpy(hdr + 5, &c->keys[i].id, 4);
    memcpy(hdr + 9, &c->sdp, 4);
    int rc = RAND_bytes(hdr + 13, SALT_LEN) == 1 ? derive_from_mk(c, &c->keys[i], hdr + 13, SALT_LEN, wk) : E_CRYPTO;
    if (rc == OK && (rc = put(&bin, hdr, CT_HDR_LEN)) == OK) {
        rc = gcm(1, c->sdp, wk, hdr, CT_HDR_LEN, plain->p, plain->n, &bin);
    }
    if (rc == OK) {
        rc = b64enc(bin.p, bin.n, text);
    }
    OPENSSL_cleanse(wk, sizeof(wk));
    buf_free(&bin);
    return rc;
}

static int decrypt_in(const ctx_t *c, int domain, const buf_t *text, buf_t *plain)
{
    if (!domain_ok(c, domain)) {
        return E_PARAM;
    }
    buf_t bin = { 0 };
    unsigned char wk[MK_LEN];
    int32_t d = 0;
    int32_t id = 0;
    int32_t alg = 0;
    int i = -1;
    int rc = b64dec(text->p, text->n, &bin);
    if (rc == OK && bin.n >= CT_HDR_LEN && bin.p[0] == 1) {
        memcpy(&d, bin.p + 1, 4);
        memcpy(&id, bin.p + 5, 4);
        memcpy(&alg, bin.p + 9, 4);
        i = d == domain && id > 0 ? find(c, d, id) : -1;
    }
    rc = rc == OK && i >= 0 ? derive_from_mk(c, &c->keys[i], bin.p + 13, SALT_LEN, wk) : E_FORMAT;
    if (rc == OK) {
        rc = gcm(0, alg, wk, bin.p, CT_HDR_LEN, bin.p + CT_HDR_LEN, bin.n - CT_HDR_LEN, plain);
    }
    OPENSSL_cleanse(wk, sizeof(wk));
    buf_free(&bin);
    return rc;
}

/* Runs a byte-in, byte-out call and hands the result to the JNIRefObj. */
static int data_call(JNIEnv *env, jlong h, int domain, jbyteArray in, jobject ref,
    int (*fn)(const ctx_t *, int, const buf_t *, buf_t *))
{
    CTX_OR_FAIL(h);
    buf_t a = { 0 };
    buf_t b = { 0 };
    int rc = java_bytes(env, in, &a);
    if (rc == OK) {
        rc = fn(c, domain, &a, &b);
    }
    if (rc == OK) {
        rc = set_ref_bytes(env, ref, b.p, b.n);
    }
    if (rc != OK) {
        klog(env, LOG_ERROR, "call in domain %d failed: %d", domain, rc);
    }
    buf_free(&a);
    buf_free(&b);
    return rc;
}

static int reencrypt_in(const ctx_t *c, int domain, const buf_t *text, buf_t *out)
{
    buf_t plain = { 0 };
    int rc = decrypt_in(c, domain, text, &plain);
    if (rc == OK) {
        rc = encrypt_in(c, domain, &plain, out);
    }
    buf_free(&plain);
    return rc;
}

JNI_FN(jint, keEncryptByDomain)(JNIEnv *env, jobject self, jlong h, jint domain, jbyteArray plain, jobject ref)
{
    (void)self;
    return data_call(env, h, domain, plain, ref, encrypt_in);
}

JNI_FN(jint, keDecryptByDomain)(JNIEnv *env, jobject self, jlong h, jint domain, jbyteArray text, jobject ref)
{
    (void)self;
    return data_call(env, h, domain, text, ref, decrypt_in);
}

JNI_FN(jint, keReEncryptByDomain)(JNIEnv *env, jobject self, jlong h, jint domain, jbyteArray text, jobject ref)
{
    (void)self;
    return data_call(env, h, domain, text, ref, reencrypt_in);
}

/* ---- master keys ---- */

static int activate_new(JNIEnv *env, ctx_t *c, int domain)
{
    int rc = domain_ok(c, domain) ? add_generated_key(env, c, domain) : E_PARAM;
    return rc == OK ? save(env, c) : rc;
}

JNI_FN(jint, keActiveNewKey)(JNIEnv *env, jobject self, jlong h, jint domain)
{
    (void)self;
    CTX_OR_FAIL(h);
    return activate_new(env, c, domain);
}

JNI_FN(jint, keCheckAndUpdateMk)(JNIEnv *env, jobject self, jlong h, jint domain, jint advanceDay)
{
    (void)self;
    CTX_OR_FAIL(h);
    if (!domain_ok(c, domain)) {
        return E_PARAM;
    }
    int i = active_of(c, domain);
    if (i >= 0 && c->keys[i].expires - (int64_t)time(NULL) > advanceDay * DAY_SECONDS) {
        return OK;
    }
    return activate_new(env, c, domain);
}

static int gen_key(JNIEnv *env, jlong h, int len, jobject ref, int base64)
{
    CTX_OR_FAIL(h);
    if (len <= 0) {
        return E_PARAM;
    }
    buf_t text = { 0 };
    unsigned char *key = malloc((size_t)len);
    int rc = key != NULL && RAND_bytes(key, len) == 1 ? OK : E_CRYPTO;
    if (rc == OK && base64) {
        rc = b64enc(key, (size_t)len, &text);
    }
    if (rc == OK) {
        rc = base64 ? set_ref_bytes(env, ref, text.p, text.n) : set_ref_bytes(env, ref, key, (size_t)len);
    }
    if (key != NULL) {
        OPENSSL_cleanse(key, (size_t)len);
        free(key);
    }
    buf_free(&text);
    return rc;
}

JNI_FN(jint, keGenSecKey)(JNIEnv *env, jobject self, jlong h, jint len, jobject ref)
{
    (void)self;
    return gen_key(env, h, len, ref, 1);
}

JNI_FN(jint, keGenSecByteKey)(JNIEnv *env, jobject self, jlong h, jint len, jobject ref)
{
    (void)self;
    return gen_key(env, h, len, ref, 0);
}

static int register_key(JNIEnv *env, jlong h, int domain, int id, jbyteArray key, int base64)
{
    CTX_OR_FAIL(h);
    buf_t in = { 0 };
    buf_t raw = { 0 };
    int rc = domain_ok(c, domain) && id >= 0 ? java_bytes(env, key, &in) : E_PARAM;
    if (rc == OK) {
        rc = base64 ? b64dec(in.p, in.n, &raw) : put(&raw, in.p, in.n);
    }
    if (rc == OK && (raw.n == 0 || raw.n > MAX_KEY)) {
        rc = E_PARAM;
    }
    id = id == 0 ? max_id(c, domain) + 1 : id;
    if (rc == OK && find(c, domain, id) >= 0) {
        rc = E_EXISTS;
    }
    if (rc == OK && (rc = add_key(c, domain, id, 1, raw.p, raw.n)) == OK) {
        notify(env, "MK_REGISTERED", domain, id);
        rc = save(env, c);
    }
    if (rc != OK) {
        klog(env, LOG_ERROR, "register key %d in domain %d failed: %d", id, domain, rc);
    }
    buf_free(&in);
    buf_free(&raw);
    return rc;
}

JNI_FN(jint, keRegisterKey)(JNIEnv *env, jobject self, jlong h, jint domain, jint id, jbyteArray key)
{
    (void)self;
    return register_key(env, h, domain, id, key, 1);
}

JNI_FN(jint, keRegisterByteKey)(JNIEnv *env, jobject self, jlong h, jint domain, jint id, jbyteArray key)
{
    (void)self;
    return register_key(env, h, domain, id, key, 0);
}

JNI_FN(jint, keGetKeyByID)(JNIEnv *env, jobject self, jlong h, jint domain, jint id, jobject ref, jint base64)
{
    (void)self;
    CTX_OR_FAIL(h);
    int i = domain_ok(c, domain) ? find(c, domain, id) : -1;
    if (i < 0) {
        return E_PARAM;
    }
    mk_t k = c->keys[i];
    buf_t text = { 0 };
    xmask(c->mask, &k);
    int rc = base64 == 1 ? b64enc(k.key, (size_t)k.len, &text) : OK;
    if (rc == OK) {
        rc = base64 == 1 ? set_ref_bytes(env, ref, text.p, text.n) : set_ref_bytes(env, ref, k.key, (size_t)k.len);
    }
    OPENSSL_cleanse(&k, sizeof(k));
    buf_free(&text);
    return rc;
}

JNI_FN(jint, keGetMaxMkID)(JNIEnv *env, jobject self, jlong h, jint domain, jobject ref)
{
    (void)self;
    CTX_OR_FAIL(h);
    return domain_ok(c, domain) ? set_ref_int(env, ref, max_id(c, domain)) : E_PARAM;
}

JNI_FN(jint, keIsExistMkID)(JNIEnv *env, jobject self, jlong h, jint domain, jint id, jobject ref)
{
    (void)self;
    CTX_OR_FAIL(h);
    return domain_ok(c, domain) ? set_ref_int(env, ref, id > 0 && find(c, domain, id) >= 0) : E_PARAM;
}

JNI_FN(jint, keRemoveKeyByID)(JNIEnv *env, jobject self, jlong h, jint domain, jint id)
{
    (void)self;
    CTX_OR_FAIL(h);
    int i = domain_ok(c, domain) && id > 0 ? find(c, domain, id) : -1;
    if (i < 0 || c->keys[i].status == 1) {
        klog(env, LOG_ERROR, "key %d of domain %d is unknown or active", id, domain);
        return E_PARAM;
    }
    remove_at(c, i);
    notify(env, "MK_REMOVED", domain, id);
    return save(env, c);
}

JNI_FN(jint, keGetMkCount)(JNIEnv *env, jobject self, jlong h)
{
    (void)env;
    (void)self;
    ctx_t *c = ctx_of(h);
    return c == NULL ? 0 : c->n;
}

JNI_FN(jobject, keGetMkInfo)(JNIEnv *env, jobject self, jlong h, jint idx)
{
    (void)self;
    ctx_t *c = ctx_of(h);
    if (c == NULL || idx < 0 || idx >= c->n) {
        return NULL;
    }
    const mk_t *k = &c->keys[idx];
    jclass cls = (*env)->FindClass(env, "com/huawei/kmc/common/KmcMkInfo");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(IIIIJJ)V");
    return (*env)->NewObject(env, cls, ctor, k->domain, k->id, k->type, k->status,
        (jlong)(k->created * 1000), (jlong)(k->expires * 1000));
}

JNI_FN(void, kePrintAllInfoToLog)(JNIEnv *env, jobject self, jlong h)
{
    (void)self;
    ctx_t *c = ctx_of(h);
    for (int i = 0; c != NULL && i < c->n; i++) {
        const mk_t *k = &c->keys[i];
        klog(env, LOG_INFO, "domain %d key %d type %s status %s created %lld expires %lld", k->domain, k->id,
            k->type == 1 ? "registered" : "generated", k->status == 1 ? "active" : "inactive",
            (long long)k->created, (long long)k->expires);
    }
}

/* ---- HMAC ----
 * The MAC key is the inner KDF of the active master key with salt "hmac"; hmacV2 puts
 * version 2 | domain(4) | key id(4) | algorithm(4) before the MAC.
 */

static int mac_with(const ctx_t *c, int keyIdx, int alg, const buf_t *d, unsigned char *out, unsigned int *outLen)
{
    unsigned char key[MK_LEN];
    int rc = derive_from_mk(c, &c->keys[keyIdx], (const unsigned char *)"hmac", 4, key);
    if (rc == OK) {
        rc = mac(alg, key, MK_LEN, d->p, d->n, out, outLen);
    }
    OPENSSL_cleanse(key, sizeof(key));
    return rc;
}

static int hmac_call(JNIEnv *env, jlong h, int domain, jbyteArray in, jobject ref, int v2)
{
    CTX_OR_FAIL(h);
    int i = domain_ok(c, domain) ? active_of(c, domain) : -2;
    if (i < 0) {
        return i == -2 ? E_PARAM : E_STATE;
    }
    unsigned char out[MAC_HDR_LEN + EVP_MAX_MD_SIZE];
    unsigned int len = 0;
    buf_t d = { 0 };
    out[0] = 2;
    memcpy(out + 1, &domain, 4);
    memcpy(out + 5, &c->keys[i].id, 4);
    memcpy(out + 9, &c->hmac, 4);
    int rc = java_bytes(env, in, &d);
    if (rc == OK) {
        rc = mac_with(c, i, c->hmac, &d, out + MAC_HDR_LEN, &len);
    }
    if (rc == OK) {
        rc = v2 ? set_ref_bytes(env, ref, out, MAC_HDR_LEN + len) : set_ref_bytes(env, ref, out + MAC_HDR_LEN, len);
    }
    buf_free(&d);
    return rc;
}

JNI_FN(jint, keHmacByDomain)(JNIEnv *env, jobject self, jlong h, jint domain, jbyteArray in, jobject ref)
{
    (void)self;
    return hmac_call(env, h, domain, in, ref, 0);
}

JNI_FN(jint, keHmacByDomainV2)(JNIEnv *env, jobject self, jlong h, jint domain, jbyteArray in, jobject ref)
{
    (void)self;
    return hmac_call(env, h, domain, in, ref, 1);
}

JNI_FN(jint, keHmacVerifyByDomain)(JNIEnv *env, jobject self, jlong h, jint domain, jbyteArray in,
    jbyteArray hmacData, jobject ref)
{
    (void)self;
    CTX_OR_FAIL(h);
    buf_t d = { 0 };
    buf_t m = { 0 };
    unsigned char out[EVP_MAX_MD_SIZE];
    unsigned int len = 0;
    int32_t dom = -1;
    int32_t id = 0;
    int32_t alg = 0;
    int i = -1;
    int rc = domain_ok(c, domain) ? OK : E_PARAM;
    if (rc == OK && (rc = java_bytes(env, in, &d)) == OK && (rc = java_bytes(env, hmacData, &m)) == OK) {
        if (m.n > MAC_HDR_LEN && m.p[0] == 2) {
            memcpy(&dom, m.p + 1, 4);
            memcpy(&id, m.p + 5, 4);
            memcpy(&alg, m.p + 9, 4);
            i = dom == domain && id > 0 ? find(c, dom, id) : -1;
        }
        rc = i >= 0 && md_of(alg) != NULL && m.n - MAC_HDR_LEN == (size_t)EVP_MD_size(md_of(alg)) ? OK : E_FORMAT;
    }
    if (rc == OK) {
        rc = mac_with(c, i, alg, &d, out, &len);
    }
    if (rc == OK) {
        rc = set_ref_int(env, ref, CRYPTO_memcmp(out, m.p + MAC_HDR_LEN, len) == 0);
    }
    buf_free(&d);
    buf_free(&m);
    return rc;
}

/* ---- passwords ----
 * Protected value: base64 text of algorithm(4) | iterations(4) | salt(16) | PBKDF2 hash.
 */

JNI_FN(jint, keProtectPwdEx)(JNIEnv *env, jobject self, jlong h, jint alg, jint iter, jbyteArray pwd, jobject ref)
{
    (void)self;
    CTX_OR_FAIL(h);
    const EVP_MD *md = md_of(alg);
    if (md == NULL || iter <= 0) {
        return E_PARAM;
    }
    unsigned char bin[8 + SALT_LEN + EVP_MAX_MD_SIZE];
    int hashLen = EVP_MD_size(md);
    buf_t p = { 0 };
    buf_t text = { 0 };
    memcpy(bin, &alg, 4);
    memcpy(bin + 4, &iter, 4);
    int rc = RAND_bytes(bin + 8, SALT_LEN) == 1 ? java_bytes(env, pwd, &p) : E_CRYPTO;
    if (rc == OK) {
        rc = kdf(alg, p.p, p.n, bin + 8, SALT_LEN, iter, bin + 8 + SALT_LEN, hashLen);
    }
    if (rc == OK) {
        rc = b64enc(bin, (size_t)(8 + SALT_LEN + hashLen), &text);
    }
    if (rc == OK) {
        rc = set_ref_bytes(env, ref, text.p, text.n);
    }
    buf_free(&p);
    buf_free(&text);
    return rc;
}

JNI_FN(jint, keVerifyPwdEx)(JNIEnv *env, jobject self, jlong h, jbyteArray pwd, jbyteArray protectPwd)
{
    (void)self;
    CTX_OR_FAIL(h);
    buf_t p = { 0 };
    buf_t text = { 0 };
    buf_t bin = { 0 };
    unsigned char hash[EVP_MAX_MD_SIZE];
    int32_t alg = 0;
    int32_t iter = 0;
    int rc = java_bytes(env, pwd, &p) == OK && java_bytes(env, protectPwd, &text) == OK
        && b64dec(text.p, text.n, &bin) == OK && bin.n > 8 + SALT_LEN ? OK : E_FORMAT;
    if (rc == OK) {
        memcpy(&alg, bin.p, 4);
        memcpy(&iter, bin.p + 4, 4);
        rc = md_of(alg) != NULL && iter > 0 && bin.n == (size_t)(8 + SALT_LEN + EVP_MD_size(md_of(alg)))
            ? OK : E_FORMAT;
    }
    if (rc == OK) {
        rc = kdf(alg, p.p, p.n, bin.p + 8, SALT_LEN, iter, hash, EVP_MD_size(md_of(alg)));
    }
    if (rc == OK && CRYPTO_memcmp(hash, bin.p + 8 + SALT_LEN, (size_t)EVP_MD_size(md_of(alg))) != 0) {
        rc = E_PWD_AUTH;
    }
    buf_free(&p);
    buf_free(&text);
    buf_free(&bin);
    return rc;
}

/* ---- master-key and keystore files ---- */

/* The file name arrives as NUL-terminated bytes. */
static char *file_name(JNIEnv *env, jbyteArray file)
{
    buf_t b = { 0 };
    char *name = java_bytes(env, file, &b) == OK && b.n > 1 && b.p[b.n - 1] == '\0' ? strdup((char *)b.p) : NULL;
    buf_free(&b);
    return name;
}

JNI_FN(jint, keExportMkFile)(JNIEnv *env, jobject self, jlong h, jbyteArray file, jbyteArray pwdText)
{
    (void)self;
    CTX_OR_FAIL(h);
    char *name = file_name(env, file);
    buf_t pwd = { 0 };
    buf_t out = { 0 };
    int rc = name != NULL ? java_bytes(env, pwdText, &pwd) : E_PARAM;
    if (rc == OK && (rc = seal(env, c, ALL_DOMAINS, pwd.p, pwd.n, &out)) == OK) {
        rc = write_file(name, out.p, out.n);
    }
    free(name);
    buf_free(&pwd);
    buf_free(&out);
    return rc;
}

/* Imports a keystore (pwd NULL) or master-key file from its bytes. */
static int import_bytes(JNIEnv *env, ctx_t *c, const buf_t *in, const buf_t *pwd, int domain, int overwrite)
{
    unsigned char material[MK_LEN];
    mk_t *keys = NULL;
    int n = 0;
    int rc = unseal(env, c, in, pwd != NULL ? pwd->p : NULL, pwd != NULL ? pwd->n : 0, material, &keys, &n);
    if (rc == OK) {
        rc = merge(env, c, keys, n, domain, overwrite);
    } else {
        klog(env, LOG_ERROR, "import refused: wrong password or damaged data");
    }
    if (keys != NULL) {
        OPENSSL_cleanse(keys, sizeof(mk_t) * (size_t)n);
        free(keys);
    }
    OPENSSL_cleanse(material, sizeof(material));
    return rc;
}

JNI_FN(jint, keImportMkFile)(JNIEnv *env, jobject self, jlong h, jbyteArray file, jbyteArray pwdText)
{
    (void)self;
    CTX_OR_FAIL(h);
    char *name = file_name(env, file);
    buf_t pwd = { 0 };
    buf_t in = { 0 };
    int rc = name != NULL && java_bytes(env, pwdText, &pwd) == OK ? read_file(name, &in) : E_PARAM;
    if (rc == OK) {
        rc = import_bytes(env, c, &in, &pwd, ALL_DOMAINS, 0);
    }
    free(name);
    buf_free(&pwd);
    buf_free(&in);
    return rc;
}

JNI_FN(jint, keExportKsf)(JNIEnv *env, jobject self, jlong h, jobject cfg)
{
    (void)self;
    CTX_OR_FAIL(h);
    char *name = cfg != NULL ? string_field(env, cfg, "exportKsfName") : NULL;
    buf_t out = { 0 };
    int rc = name != NULL ? seal(env, c, int_field(env, cfg, "domainId"), NULL, 0, &out) : E_PARAM;
    if (rc == OK) {
        rc = write_file(name, out.p, out.n);
    }
    free(name);
    buf_free(&out);
    return rc;
}

JNI_FN(jint, keImportKsf)(JNIEnv *env, jobject self, jlong h, jobject cfg, jbyteArray ksfBytes)
{
    (void)self;
    CTX_OR_FAIL(h);
    if (cfg == NULL) {
        return E_PARAM;
    }
    buf_t in = { 0 };
    int rc;
    if (ksfBytes != NULL) {
        rc = java_bytes(env, ksfBytes, &in);
    } else {
        char *name = string_field(env, cfg, "importKsfName");
        rc = name != NULL ? read_file(name, &in) : E_PARAM;
        free(name);
    }
    if (rc == OK) {
        rc = import_bytes(env, c, &in, NULL, int_field(env, cfg, "domainId"), int_field(env, cfg, "importMode") == 1);
    }
    buf_free(&in);
    return rc;
}

/* ---- maintenance ---- */

JNI_FN(jint, keRefreshMkMask)(JNIEnv *env, jobject self, jlong h)
{
    (void)env;
    (void)self;
    CTX_OR_FAIL(h);
    unsigned char mask[MAX_KEY];
    if (RAND_bytes(mask, MAX_KEY) != 1) {
        return E_CRYPTO;
    }
    for (int i = 0; i < c->n; i++) {
        xmask(c->mask, &c->keys[i]);
        xmask(mask, &c->keys[i]);
    }
    memcpy(c->mask, mask, MAX_KEY);
    OPENSSL_cleanse(mask, MAX_KEY);
    return OK;
}

JNI_FN(jint, keUpdateRootKey)(JNIEnv *env, jobject self, jlong h)
{
    (void)self;
    CTX_OR_FAIL(h);
    if (RAND_bytes(c->material, MK_LEN) != 1) {
        return E_CRYPTO;
    }
    notify(env, "ROOT_KEY_UPDATED", -1, -1);
    return save(env, c);
}

JNI_FN(jint, keSecEraseKeystore)(JNIEnv *env, jobject self, jlong h)
{
    (void)self;
    CTX_OR_FAIL(h);
    int rc = OK;
    for (int i = 0; i < 2 && c->files[i] != NULL; i++) {
        buf_t b = { 0 };
        if (read_file(c->files[i], &b) == OK) {
            memset(b.p, 0, b.n);
            rc = write_file(c->files[i], b.p, b.n) == OK && unlink(c->files[i]) == 0 ? rc : E_IO;
        }
        buf_free(&b);
    }
    OPENSSL_cleanse(c->keys, sizeof(mk_t) * (size_t)c->n);
    c->n = 0;
    c->erased = 1;
    klog(env, LOG_INFO, "keystore erased");
    return rc;
}

JNI_FN(jint, keDeleteSem)(JNIEnv *env, jobject self, jint semKey, jint semPerm)
{
    (void)self;
    (void)semPerm;
    int id = semget(semKey, 0, 0);
    if (id < 0 || semctl(id, 0, IPC_RMID) != 0) {
        klog(env, LOG_ERROR, "no semaphore to delete");
        return E_IO;
    }
    return OK;
}
