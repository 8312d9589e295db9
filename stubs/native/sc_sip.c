/*
 * Stand-in for libsc_sip.so, the native part of the SIP SDK's video path (SipApp loads it).
 * It holds the JNI methods of org.pjsip.encode.EncodeManager and org.pjsip.decode.DecodeManager:
 * the YV12 camera frame copies into the encoder's 4:2:0 layouts (420SP: Y then UV pairs; 420P:
 * Y, U, V) and the +/-90 degree rotations do the real pixel work, +90 being clockwise as in
 * EncodeManager.yuv420spRotate90. The software H.264 encoder and decoder are a plain stand-in:
 * each of their calls reports failure (-1).
 */
#include <jni.h>

#define FAIL (-1)

/* Copies a w x h plane read every ss bytes into dst written every ds bytes, rotated by deg. */
static void rotate_plane(const jbyte *s, int ss, jbyte *d, int ds, int w, int h, int deg)
{
	int x, y;
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			int o = deg == 90 ? x * h + (h - 1 - y) : deg == -90 ? (w - 1 - x) * h + y : y * w + x;
			d[o * ds] = s[(y * w + x) * ss];
		}
	}
}

/* YV12 (Y, V, U) to 420SP (sp != 0) or 420P, rotated by deg (0, 90, -90). */
static jint convert(JNIEnv *env, jbyteArray src, jbyteArray dst, int w, int h, int deg, int sp)
{
	int wh = w * h, q = wh / 4;
	jbyte *s, *d;
	if (src == NULL || dst == NULL || w <= 0 || h <= 0
			|| (*env)->GetArrayLength(env, src) < wh + 2 * q
			|| (*env)->GetArrayLength(env, dst) < wh + 2 * q)
		return FAIL;
	s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
	d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
	rotate_plane(s, 1, d, 1, w, h, deg);
	rotate_plane(s + wh + q, 1, d + wh, sp ? 2 : 1, w / 2, h / 2, deg);     /* U */
	rotate_plane(s + wh, 1, d + wh + (sp ? 1 : q), sp ? 2 : 1, w / 2, h / 2, deg); /* V */
	(*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL Java_org_pjsip_encode_EncodeManager_swapYV12to420SP(JNIEnv *env, jobject o,
		jbyteArray src, jbyteArray dst, jint w, jint h)
{
	return convert(env, src, dst, w, h, 0, 1);
}

JNIEXPORT jint JNICALL Java_org_pjsip_encode_EncodeManager_swapYV12to420P(JNIEnv *env, jobject o,
		jbyteArray src, jbyteArray dst, jint w, jint h)
{
	return convert(env, src, dst, w, h, 0, 0);
}

JNIEXPORT jint JNICALL Java_org_pjsip_encode_EncodeManager_yv12Rotate90To420SP(JNIEnv *env, jobject o,
		jbyteArray src, jint w, jint h, jbyteArray dst)
{
	return convert(env, src, dst, w, h, 90, 1);
}

JNIEXPORT jint JNICALL Java_org_pjsip_encode_EncodeManager_yv12Rotate90To420P(JNIEnv *env, jobject o,
		jbyteArray src, jint w, jint h, jbyteArray dst)
{
	return convert(env, src, dst, w, h, 90, 0);
}

JNIEXPORT jint JNICALL Java_org_pjsip_encode_EncodeManager_yv12NegRotate90To420SP(JNIEnv *env, jobject o,
		jbyteArray src, jint w, jint h, jbyteArray dst)
{
	return convert(env, src, dst, w, h, -90, 1);
}

JNIEXPORT jint JNICALL Java_org_pjsip_encode_EncodeManager_yv12NegRotate90To420P(JNIEnv *env, jobject o,
		jbyteArray src, jint w, jint h, jbyteArray dst)
{
	return convert(env, src, dst, w, h, -90, 0);
}

/* The software codec: no encoder or decoder here. */
JNIEXPORT jint JNICALL Java_org_pjsip_encode_EncodeManager_initEncoder(JNIEnv *env, jobject o,
		jint w, jint h, jint fmt, jint bitrate)
{
	return FAIL;
}

JNIEXPORT jint JNICALL Java_org_pjsip_encode_EncodeManager_offerSoftEncode(JNIEnv *env, jobject o,
		jbyteArray input, jint length)
{
	return FAIL;
}

JNIEXPORT jint JNICALL Java_org_pjsip_encode_EncodeManager_deInitEncoder(JNIEnv *env, jobject o)
{
	return FAIL;
}

JNIEXPORT jint JNICALL Java_org_pjsip_decode_DecodeManager_initDecoder(JNIEnv *env, jobject o,
		jint w, jint h)
{
	return FAIL;
}

JNIEXPORT jint JNICALL Java_org_pjsip_decode_DecodeManager_onFrame2(JNIEnv *env, jobject o,
		jbyteArray buf, jint length)
{
	return FAIL;
}

JNIEXPORT jint JNICALL Java_org_pjsip_decode_DecodeManager_deInitDecoder(JNIEnv *env, jobject o)
{
	return FAIL;
}
