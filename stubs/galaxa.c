/*
 * Stand-in for libgalaxa, the native game engine and renderer that NativeLib loads. The real
 * engine is not part of this project and is not rebuilt: each of NativeLib's 11 native methods
 * only prints its name and arguments on one line to standard error, so that a run shows what the
 * engine was told. It returns nothing and calls nothing back into Java.
 */
#include <jni.h>
#include <stdio.h>

#define NATIVE(name) JNIEXPORT void JNICALL Java_net_garrovo_galaxa_NativeLib_##name

NATIVE(startup)(JNIEnv *env, jclass cls) { fprintf(stderr, "galaxa: startup\n"); }
NATIVE(glContextCreated)(JNIEnv *env, jclass cls) { fprintf(stderr, "galaxa: glContextCreated\n"); }
NATIVE(glContextDestroyed)(JNIEnv *env, jclass cls) { fprintf(stderr, "galaxa: glContextDestroyed\n"); }
NATIVE(shutdown)(JNIEnv *env, jclass cls) { fprintf(stderr, "galaxa: shutdown\n"); }
NATIVE(surfaceChanged)(JNIEnv *env, jclass cls, jint cx, jint cy) { fprintf(stderr, "galaxa: surfaceChanged %d %d\n", cx, cy); }
NATIVE(render)(JNIEnv *env, jclass cls, jfloat interpolation) { fprintf(stderr, "galaxa: render %f\n", interpolation); }
NATIVE(update)(JNIEnv *env, jclass cls) { fprintf(stderr, "galaxa: update\n"); }
NATIVE(onPress)(JNIEnv *env, jclass cls, jint x, jint y) { fprintf(stderr, "galaxa: onPress %d %d\n", x, y); }
NATIVE(pause)(JNIEnv *env, jclass cls) { fprintf(stderr, "galaxa: pause\n"); }
NATIVE(resume)(JNIEnv *env, jclass cls) { fprintf(stderr, "galaxa: resume\n"); }
NATIVE(backPressed)(JNIEnv *env, jclass cls) { fprintf(stderr, "galaxa: backPressed\n"); }
