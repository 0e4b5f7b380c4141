/*
 * Plain stand-in for the transcoder's native library (the JNI side of
 * com.lanteza.wms.transcoder.model.TranscoderSessionNative). It is not a codec:
 * it lets the project's code run through the native calls.
 *  - instances are created and freed as handles;
 *  - parameter values are stored and read back in one table per role: the video decoder,
 *    the audio decoder, each video encoder and each audio encoder (by its index);
 *  - the video decoder hands each added frame back as decoded (same id), video
 *    frames read from buffers are blank ARGB frames of the requested size;
 *  - encoders produce no packets; the VOD transcoder passes frames through unchanged;
 *  - AAC codec config is parsed for sample rate and channels;
 *  - the licence challenge and the licence response always refuse.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux TranscoderSessionNative.c -o libtranscoderstandin.so
 * (TranscoderNativeStandIn in stubs/ builds and loads it from Java).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define OK 0
#define ERR 1
#define REFUSED 2
#define MAX_PARAMS 256
#define MAX_ENCODERS 16

#define FN(name) Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_##name
#define PKG "com/lanteza/wms/transcoder/model/"
/* a call that only checks its handle */
#define CHECKED(name, ...) JNIEXPORT jlong JNICALL FN(name)(JNIEnv *env, jobject self, jlong handle, ##__VA_ARGS__) { return inst(handle) == NULL ? ERR : OK; }

typedef struct
{
	jint settingIndex;
	jint dataType;
	jlong longValue;
	jdouble doubleValue;
	jstring stringValue;
	jlongArray longArrayValue;
} Param;

typedef struct
{
	Param params[MAX_PARAMS];
	int count;
} ParamTable;

typedef struct
{
	ParamTable videoDecoder;
	ParamTable audioDecoder;
	ParamTable videoEncoders[MAX_ENCODERS];
	ParamTable audioEncoders[MAX_ENCODERS];
	int frameAdded;
	jlong frameTimecode;
	jlong frameType;
	long videoEncoderCount;
	long videoBufferSetCount;
	long audioEncoderCount;
	jlong audioSampleRate;
	jlong audioChannels;
	int audioFirstFrameDecoded;
} Instance;

static Instance *inst(jlong handle)
{
	return (Instance *)(intptr_t)handle;
}

static void setRef(JNIEnv *env, jobject ref, jlong value)
{
	jclass cls;
	if (ref == NULL)
		return;
	cls = (*env)->GetObjectClass(env, ref);
	(*env)->SetLongField(env, ref, (*env)->GetFieldID(env, cls, "value", "J"), value);
}

static ParamTable *decoderTable(jlong handle, int audio)
{
	Instance *in = inst(handle);
	if (in == NULL)
		return NULL;
	return audio ? &in->audioDecoder : &in->videoDecoder;
}

static ParamTable *encoderTable(jlong handle, int audio, jlong encoderIndex)
{
	Instance *in = inst(handle);
	if (in == NULL || encoderIndex < 0 || encoderIndex >= MAX_ENCODERS)
		return NULL;
	return audio ? &in->audioEncoders[encoderIndex] : &in->videoEncoders[encoderIndex];
}

static Param *findParam(ParamTable *table, jint settingIndex, int create)
{
	int i;
	for (i = 0; i < table->count; i++)
	{
		if (table->params[i].settingIndex == settingIndex)
			return &table->params[i];
	}
	if (!create || table->count >= MAX_PARAMS)
		return NULL;
	memset(&table->params[table->count], 0, sizeof(Param));
	table->params[table->count].settingIndex = settingIndex;
	return &table->params[table->count++];
}

static void clearParams(JNIEnv *env, ParamTable *table)
{
	int i;
	for (i = 0; i < table->count; i++)
	{
		if (table->params[i].stringValue != NULL)
			(*env)->DeleteGlobalRef(env, table->params[i].stringValue);
		if (table->params[i].longArrayValue != NULL)
			(*env)->DeleteGlobalRef(env, table->params[i].longArrayValue);
	}
}

