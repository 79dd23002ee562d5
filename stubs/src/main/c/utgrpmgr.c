/*
 * Stand-in for the group manager library utgrpmgr (natives of auth.utauthd.GroupManager):
 * a group of one host, this machine. Every token is claimed here and every session is here.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <ifaddrs.h>
#include <netinet/in.h>
#include <arpa/inet.h>

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static void hostname(char *buf, size_t len)
{
	if (gethostname(buf, len) != 0)
		strcpy(buf, "localhost");
	buf[len - 1] = '\0';
}

/* The n-th IPv4 interface (n < 0: count them); returns the count seen. */
static int interface(int n, char *line, size_t len)
{
	struct ifaddrs *ifs, *i;
	int k = 0;

	if (getifaddrs(&ifs) != 0)
		return 0;
	for (i = ifs; i != NULL; i = i->ifa_next) {
		if (i->ifa_addr == NULL || i->ifa_addr->sa_family != AF_INET)
			continue;
		if (k == n) {
			char a[INET_ADDRSTRLEN];
			inet_ntop(AF_INET, &((struct sockaddr_in *)i->ifa_addr)->sin_addr,
			    a, sizeof(a));
			snprintf(line, len, "interface %s %s\n", i->ifa_name, a);
		}
		k++;
	}
	freeifaddrs(ifs);
	return k;
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupManager(JNIEnv *env, jclass cls)
{
	for (;;)	/* the group of one host runs as long as the process */
		sleep(3600);
	return str(env, "group manager stopped");
}

JNIEXPORT jint JNICALL
Java_auth_utauthd_GroupManager_groupNumHosts(JNIEnv *env, jclass cls)
{
	return 1;
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupHostLine(JNIEnv *env, jclass cls, jint host)
{
	char h[256], line[300];

	hostname(h, sizeof(h));
	snprintf(line, sizeof(line), "host %s\n", h);
	return str(env, line);
}

JNIEXPORT jint JNICALL
Java_auth_utauthd_GroupManager_groupNumIfs(JNIEnv *env, jclass cls, jint host)
{
	return interface(-1, NULL, 0);
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupIntfLine(JNIEnv *env, jclass cls, jint host, jint intf)
{
	char line[128] = "";

	interface(intf, line, sizeof(line));
	return str(env, line);
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupLoadLine(JNIEnv *env, jclass cls, jint host)
{
	double l[3] = { 0, 0, 0 };
	char line[128];

	getloadavg(l, 3);
	snprintf(line, sizeof(line), "load %.2f %.2f %.2f\n", l[0], l[1], l[2]);
	return str(env, line);
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_sessionList(JNIEnv *env, jclass cls, jstring token,
    jstring address)
{
	const char *t = (*env)->GetStringUTFChars(env, token, NULL);
	const char *a = (*env)->GetStringUTFChars(env, address, NULL);
	char h[256], line[1024];
	jstring r;

	hostname(h, sizeof(h));
	snprintf(line, sizeof(line), "server=%s token=%s address=%s\n", h, t, a);
	(*env)->ReleaseStringUTFChars(env, token, t);
	(*env)->ReleaseStringUTFChars(env, address, a);
	r = str(env, line);
	return r;
}

JNIEXPORT jboolean JNICALL
Java_auth_utauthd_GroupManager_claimToken(JNIEnv *env, jclass cls, jstring token)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_auth_utauthd_GroupManager_disclaimToken(JNIEnv *env, jclass cls, jstring token)
{
	return JNI_TRUE;
}

/* No other host holds the primary. */
JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_findPrimary(JNIEnv *env, jclass cls, jstring name,
    jstring auth)
{
	return NULL;
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_whichServer(JNIEnv *env, jclass cls, jstring token,
    jstring address, jstring name)
{
	char h[256];

	hostname(h, sizeof(h));
	return str(env, h);
}
