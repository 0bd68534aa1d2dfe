/*
 * libtmc: the native side of com.android.jbs.tmc, a raw serial port over termios.
 * open gives a file descriptor or -1, send writes a frame, receiver waits up to nLength
 * milliseconds for a reply and then reads until the line goes quiet, close closes the port,
 * chartohex turns hex digit characters into bytes.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#include "serial_speed.h"

/* A reply ends when no byte follows for this long (at 9600 baud a byte takes about 1 ms). */
#define GAP_MS 30

static long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* A hung-up or failing port gives nothing: wait out the time like a silent line. */
static void sleep_until(long end)
{
    long left = end - now_ms();
    if (left > 0) {
        struct timespec ts = { left / 1000, (left % 1000) * 1000000L };
        nanosleep(&ts, NULL);
    }
}

JNIEXPORT jint JNICALL Java_com_android_jbs_tmc_open(JNIEnv *env, jobject thiz, jstring dev, jint baud)
{
    speed_t speed = to_speed(baud);
    struct termios tio;
    const char *path;
    int fd;

    if (dev == NULL || speed == B0)
        return -1;
    path = (*env)->GetStringUTFChars(env, dev, NULL);
    if (path == NULL)
        return -1;
    fd = open(path, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, dev, path);
    if (fd < 0)
        return -1;
    if (tcgetattr(fd, &tio) != 0) {
        close(fd);
        return -1;
    }
    cfmakeraw(&tio);
    tio.c_cflag |= CLOCAL | CREAD;
    tio.c_cflag &= ~(CSTOPB | CRTSCTS);
    tio.c_cc[VMIN] = 0;
    tio.c_cc[VTIME] = 0;
    cfsetispeed(&tio, speed);
    cfsetospeed(&tio, speed);
    if (tcsetattr(fd, TCSANOW, &tio) != 0) {
        close(fd);
        return -1;
    }
    tcflush(fd, TCIOFLUSH);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_android_jbs_tmc_send(JNIEnv *env, jobject thiz, jint fd, jbyteArray bytes)
{
    jsize len, done = 0;
    jbyte *buf;

    if (fd < 0 || bytes == NULL)
        return -1;
    len = (*env)->GetArrayLength(env, bytes);
    buf = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (buf == NULL)
        return -1;
    while (done < len) {
        ssize_t n = write(fd, buf + done, len - done);
        if (n < 0) {
            if (errno == EINTR)
                continue;
            break;
        }
        done += n;
    }
    (*env)->ReleaseByteArrayElements(env, bytes, buf, JNI_ABORT);
    return done < len ? -1 : done;
}

JNIEXPORT jbyteArray JNICALL Java_com_android_jbs_tmc_receiver(JNIEnv *env, jobject thiz, jint fd, jint nLength)
{
    long end = now_ms() + (nLength > 0 ? nLength : 0);
    struct pollfd p = { fd, POLLIN, 0 };
    size_t cap = 256, len = 0;
    unsigned char *buf;
    jbyteArray out;
    int r;

    if (fd < 0)
        return NULL;
    /* Wait for the first byte. */
    for (;;) {
        long left = end - now_ms();
        r = poll(&p, 1, left > 0 ? (int) left : 0);
        if (r < 0 && errno == EINTR)
            continue;
        if (r > 0 && (p.revents & POLLIN))
            break;
        if (r != 0)
            sleep_until(end);
        return NULL;
    }
    buf = malloc(cap);
    if (buf == NULL)
        return NULL;
    /* Read until no byte follows within GAP_MS. */
    for (;;) {
        ssize_t n;
        if (len == cap) {
            unsigned char *nb = realloc(buf, cap * 2);
            if (nb == NULL)
                break;
            buf = nb;
            cap *= 2;
        }
        n = read(fd, buf + len, cap - len);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            break;
        len += n;
        do {
            r = poll(&p, 1, GAP_MS);
        } while (r < 0 && errno == EINTR);
        if (r <= 0 || !(p.revents & POLLIN))
            break;
    }
    if (len == 0) {
        free(buf);
        sleep_until(end);
        return NULL;
    }
    out = (*env)->NewByteArray(env, (jsize) len);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) len, (const jbyte *) buf);
    free(buf);
    return out;
}

JNIEXPORT void JNICALL Java_com_android_jbs_tmc_close(JNIEnv *env, jobject thiz, jint fd)
{
    if (fd >= 0)
        close(fd);
}

static int hex_value(jbyte c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* "1D286B08" (or "1d 28 6b 08") gives {0x1D, 0x28, 0x6B, 0x08}; other characters are skipped and
 * an odd trailing digit is dropped, as the callers' own hex parsers do. */
JNIEXPORT jbyteArray JNICALL Java_com_android_jbs_tmc_chartohex(JNIEnv *env, jobject thiz, jbyteArray bytes)
{
    jsize len, i, n = 0;
    jbyte *in;
    jbyte *res;
    jbyteArray out;
    int high = -1;

    if (bytes == NULL)
        return NULL;
    len = (*env)->GetArrayLength(env, bytes);
    in = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (in == NULL)
        return NULL;
    res = malloc(len / 2 + 1);
    if (res == NULL) {
        (*env)->ReleaseByteArrayElements(env, bytes, in, JNI_ABORT);
        return NULL;
    }
    for (i = 0; i < len; i++) {
        int v = hex_value(in[i]);
        if (v < 0)
            continue;
        if (high < 0) {
            high = v;
        } else {
            res[n++] = (jbyte) ((high << 4) | v);
            high = -1;
        }
    }
    (*env)->ReleaseByteArrayElements(env, bytes, in, JNI_ABORT);
    out = (*env)->NewByteArray(env, n);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, n, res);
    free(res);
    return out;
}
