/*
 * JNI behind android.serialport.YySerialPort: open() opens the device read/write in termios raw
 * mode at the given speed and returns a java.io.FileDescriptor for it (NULL on any failure);
 * close() closes the descriptor held in the object's mFd field.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

#include "serial_speed.h"

JNIEXPORT jobject JNICALL Java_android_serialport_YySerialPort_open(JNIEnv *env, jclass clazz,
        jstring path, jint baudrate, jint flags, jboolean hasFlowCtrl, jint dataBits, jint stopBits,
        jchar parity)
{
    speed_t speed = to_speed(baudrate);
    if (speed == 0 || path == NULL)
        return NULL;

    const char *device = (*env)->GetStringUTFChars(env, path, NULL);
    if (device == NULL)
        return NULL;
    int fd = open(device, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, device);
    if (fd < 0)
        return NULL;

    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    cfg.c_cflag |= CLOCAL | CREAD;
    /* 0 data bits, 0 stop bits and parity '0' keep the raw-mode default 8N1 */
    if (dataBits >= 5 && dataBits <= 8) {
        static const tcflag_t sizes[] = {CS5, CS6, CS7, CS8};
        cfg.c_cflag = (cfg.c_cflag & ~CSIZE) | sizes[dataBits - 5];
    }
    if (stopBits == 2)
        cfg.c_cflag |= CSTOPB;
    if (parity == 'O' || parity == 'o')
        cfg.c_cflag |= PARENB | PARODD;
    else if (parity == 'E' || parity == 'e')
        cfg.c_cflag = (cfg.c_cflag | PARENB) & ~PARODD;
    if (hasFlowCtrl)
        cfg.c_cflag |= CRTSCTS;
    else
        cfg.c_cflag &= ~CRTSCTS;
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = fdClass ? (*env)->GetMethodID(env, fdClass, "<init>", "()V") : NULL;
    jfieldID fdField = fdClass ? (*env)->GetFieldID(env, fdClass, "fd", "I") : NULL;
    jobject fileDescriptor = init && fdField ? (*env)->NewObject(env, fdClass, init) : NULL;
    if (fileDescriptor == NULL) {
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, fileDescriptor, fdField, fd);
    return fileDescriptor;
}

JNIEXPORT void JNICALL Java_android_serialport_YySerialPort_close(JNIEnv *env, jobject thiz)
{
    jclass portClass = (*env)->GetObjectClass(env, thiz);
    jfieldID mFdField = (*env)->GetFieldID(env, portClass, "mFd", "Ljava/io/FileDescriptor;");
    if (mFdField == NULL)
        return;
    jobject fileDescriptor = (*env)->GetObjectField(env, thiz, mFdField);
    if (fileDescriptor == NULL)
        return;
    jclass fdClass = (*env)->GetObjectClass(env, fileDescriptor);
    jfieldID fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
    if (fdField == NULL)
        return;
    jint fd = (*env)->GetIntField(env, fileDescriptor, fdField);
    if (fd >= 0)
        close(fd);
}
