/*
 * Stand-in for the PocketFarm game library: the game itself is not here. Each of App's native
 * methods reports its call as one line through android.util.Log with tag "PocketFarm".
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *line) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "PocketFarm"), (*env)->NewStringUTF(env, line));
}

static void reportText(JNIEnv *env, const char *name, jstring text) {
	char line[1024];
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	snprintf(line, sizeof line, "%s %s", name, chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
	report(env, line);
}

JNIEXPORT void JNICALL Java_com_talbedor_engine_App_onInit(JNIEnv *env, jclass c, jint width, jint height, jstring filesDir) {
	char name[64];
	snprintf(name, sizeof name, "onInit %d %d", width, height);
	reportText(env, name, filesDir);
}

JNIEXPORT void JNICALL Java_com_talbedor_engine_App_onRun(JNIEnv *env, jclass c, jfloat timeElapsed, jfloat accelerationX, jfloat accelerationY, jfloat accelerationZ) {
	char line[128];
	snprintf(line, sizeof line, "onRun %.3f %.3f %.3f %.3f", timeElapsed, accelerationX, accelerationY, accelerationZ);
	report(env, line);
}

JNIEXPORT void JNICALL Java_com_talbedor_engine_App_onMouse(JNIEnv *env, jclass c, jint pointerId, jint state, jint x, jint y) {
	char line[128];
	snprintf(line, sizeof line, "onMouse %d %d %d %d", pointerId, state, x, y);
	report(env, line);
}

JNIEXPORT void JNICALL Java_com_talbedor_engine_App_onKey(JNIEnv *env, jclass c, jint code, jint unicode, jboolean down, jboolean alt) {
	char line[128];
	snprintf(line, sizeof line, "onKey %d %d %d %d", code, unicode, down, alt);
	report(env, line);
}

JNIEXPORT void JNICALL Java_com_talbedor_engine_App_onTextInputEnd(JNIEnv *env, jclass c, jstring text) {
	reportText(env, "onTextInputEnd", text);
}

JNIEXPORT void JNICALL Java_com_talbedor_engine_App_onFocus(JNIEnv *env, jclass c) {
	report(env, "onFocus");
}

JNIEXPORT void JNICALL Java_com_talbedor_engine_App_onLostFocus(JNIEnv *env, jclass c) {
	report(env, "onLostFocus");
}

JNIEXPORT void JNICALL Java_com_talbedor_engine_App_reloadImages(JNIEnv *env, jclass c) {
	report(env, "reloadImages");
}

JNIEXPORT void JNICALL Java_com_talbedor_engine_App_onExit(JNIEnv *env, jclass c) {
	report(env, "onExit");
}
