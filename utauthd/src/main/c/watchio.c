/* Natives of auth.utauthd.Poller and auth.utauthd.WatchIO, on poll(2). */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <unistd.h>

JNIEXPORT jint JNICALL
Java_auth_utauthd_Poller_poll(JNIEnv *env, jclass cls, jintArray jpfds,
    jshortArray jevents, jintArray jfds, jshortArray jrevents, jlong timeout)
{
	jsize n = (*env)->GetArrayLength(env, jpfds);
	jsize max = (*env)->GetArrayLength(env, jfds);
	struct pollfd *p = calloc(n > 0 ? n : 1, sizeof(struct pollfd));
	jint *pfds, *fds;
	jshort *events, *revents;
	int i, r, k = 0;

	if (p == NULL)
		return -ENOMEM;
	pfds = (*env)->GetIntArrayElements(env, jpfds, NULL);
	events = (*env)->GetShortArrayElements(env, jevents, NULL);
	for (i = 0; i < n; i++) {
		p[i].fd = pfds[i];
		p[i].events = events[i];
	}
	(*env)->ReleaseIntArrayElements(env, jpfds, pfds, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, jevents, events, JNI_ABORT);

	do {
		r = poll(p, n, timeout < 0 ? -1 : (int)timeout);
	} while (r < 0 && errno == EINTR);
	if (r < 0) {
		r = -errno;
		free(p);
		return r;
	}
	fds = (*env)->GetIntArrayElements(env, jfds, NULL);
	revents = (*env)->GetShortArrayElements(env, jrevents, NULL);
	for (i = 0; i < n && k < max; i++) {
		if (p[i].revents != 0) {
			fds[k] = p[i].fd;
			revents[k] = p[i].revents;
			k++;
		}
	}
	(*env)->ReleaseIntArrayElements(env, jfds, fds, 0);
	(*env)->ReleaseShortArrayElements(env, jrevents, revents, 0);
	free(p);
	return k;
}

/* A pipe whose write end comes first; the read end does not block. */
JNIEXPORT jintArray JNICALL
Java_auth_utauthd_WatchIO_pipe(JNIEnv *env, jclass cls)
{
	int p[2];
	jint f[2];
	jintArray a;

	if (pipe(p) < 0)
		return NULL;
	fcntl(p[0], F_SETFL, fcntl(p[0], F_GETFL) | O_NONBLOCK);
	f[0] = p[1];
	f[1] = p[0];
	a = (*env)->NewIntArray(env, 2);
	if (a != NULL)
		(*env)->SetIntArrayRegion(env, a, 0, 2, f);
	return a;
}

JNIEXPORT void JNICALL
Java_auth_utauthd_WatchIO_clearAlert(JNIEnv *env, jclass cls, jint fd)
{
	char buf[256];
	ssize_t r;

	while ((r = read(fd, buf, sizeof(buf))) > 0)
		;
	if (r < 0 && errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR) {
		jclass ex = (*env)->FindClass(env, "java/io/IOException");
		if (ex != NULL)
			(*env)->ThrowNew(env, ex, "clearAlert: read failed");
	}
}
