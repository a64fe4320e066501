/*
 * Stand-in for libimg_decoder.so, the app's native image codec behind
 * br.gov.tordetra.lince.reader.util.BufferDecoder. It holds no codec: it hands back the bytes that
 * follow the 3-byte header unchanged, so a payload whose photo is a PNG shows that PNG.
 * Built by pom.xml (gcc, before the tests) into target/native/.
 */
#include <jni.h>

#define HEADER 3

static jint image_size(JNIEnv *env, jbyteArray buffer, jint length) {
    jint size = (*env)->GetArrayLength(env, buffer);
    if (length < size) size = length;
    return size > HEADER ? size - HEADER : 0;
}

JNIEXPORT jint JNICALL
Java_br_gov_tordetra_lince_reader_util_BufferDecoder_fetchDecodedBufferSize(JNIEnv *env, jclass cls, jbyteArray buffer, jint length) {
    return buffer == NULL ? 0 : image_size(env, buffer, length);
}

JNIEXPORT jbyteArray JNICALL
Java_br_gov_tordetra_lince_reader_util_BufferDecoder_decodeBuffer(JNIEnv *env, jclass cls, jbyteArray buffer, jint length) {
    jint size = buffer == NULL ? 0 : image_size(env, buffer, length);
    if (size == 0) return NULL;
    jbyteArray image = (*env)->NewByteArray(env, size);
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    (*env)->SetByteArrayRegion(env, image, 0, size, bytes + HEADER);
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    return image;
}
