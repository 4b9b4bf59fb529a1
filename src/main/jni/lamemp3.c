/* Encoder side of LAME for com.welvizo.smartwalkietalkie.Util.Lame (library "lamemp3"). */
#include <string.h>
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *glf;

/* The unfinished last frame of the previous call, handed out with the next one. */
static unsigned char pending[2048];
static int pending_size;

/* Bytes of the Layer III frame whose header starts at p, 0 if p starts none. */
static int frame_length(const unsigned char *p)
{
	static const int kbps[2][15] = {
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
	static const int rates[3] = {44100, 48000, 32000};
	int version = (p[1] >> 3) & 3, bitrate = (p[2] >> 4) & 15, rate = (p[2] >> 2) & 3;
	int mpeg1 = version == 3;

	if (p[0] != 0xff || (p[1] & 0xe0) != 0xe0 || version == 1 || ((p[1] >> 1) & 3) != 1
			|| bitrate == 0 || bitrate == 15 || rate == 3)
		return 0;
	return (mpeg1 ? 144 : 72) * kbps[!mpeg1][bitrate] * 1000
			/ (rates[rate] >> (mpeg1 ? 0 : version == 2 ? 1 : 2)) + ((p[2] >> 1) & 1);
}

/*
 * LAME's output can end inside a frame. Keeps that frame back, so each chunk the caller sends
 * on (with its delimiter after it) holds whole frames only. Returns the bytes to hand out.
 */
static int whole_frames(unsigned char *buf, int total)
{
	int end = 0, len;

	while (end + 4 <= total && (len = frame_length(buf + end)) > 0 && end + len <= total)
		end += len;
	if (total - end > (int) sizeof(pending))
		end = total;
	pending_size = total - end;
	memcpy(pending, buf + end, pending_size);
	return end;
}

JNIEXPORT void JNICALL Java_com_welvizo_smartwalkietalkie_Util_Lame_init(JNIEnv *env, jclass cls,
		jint inRate, jint channels, jint outRate, jint kbps)
{
	if (glf != NULL)
		lame_close(glf);
	pending_size = 0;
	glf = lame_init();
	lame_set_in_samplerate(glf, inRate);
	lame_set_num_channels(glf, channels);
	lame_set_out_samplerate(glf, outRate);
	lame_set_brate(glf, kbps);
	/* a stream: no Xing/Info frame in front */
	lame_set_bWriteVbrTag(glf, 0);
	lame_init_params(glf);
}

JNIEXPORT jint JNICALL Java_com_welvizo_smartwalkietalkie_Util_Lame_encode(JNIEnv *env, jclass cls,
		jshortArray left, jshortArray right, jint samples, jbyteArray mp3buf)
{
	int size = (*env)->GetArrayLength(env, mp3buf);

	if (glf == NULL || size < pending_size)
		return -1;
	jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
	jshort *r = (*env)->GetShortArrayElements(env, right, NULL);
	unsigned char *out = (unsigned char *) (*env)->GetByteArrayElements(env, mp3buf, NULL);
	memcpy(out, pending, pending_size);
	int result = lame_encode_buffer(glf, l, r, samples, out + pending_size, size - pending_size);
	if (result >= 0)
		result = whole_frames(out, pending_size + result);
	(*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, mp3buf, (jbyte *) out, 0);
	return result;
}

JNIEXPORT jint JNICALL Java_com_welvizo_smartwalkietalkie_Util_Lame_flush(JNIEnv *env, jclass cls,
		jbyteArray mp3buf)
{
	int size = (*env)->GetArrayLength(env, mp3buf);

	if (glf == NULL || size < pending_size)
		return -1;
	unsigned char *out = (unsigned char *) (*env)->GetByteArrayElements(env, mp3buf, NULL);
	memcpy(out, pending, pending_size);
	int result = lame_encode_flush(glf, out + pending_size, size - pending_size);
	if (result >= 0)
		result += pending_size;
	pending_size = 0;
	(*env)->ReleaseByteArrayElements(env, mp3buf, (jbyte *) out, 0);
	return result;
}

JNIEXPORT void JNICALL Java_com_welvizo_smartwalkietalkie_Util_Lame_close(JNIEnv *env, jclass cls)
{
	if (glf != NULL)
		lame_close(glf);
	glf = NULL;
	pending_size = 0;
}
