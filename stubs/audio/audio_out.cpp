// Stand-in for the phone's audio output (OpenSL ES buffer queue player): a device, not rebuilt.
// It plays nothing. When the Java system property vxmobility.audio.out names a file, the samples
// it is given are appended there as raw 16-bit native-endian PCM, so tests can hear what was
// decoded; otherwise they are dropped.
#include "audio_out.h"
#include <mutex>
#include <stdio.h>

static std::mutex output_lock;
static FILE *output = nullptr;

bool audio_out_open(JNIEnv *env) {
    jclass system = env->FindClass("java/lang/System");
    jmethodID get_property = env->GetStaticMethodID(system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) env->CallStaticObjectMethod(system, get_property, env->NewStringUTF("vxmobility.audio.out"));
    std::lock_guard<std::mutex> guard(output_lock);
    if (output != nullptr)
        fclose(output);
    output = nullptr;
    if (path == nullptr)
        return true;
    const char *chars = env->GetStringUTFChars(path, nullptr);
    output = fopen(chars, "ab");
    env->ReleaseStringUTFChars(path, chars);
    return output != nullptr;
}

void audio_out_write(const int16_t *samples, int count) {
    std::lock_guard<std::mutex> guard(output_lock);
    if (output != nullptr) {
        fwrite(samples, sizeof(int16_t), count, output);
        fflush(output);
    }
}

void audio_out_close() {
    std::lock_guard<std::mutex> guard(output_lock);
    if (output != nullptr)
        fclose(output);
    output = nullptr;
}
