/*
 * Stand-in for libsc_yuv_native.so, the native half of cn.jaldevel.utils.YuvNative.Rotate.
 * A handle keeps the frame type (an android.graphics.ImageFormat value: YV12 842094169, planar
 * Y, V, U; NV21 17, Y then VU pairs), width, height, degree and default buffers; process()
 * rotates one 4:2:0 frame clockwise by 0, 90, 180 or 270 degrees and returns 0, or -1 when the
 * type, degree, size or buffers do not fit.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define YV12 842094169
#define NV21 17
#define R(self) ((struct rotate *) (intptr_t) (self))

struct rotate {
	int type, width, height, degree;
	jbyteArray in, out; /* global references, or NULL */
};

static void set_buffer(JNIEnv *env, jbyteArray *slot, jbyteArray b)
{
	if (*slot != NULL)
		(*env)->DeleteGlobalRef(env, *slot);
	*slot = b == NULL ? NULL : (*env)->NewGlobalRef(env, b);
}

/* Copies a w x h plane read every ss bytes into dst written every ds bytes, turned deg clockwise. */
static void rotate_plane(const jbyte *s, int ss, jbyte *d, int ds, int w, int h, int deg)
{
	int x, y, o;
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			switch (deg) {
			case 90: o = x * h + (h - 1 - y); break;
			case 180: o = (h - 1 - y) * w + (w - 1 - x); break;
			case 270: o = (w - 1 - x) * h + y; break;
			default: o = y * w + x;
			}
			d[o * ds] = s[(y * w + x) * ss];
		}
	}
}

JNIEXPORT jlong JNICALL Java_cn_jaldevel_utils_YuvNative_new_1rotate(JNIEnv *env, jclass c)
{
	return (jlong) (intptr_t) calloc(1, sizeof(struct rotate));
}

JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_del_1rotate(JNIEnv *env, jclass c, jlong self)
{
	struct rotate *r = R(self);
	set_buffer(env, &r->in, NULL);
	set_buffer(env, &r->out, NULL);
	free(r);
}

JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1setType(JNIEnv *env, jclass c, jlong self, jint v)
{
	R(self)->type = v;
}

JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1setWidth(JNIEnv *env, jclass c, jlong self, jint v)
{
	R(self)->width = v;
}

JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1setHeight(JNIEnv *env, jclass c, jlong self, jint v)
{
	R(self)->height = v;
}

JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1setDegree(JNIEnv *env, jclass c, jlong self, jint v)
{
	R(self)->degree = v;
}

JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1setInputBuffer(JNIEnv *env, jclass c, jlong self,
		jbyteArray b)
{
	set_buffer(env, &R(self)->in, b);
}

JNIEXPORT void JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1setOutputBuffer(JNIEnv *env, jclass c, jlong self,
		jbyteArray b)
{
	set_buffer(env, &R(self)->out, b);
}

/* Rotates iBuffer (or the input buffer set) into oBuffer (or the output buffer set). */
JNIEXPORT jint JNICALL Java_cn_jaldevel_utils_YuvNative_rotate_1process(JNIEnv *env, jclass c, jlong self,
		jbyteArray ib, jbyteArray ob)
{
	struct rotate *r = R(self);
	int w = r->width, h = r->height, wh = w * h, q = wh / 4, deg = r->degree;
	jbyte *s, *d;
	if (ib == NULL)
		ib = r->in;
	if (ob == NULL)
		ob = r->out;
	if ((r->type != YV12 && r->type != NV21) || (deg != 0 && deg != 90 && deg != 180 && deg != 270)
			|| w <= 0 || h <= 0 || w % 2 || h % 2 || ib == NULL || ob == NULL
			|| (*env)->GetArrayLength(env, ib) < wh + 2 * q || (*env)->GetArrayLength(env, ob) < wh + 2 * q)
		return -1;
	s = (*env)->GetPrimitiveArrayCritical(env, ib, NULL);
	d = (*env)->GetPrimitiveArrayCritical(env, ob, NULL);
	rotate_plane(s, 1, d, 1, w, h, deg);
	if (r->type == YV12) {
		rotate_plane(s + wh, 1, d + wh, 1, w / 2, h / 2, deg);
		rotate_plane(s + wh + q, 1, d + wh + q, 1, w / 2, h / 2, deg);
	} else {
		rotate_plane(s + wh, 2, d + wh, 2, w / 2, h / 2, deg);
		rotate_plane(s + wh + 1, 2, d + wh + 1, 2, w / 2, h / 2, deg);
	}
	(*env)->ReleasePrimitiveArrayCritical(env, ob, d, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, ib, s, JNI_ABORT);
	return 0;
}