static jlong setParams(JNIEnv *env, ParamTable *table, jobjectArray values)
{
	jsize i, count;
	if (table == NULL || values == NULL)
		return ERR;
	count = (*env)->GetArrayLength(env, values);
	for (i = 0; i < count; i++)
	{
		jobject value = (*env)->GetObjectArrayElement(env, values, i);
		jclass cls;
		Param *p;
		jobject str, arr;
		if (value == NULL)
			continue;
		cls = (*env)->FindClass(env, PKG "TranscoderNativeParameterValue");
		p = findParam(table, (*env)->GetIntField(env, value, (*env)->GetFieldID(env, cls, "settingIndex", "I")), 1);
		if (p == NULL)
			return ERR;
		p->dataType = (*env)->GetIntField(env, value, (*env)->GetFieldID(env, cls, "dataType", "I"));
		p->longValue = (*env)->GetLongField(env, value, (*env)->GetFieldID(env, cls, "longValue", "J"));
		p->doubleValue = (*env)->GetDoubleField(env, value, (*env)->GetFieldID(env, cls, "doubleValue", "D"));
		str = (*env)->GetObjectField(env, value, (*env)->GetFieldID(env, cls, "stringValue", "Ljava/lang/String;"));
		arr = (*env)->GetObjectField(env, value, (*env)->GetFieldID(env, cls, "longArrayValue", "[J"));
		if (p->stringValue != NULL)
			(*env)->DeleteGlobalRef(env, p->stringValue);
		if (p->longArrayValue != NULL)
			(*env)->DeleteGlobalRef(env, p->longArrayValue);
		p->stringValue = str == NULL ? NULL : (jstring)(*env)->NewGlobalRef(env, str);
		p->longArrayValue = arr == NULL ? NULL : (jlongArray)(*env)->NewGlobalRef(env, arr);
	}
	return OK;
}

static jlong getParams(JNIEnv *env, ParamTable *table, jobjectArray values)
{
	jsize i, count;
	if (table == NULL || values == NULL)
		return ERR;
	count = (*env)->GetArrayLength(env, values);
	for (i = 0; i < count; i++)
	{
		jobject value = (*env)->GetObjectArrayElement(env, values, i);
		jclass cls;
		Param *p;
		if (value == NULL)
			continue;
		cls = (*env)->FindClass(env, PKG "TranscoderNativeParameterValue");
		p = findParam(table, (*env)->GetIntField(env, value, (*env)->GetFieldID(env, cls, "settingIndex", "I")), 0);
		if (p == NULL)
			continue;
		(*env)->SetIntField(env, value, (*env)->GetFieldID(env, cls, "dataType", "I"), p->dataType);
		(*env)->SetLongField(env, value, (*env)->GetFieldID(env, cls, "longValue", "J"), p->longValue);
		(*env)->SetDoubleField(env, value, (*env)->GetFieldID(env, cls, "doubleValue", "D"), p->doubleValue);
		(*env)->SetObjectField(env, value, (*env)->GetFieldID(env, cls, "stringValue", "Ljava/lang/String;"), p->stringValue);
		(*env)->SetObjectField(env, value, (*env)->GetFieldID(env, cls, "longArrayValue", "[J"), p->longArrayValue);
	}
	return OK;
}

static jlong blankFrame(JNIEnv *env, jobject frame)
{
	jclass cls;
	jint width, height;
	jbyteArray bytes;
	if (frame == NULL)
		return ERR;
	cls = (*env)->GetObjectClass(env, frame);
	width = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, cls, "width", "I"));
	height = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, cls, "height", "I"));
	if (width <= 0 || height <= 0)
		return ERR;
	bytes = (*env)->NewByteArray(env, width * height * 4);
	if (bytes == NULL)
		return ERR;
	(*env)->SetObjectField(env, frame, (*env)->GetFieldID(env, cls, "bytes", "[B"), bytes);
	return OK;
}

JNIEXPORT jlong JNICALL FN(nativeInitialize)(JNIEnv *env, jobject self)
{
	return OK;
}

JNIEXPORT jlong JNICALL FN(createInstance)(JNIEnv *env, jobject self)
{
	Instance *in = (Instance *)calloc(1, sizeof(Instance));
	return (jlong)(intptr_t)in;
}

