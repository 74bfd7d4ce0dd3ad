#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <libraw/libraw.h>

/* Opens src with LibRaw; NULL when it can't be opened. */
static libraw_data_t *openRaw(JNIEnv *env, jstring src) {
    const char *path = (*env)->GetStringUTFChars(env, src, NULL);
    libraw_data_t *raw = libraw_init(0);
    if (raw != NULL && libraw_open_file(raw, path) != LIBRAW_SUCCESS) {
        libraw_close(raw);
        raw = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, src, path);
    return raw;
}

JNIEXPORT jobject JNICALL Java_com_fenbemex_addon_lib_ImageUtils_decodeRaw(JNIEnv *env, jclass cls, jstring src,
        jboolean useCam, jint half, jboolean thumb, jboolean automatic) {
    libraw_data_t *raw = openRaw(env, src);
    if (raw == NULL) {
        return NULL;
    }
    raw->params.use_camera_wb = useCam;
    raw->params.half_size = half != 0;
    raw->params.use_auto_wb = automatic;
    if (thumb) {
        raw->params.user_qual = 0;
    }
    // Left as the sensor recorded it: getBitmap turns it by the file's flip.
    raw->params.user_flip = 0;
    jobject bitmap = NULL;
    libraw_processed_image_t *image = NULL;
    int err;
    if (libraw_unpack(raw) == LIBRAW_SUCCESS && libraw_dcraw_process(raw) == LIBRAW_SUCCESS
            && (image = libraw_dcraw_make_mem_image(raw, &err)) != NULL && image->colors == 3) {
        jint count = image->width * image->height;
        jintArray pixels = (*env)->NewIntArray(env, count);
        jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
        for (jint i = 0; i < count; i++) {
            unsigned char *rgb = image->data + 3 * i;
            argb[i] = (jint) (0xff000000u | rgb[0] << 16 | rgb[1] << 8 | rgb[2]);
        }
        (*env)->ReleaseIntArrayElements(env, pixels, argb, 0);
        jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
        jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
        jobject config = (*env)->GetStaticObjectField(env, configClass, (*env)->GetStaticFieldID(env, configClass,
                "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
        jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
                "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
        bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, create, pixels, (jint) image->width,
                (jint) image->height, config);
    }
    if (image != NULL) {
        libraw_dcraw_clear_mem(image);
    }
    libraw_close(raw);
    return bitmap;
}

JNIEXPORT jbyteArray JNICALL Java_com_fenbemex_addon_lib_ImageUtils_decodeThumbBytes(JNIEnv *env, jclass cls,
        jstring src) {
    libraw_data_t *raw = openRaw(env, src);
    if (raw == NULL) {
        return NULL;
    }
    jbyteArray bytes = NULL;
    libraw_processed_image_t *image = NULL;
    int err;
    if (libraw_unpack_thumb(raw) == LIBRAW_SUCCESS && (image = libraw_dcraw_make_mem_thumb(raw, &err)) != NULL
            && image->type == LIBRAW_IMAGE_JPEG) {
        bytes = (*env)->NewByteArray(env, image->data_size);
        (*env)->SetByteArrayRegion(env, bytes, 0, image->data_size, (jbyte *) image->data);
    }
    if (image != NULL) {
        libraw_dcraw_clear_mem(image);
    }
    libraw_close(raw);
    return bytes;
}

static void put(JNIEnv *env, jobject map, const char *key, const char *format, ...) {
    char value[80];
    va_list args;
    va_start(args, format);
    vsnprintf(value, sizeof value, format, args);
    va_end(args);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, map), "put",
            "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = (*env)->NewStringUTF(env, value);
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, method, k, v));
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
}

JNIEXPORT void JNICALL Java_com_fenbemex_addon_lib_ImageUtils_getMetadata(JNIEnv *env, jclass cls, jstring src,
        jobject map) {
    libraw_data_t *raw = openRaw(env, src);
    if (raw == NULL) {
        return;
    }
    put(env, map, "make", "%s", raw->idata.make);
    put(env, map, "model", "%s", raw->idata.model);
    put(env, map, "width", "%d", raw->sizes.width);
    put(env, map, "height", "%d", raw->sizes.height);
    put(env, map, "flip", "%d", raw->sizes.flip);
    put(env, map, "iso_speed", "%g", raw->other.iso_speed);
    put(env, map, "shutter", "%g", raw->other.shutter);
    put(env, map, "aperture", "%g", raw->other.aperture);
    put(env, map, "focal_len", "%g", raw->other.focal_len);
    put(env, map, "timestamp", "%lld", (long long) raw->other.timestamp);
    libraw_close(raw);
}
