#!/bin/bash
# Builds the app's JNI libraries for this machine: bash src/main/cpp/build.sh OUTDIR
set -e
mkdir -p "${1:?usage: build.sh OUTDIR}"
out="$(cd "$1" && pwd)"
cd "$(dirname "$0")/../../.."
[ -n "$JAVA_HOME" ] || JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
flags="-shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
g++ $flags -o "$out/libz_ffmpeg-decode-callback-cpp.so" src/main/cpp/native_decoder.cpp \
    $(pkg-config --cflags --libs libavcodec libavutil)
g++ $flags -Istubs/audio -o "$out/libz_ffmpeg-sound_decode.so" src/main/cpp/sound_decode.cpp stubs/audio/audio_out.cpp \
    $(pkg-config --cflags --libs libavcodec libavutil openssl) -lpthread
