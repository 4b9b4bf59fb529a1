/* Decoder side of LAME (hip) for the net.sourceforge.lame.Lame stand-in (library "lame"). */
#include <string.h>
#include <jni.h>
#include <lame/lame.h>

static hip_t hip;

JNIEXPORT void JNICALL Java_net_sourceforge_lame_Lame_nativeInitializeDecoder(JNIEnv *env, jclass cls)
{
	if (hip != NULL)
		hip_decode_exit(hip);
	hip = hip_decode_init();
}

JNIEXPORT void JNICALL Java_net_sourceforge_lame_Lame_nativeCloseDecoder(JNIEnv *env, jclass cls)
{
	if (hip != NULL)
		hip_decode_exit(hip);
	hip = NULL;
}

/* Decodes one MP3 frame; returns its samples per channel (a mono frame fills both arrays). */
JNIEXPORT jint JNICALL Java_net_sourceforge_lame_Lame_nativeDecode(JNIEnv *env, jclass cls,
		jbyteArray frame, jint length, jshortArray left, jshortArray right)
{
	short pcm_l[1152], pcm_r[1152];
	mp3data_struct mp3data;

	if (hip == NULL)
		return 0;
	memset(&mp3data, 0, sizeof(mp3data));
	jbyte *in = (*env)->GetByteArrayElements(env, frame, NULL);
	int samples = hip_decode1_headers(hip, (unsigned char *) in, length, pcm_l, pcm_r, &mp3data);
	(*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
	if (samples <= 0)
		return samples;
	if (samples > (*env)->GetArrayLength(env, left))
		samples = (*env)->GetArrayLength(env, left);
	if (samples > (*env)->GetArrayLength(env, right))
		samples = (*env)->GetArrayLength(env, right);
	(*env)->SetShortArrayRegion(env, left, 0, samples, pcm_l);
	(*env)->SetShortArrayRegion(env, right, 0, samples, mp3data.stereo == 2 ? pcm_r : pcm_l);
	return samples;
}
