/*
 * Stand-in for the JNI library ock_zk_server_plugin_jni, which can't be had: a small working
 * replacement written from its Java caller, com.huawei.ock.zookeeper.kmc.NativeZkServerPlugin.
 * It preloads the OpenSSL libraries named by path with dlopen; see ../shared/NATIVE.md.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>

enum { OK = 0, E_PATH = 1, E_DLOPEN = 2 };

static int preload(JNIEnv *env, jstring path)
{
    if (path == NULL || (*env)->GetStringUTFLength(env, path) == 0) {
        fprintf(stderr, "preload: library path is null or empty\n");
        return E_PATH;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int rc = dlopen(p, RTLD_NOW | RTLD_GLOBAL) != NULL ? OK : E_DLOPEN;
    if (rc != OK) {
        fprintf(stderr, "preload: %s\n", dlerror());
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_huawei_ock_zookeeper_kmc_NativeZkServerPlugin_nativeZkServerPreloadDLopenLibPath(
    JNIEnv *env, jclass cls, jstring sslPath, jstring cryptoPath)
{
    (void)cls;
    int rc = preload(env, sslPath);
    return rc != OK ? rc : preload(env, cryptoPath);
}
