/* Natives of auth.sdk.Syslog on syslog(3). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <syslog.h>

static char *ident = NULL;	/* openlog(3) keeps the pointer */

JNIEXPORT void JNICALL
Java_auth_sdk_Syslog_openlog(JNIEnv *env, jclass cls, jstring jident,
    jint option, jint facility)
{
	const char *s = (*env)->GetStringUTFChars(env, jident, NULL);

	if (s == NULL)
		return;
	free(ident);
	ident = strdup(s);
	(*env)->ReleaseStringUTFChars(env, jident, s);
	openlog(ident, option, facility);
}

JNIEXPORT void JNICALL
Java_auth_sdk_Syslog__1syslog(JNIEnv *env, jclass cls, jint pri,
    jstring jmessage)
{
	const char *s = (*env)->GetStringUTFChars(env, jmessage, NULL);

	if (s == NULL)
		return;
	syslog(pri, "%s", s);
	(*env)->ReleaseStringUTFChars(env, jmessage, s);
}

JNIEXPORT jint JNICALL
Java_auth_sdk_Syslog__1setlogmask(JNIEnv *env, jclass cls, jint mask)
{
	return setlogmask(mask);
}

JNIEXPORT void JNICALL
Java_auth_sdk_Syslog__1closelog(JNIEnv *env, jclass cls)
{
	closelog();
}
