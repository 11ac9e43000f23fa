// Stand-in for the phone's audio output (OpenSL ES buffer queue player), which is a device and is
// not rebuilt. See audio_out.cpp.
#ifndef VXMOBILITY_AUDIO_OUT_H
#define VXMOBILITY_AUDIO_OUT_H

#include <jni.h>
#include <stdint.h>

// Opens the output; false when it cannot be opened.
bool audio_out_open(JNIEnv *env);
// Plays count 16-bit mono samples; dropped while the output is closed.
void audio_out_write(const int16_t *samples, int count);
void audio_out_close();

#endif