JNIEXPORT jlong JNICALL FN(destroyInstance)(JNIEnv *env, jobject self, jlong handle)
{
	Instance *in = inst(handle);
	int i;
	if (in == NULL)
		return ERR;
	clearParams(env, &in->videoDecoder);
	clearParams(env, &in->audioDecoder);
	for (i = 0; i < MAX_ENCODERS; i++)
	{
		clearParams(env, &in->videoEncoders[i]);
		clearParams(env, &in->audioEncoders[i]);
	}
	free(in);
	return OK;
}

JNIEXPORT jlong JNICALL FN(getLicenseChallenge)(JNIEnv *env, jobject self, jlong handle, jobject challenge)
{
	setRef(env, challenge, 0);
	return REFUSED;
}

JNIEXPORT jlong JNICALL FN(setLicenseResponse)(JNIEnv *env, jobject self, jlong handle, jlong response)
{
	return REFUSED;
}

CHECKED(setNativeLibPath, jstring path)
CHECKED(initInstance)

JNIEXPORT jlong JNICALL FN(vodTranscoderTranscodeFrames)(JNIEnv *env, jobject self, jlong handle, jobject settings, jobjectArray inputs, jobject newFrames)
{
	jclass packetCls, listCls;
	jmethodID ctor, add;
	jsize i, count;
	if (inst(handle) == NULL || inputs == NULL || newFrames == NULL)
		return ERR;
	packetCls = (*env)->FindClass(env, PKG "TranscoderPacket");
	listCls = (*env)->FindClass(env, "java/util/List");
	ctor = (*env)->GetMethodID(env, packetCls, "<init>", "()V");
	add = (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z");
	count = (*env)->GetArrayLength(env, inputs);
	for (i = 0; i < count; i++)
	{
		jobject in = (*env)->GetObjectArrayElement(env, inputs, i);
		jobject out;
		jbyteArray buffer;
		if (in == NULL)
			continue;
		out = (*env)->NewObject(env, packetCls, ctor);
		buffer = (jbyteArray)(*env)->GetObjectField(env, in, (*env)->GetFieldID(env, packetCls, "buffer", "[B"));
		if (buffer != NULL)
		{
			jsize len = (*env)->GetArrayLength(env, buffer);
			jbyteArray copy = (*env)->NewByteArray(env, len);
			jbyte *src = (*env)->GetByteArrayElements(env, buffer, NULL);
			(*env)->SetByteArrayRegion(env, copy, 0, len, src);
			(*env)->ReleaseByteArrayElements(env, buffer, src, JNI_ABORT);
			(*env)->SetObjectField(env, out, (*env)->GetFieldID(env, packetCls, "buffer", "[B"), copy);
		}
		(*env)->SetLongField(env, out, (*env)->GetFieldID(env, packetCls, "len", "J"), (*env)->GetLongField(env, in, (*env)->GetFieldID(env, packetCls, "len", "J")));
		(*env)->SetLongField(env, out, (*env)->GetFieldID(env, packetCls, "timecode", "J"), (*env)->GetLongField(env, in, (*env)->GetFieldID(env, packetCls, "timecode", "J")));
		(*env)->SetLongField(env, out, (*env)->GetFieldID(env, packetCls, "timecodeOffset", "J"), (*env)->GetLongField(env, in, (*env)->GetFieldID(env, packetCls, "timecodeOffset", "J")));
		(*env)->SetIntField(env, out, (*env)->GetFieldID(env, packetCls, "frameType", "I"), (*env)->GetIntField(env, in, (*env)->GetFieldID(env, packetCls, "frameType", "I")));
		(*env)->CallBooleanMethod(env, newFrames, add, out);
	}
	return OK;
}

JNIEXPORT jlong JNICALL FN(vodTranscoderGetCodecConfig)(JNIEnv *env, jobject self, jlong handle, jobject settings, jobject codecConfigPacket)
{
	return ERR;
}

CHECKED(vodEncoderRun)

/* video decoder */

CHECKED(videoDecoderCreate__JJJJ, jlong decoderType, jlong codecImpl, jlong fourcc)
CHECKED(videoDecoderCreate__JJJ, jlong decoderType, jlong codecImpl)

JNIEXPORT jlong JNICALL FN(videoDecoderBuffersCreate)(JNIEnv *env, jobject self, jlong handle, jlong count)
{
	return inst(handle) == NULL || count <= 0 ? ERR : OK;
}

JNIEXPORT jlong JNICALL FN(videoDecoderBufferGetVideoFrame)(JNIEnv *env, jobject self, jlong handle, jlong index, jobject frame)
{
	return blankFrame(env, frame);
}

CHECKED(videoDecoderBufferSetOverlayVideoFrame, jlong index, jobject frame)
CHECKED(videoDecoderSetGPUID, jlong gpuId)

JNIEXPORT jlong JNICALL FN(videoDecoderSetParameterValues)(JNIEnv *env, jobject self, jlong handle, jobjectArray values)
{
	return setParams(env, decoderTable(handle, 0), values);
}

JNIEXPORT jlong JNICALL FN(videoDecoderGetParameterValues)(JNIEnv *env, jobject self, jlong handle, jobjectArray values)
{
	return getParams(env, decoderTable(handle, 0), values);
}

CHECKED(videoDecoderInitialize)

JNIEXPORT jlong JNICALL FN(videoDecoderDecodeCodecConfig)(JNIEnv *env, jobject self, jlong handle, jbyteArray bytes, jlong offset, jlong size)
{
	return inst(handle) == NULL || bytes == NULL || size <= 0 ? ERR : OK;
}

JNIEXPORT jlong JNICALL FN(videoDecoderAddFrame)(JNIEnv *env, jobject self, jlong handle, jbyteArray bytes, jlong offset, jlong size, jlong timecode, jlong frameType)
{
	Instance *in = inst(handle);
	if (in == NULL || bytes == NULL || size <= 0)
		return ERR;
	in->frameAdded = 1;
	in->frameTimecode = timecode;
	in->frameType = frameType;
	return OK;
}

JNIEXPORT jlong JNICALL FN(videoDecoderDecode)(JNIEnv *env, jobject self, jlong handle, jlong bufferIndex, jobject result, jobject frameId)
{
	Instance *in = inst(handle);
	if (in == NULL)
		return ERR;
	if (in->frameAdded)
	{
		in->frameAdded = 0;
		setRef(env, result, 1 | 2 | 4 | (in->frameType == 1 ? 8 : 0));
		setRef(env, frameId, in->frameTimecode);
	}
	else
	{
		setRef(env, result, 1);
		setRef(env, frameId, -1);
	}
	return OK;
}

CHECKED(videoDecoderTransferFrame, jlong decoderIndex, jlong encoderIndex)

/* video encoder */

JNIEXPORT jlong JNICALL FN(videoEncoderBufferSetsCreate)(JNIEnv *env, jobject self, jlong handle, jlong count)
{
	return inst(handle) == NULL || count <= 0 ? ERR : OK;
}

static jlong addBufferSet(JNIEnv *env, jlong handle, jobject bufferIndex)
{
	Instance *in = inst(handle);
	if (in == NULL)
		return ERR;
	setRef(env, bufferIndex, in->videoBufferSetCount++);
	return OK;
}

JNIEXPORT jlong JNICALL FN(videoEncoderBufferAdd__JJJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2)(JNIEnv *env, jobject self, jlong handle, jlong width, jlong height, jlong fitMode, jlong fourcc, jobject bufferIndex)
{
	return addBufferSet(env, handle, bufferIndex);
}

JNIEXPORT jlong JNICALL FN(videoEncoderBufferAdd__JJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2)(JNIEnv *env, jobject self, jlong handle, jlong width, jlong height, jlong fourcc, jobject bufferIndex)
{
	return addBufferSet(env, handle, bufferIndex);
}

JNIEXPORT jlong JNICALL FN(videoEncoderBufferGetVideoFrame)(JNIEnv *env, jobject self, jlong handle, jlong bufferSet, jlong index, jobject frame)
{
	return blankFrame(env, frame);
}

CHECKED(videoEncoderBufferSetOverlayVideoFrame, jlong bufferSet, jlong index, jobject frame)
CHECKED(videoEncoderBufferSetCrop, jlong bufferSet, jlongArray params)
CHECKED(videoEncoderBufferSetSourceRect, jlong bufferSet, jlongArray params)
CHECKED(videoEncoderBufferSetPadding, jlong bufferSet, jlongArray params)
CHECKED(videoEncoderBufferSetDestinationRect, jlong bufferSet, jlongArray params)

JNIEXPORT jlong JNICALL FN(videoEncoderAdd)(JNIEnv *env, jobject self, jlong handle, jlong bufferSet, jlong encoderType, jobject encoderIndex)
{
	Instance *in = inst(handle);
	if (in == NULL)
		return ERR;
	setRef(env, encoderIndex, in->videoEncoderCount++);
	return OK;
}

CHECKED(videoEncoderSetDefaults, jlong encoder, jlong encoderIndex, jlong encoderType)
CHECKED(videoEncoderSetBitrate, jlong encoderIndex, jlong bitrate)
CHECKED(videoEncoderSetFrameSize, jlong encoderIndex, jlong width, jlong height)
CHECKED(videoEncoderSetKeyFrameFollow, jlong encoderIndex, jlong follow)
CHECKED(videoEncoderSetFrameRate, jlong encoderIndex, jdouble frameRate)
CHECKED(videoEncoderSetGPUID, jlong encoder, jlong gpuId)

JNIEXPORT jlong JNICALL FN(videoEncoderGetParameterValues)(JNIEnv *env, jobject self, jlong handle, jlong encoderIndex, jobjectArray values)
{
	return getParams(env, encoderTable(handle, 0, encoderIndex), values);
}

JNIEXPORT jlong JNICALL FN(videoEncoderSetParameterValues)(JNIEnv *env, jobject self, jlong handle, jlong encoderIndex, jobjectArray values)
{
	return setParams(env, encoderTable(handle, 0, encoderIndex), values);
}

CHECKED(videoEncoderInitialize, jlong encoderIndex)
CHECKED(videoEncoderPreprocessFrame, jlong encoderIndex, jlong bufferNumber, jlong bufferOffset)
CHECKED(videoEncoderAddFrame, jlong encoderIndex, jlong flags, jlong forceKeyFrame, jlong timecode)
CHECKED(videoEncoderGetEncodedFrames, jlong encoderIndex, jobject newFrames)

/* audio decoder */

CHECKED(audioDecoderCreate__JJJJ, jlong decoderType, jlong codecImpl, jlong unused)
CHECKED(audioDecoderCreate__JJJ, jlong decoderType, jlong codecImpl)

JNIEXPORT jlong JNICALL FN(audioDecoderSetParameterValues)(JNIEnv *env, jobject self, jlong handle, jobjectArray values)
{
	return setParams(env, decoderTable(handle, 1), values);
}

JNIEXPORT jlong JNICALL FN(audioDecoderGetParameterValues)(JNIEnv *env, jobject self, jlong handle, jobjectArray values)
{
	return getParams(env, decoderTable(handle, 1), values);
}

CHECKED(audioDecoderInitialize)

JNIEXPORT jlong JNICALL FN(audioDecoderDecodeCodecConfig)(JNIEnv *env, jobject self, jlong handle, jbyteArray bytes, jlong offset, jlong size)
{
	static const jlong rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	Instance *in = inst(handle);
	jbyte config[2];
	int rateIndex;
	if (in == NULL || bytes == NULL || size < 2)
		return ERR;
	(*env)->GetByteArrayRegion(env, bytes, (jsize)offset, 2, config);
	rateIndex = ((config[0] & 0x07) << 1) | ((config[1] >> 7) & 0x01);
	if (rateIndex >= 13)
		return ERR;
	in->audioSampleRate = rates[rateIndex];
	in->audioChannels = (config[1] >> 3) & 0x0f;
	return OK;
}

JNIEXPORT jlong JNICALL FN(audioDecoderIsFirstFrameDecoded)(JNIEnv *env, jobject self, jlong handle)
{
	Instance *in = inst(handle);
	return in != NULL && in->audioFirstFrameDecoded ? 1 : 0;
}

JNIEXPORT jlong JNICALL FN(audioDecoderDecodeFirstFrame)(JNIEnv *env, jobject self, jlong handle, jbyteArray bytes, jlong offset, jlong size)
{
	Instance *in = inst(handle);
	if (in == NULL || bytes == NULL || size <= 0)
		return ERR;
	in->audioFirstFrameDecoded = 1;
	return OK;
}

JNIEXPORT jlong JNICALL FN(audioDecoderDecodeFrame)(JNIEnv *env, jobject self, jlong handle, jbyteArray bytes, jlong offset, jlong size, jlong timecode, jlong bufferIndex)
{
	Instance *in = inst(handle);
	if (in == NULL || bytes == NULL || size <= 0)
		return ERR;
	in->audioFirstFrameDecoded = 1;
	return OK;
}

JNIEXPORT jlong JNICALL FN(audioDecoderResetDecodedFrameState)(JNIEnv *env, jobject self, jlong handle)
{
	Instance *in = inst(handle);
	if (in == NULL)
		return ERR;
	in->audioFirstFrameDecoded = 0;
	return OK;
}

JNIEXPORT jlong JNICALL FN(audioDecoderGetSampleRate)(JNIEnv *env, jobject self, jlong handle, jobject rate)
{
	Instance *in = inst(handle);
	if (in == NULL)
		return ERR;
	setRef(env, rate, in->audioSampleRate);
	return OK;
}

JNIEXPORT jlong JNICALL FN(audioDecoderGetChannels)(JNIEnv *env, jobject self, jlong handle, jobject channels)
{
	Instance *in = inst(handle);
	if (in == NULL)
		return ERR;
	setRef(env, channels, in->audioChannels);
	return OK;
}

JNIEXPORT jlong JNICALL FN(audioDecoderBuffersCreate)(JNIEnv *env, jobject self, jlong handle, jlong count)
{
	return inst(handle) == NULL || count <= 0 ? ERR : OK;
}

CHECKED(audioDecoderBuffersAllocate, jlong buffers, jlong count, jlong sampleCount)

/* audio encoder */

JNIEXPORT jlong JNICALL FN(audioEncoderAdd)(JNIEnv *env, jobject self, jlong handle, jlong buffers, jlong format, jobject encoderIndex)
{
	Instance *in = inst(handle);
	if (in == NULL)
		return ERR;
	setRef(env, encoderIndex, in->audioEncoderCount++);
	return OK;
}

CHECKED(audioEncoderSetSampleRate, jlong encoderIndex, jlong sampleRate)
CHECKED(audioEncoderSetChannels, jlong encoderIndex, jlong channels)
CHECKED(audioEncoderSetQuality, jlong encoderIndex, jdouble quality)
CHECKED(audioEncoderSetBitrate, jlong encoderIndex, jlong bitrate)

JNIEXPORT jlong JNICALL FN(audioEncoderSetParameterValues)(JNIEnv *env, jobject self, jlong handle, jlong encoderIndex, jobjectArray values)
{
	return setParams(env, encoderTable(handle, 1, encoderIndex), values);
}

JNIEXPORT jlong JNICALL FN(audioEncoderGetParameterValues)(JNIEnv *env, jobject self, jlong handle, jlong encoderIndex, jobjectArray values)
{
	return getParams(env, encoderTable(handle, 1, encoderIndex), values);
}

CHECKED(audioEncoderInitialize, jlong encoderIndex)
CHECKED(audioEncoderGetHeaders, jlong encoderIndex, jobject newFrames)
CHECKED(audioEncoderAddSampleBuffer, jlong encoderIndex, jlong bufferNumber, jobject newFrames)

JNIEXPORT jlong JNICALL FN(getLogStatements)(JNIEnv *env, jobject self, jlong handle, jobject logStatements)
{
	return OK;
}
