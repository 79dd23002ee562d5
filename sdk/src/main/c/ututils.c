/* Natives of auth.sdk.Utils: look-ups in the services database. */
#include <jni.h>
#include <netdb.h>
#include <arpa/inet.h>

JNIEXPORT jint JNICALL
Java_auth_sdk_Utils_getPortForService(JNIEnv *env, jclass cls, jstring jname,
    jstring jproto)
{
	const char *name, *proto = NULL;
	struct servent *se;
	jint port = -1;

	if (jname == NULL)
		return -1;
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	if (jproto != NULL)
		proto = (*env)->GetStringUTFChars(env, jproto, NULL);
	se = getservbyname(name, proto);
	if (se != NULL)
		port = ntohs(se->s_port);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	if (proto != NULL)
		(*env)->ReleaseStringUTFChars(env, jproto, proto);
	return port;
}
