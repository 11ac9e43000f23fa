// JNI side of vxobjects/sound/SoundPlayer: reads a camera's /cgi-bin/vxaudiostream (HTTP, or HTTPS
// when the protocol says so), decodes its G.711 mu-law parts with FFmpeg and hands the 16-bit
// samples to the audio output (stubs/audio on this machine).
//
// The body is parts "--myboundary\nContent-Type: audio/basic\nContent-Length: N\n\n<N bytes>\n".
// Errors, polled by SoundPlayer, are 0 while none, then the first of:
//   1 the connection failed, 2 the server sent no audio (not 200, or a JSON answer: its
//   vxcore_err is the message), 3 no mu-law decoder, 4 the stream ended.
#include <jni.h>
#include <atomic>
#include <mutex>
#include <string>
#include <thread>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>
#include <openssl/ssl.h>
extern "C" {
#include <libavcodec/avcodec.h>
}
#include "audio_out.h"

enum { ERROR_CONNECTION = 1, ERROR_NO_AUDIO = 2, ERROR_DECODER = 3, ERROR_STREAM_ENDED = 4 };

static std::mutex state_lock;
static std::string stream_protocol, stream_host, stream_path;
static int stream_port = 0;
static int error_code = 0;
static std::string error_message;
// Each started stream has a number; naEnding or a new start makes the running one stale.
static std::atomic<int> current_stream(0);
static int stream_socket = -1;

static void set_error(int stream, int code, const std::string &message) {
    std::lock_guard<std::mutex> guard(state_lock);
    if (stream == current_stream && error_code == 0) {
        error_code = code;
        error_message = message;
    }
}

/** Buffered reader over the socket, through TLS when ssl is set. */
struct Connection {
    int fd = -1;
    SSL_CTX *ssl_context = nullptr;
    SSL *ssl = nullptr;
    unsigned char buffer[4096];
    int position = 0, length = 0;

    ~Connection() {
        SSL_free(ssl);
        SSL_CTX_free(ssl_context);
        std::lock_guard<std::mutex> guard(state_lock);
        if (stream_socket == fd)
            stream_socket = -1;
        if (fd >= 0)
            close(fd);
    }
    bool fill() {
        if (position < length)
            return true;
        length = ssl ? SSL_read(ssl, buffer, sizeof buffer) : recv(fd, buffer, sizeof buffer, 0);
        position = 0;
        return length > 0;
    }
    bool write_all(const std::string &text) {
        return ssl ? SSL_write(ssl, text.data(), text.size()) == (int) text.size()
                   : send(fd, text.data(), text.size(), MSG_NOSIGNAL) == (ssize_t) text.size();
    }
    /** One line without its \n or \r\n; false at the end of the stream. */
    bool line(std::string &out) {
        out.clear();
        while (fill()) {
            char c = buffer[position++];
            if (c == '\n' || out.size() > 65536) {
                if (!out.empty() && out.back() == '\r')
                    out.pop_back();
                return true;
            }
            out += c;
        }
        return !out.empty();
    }
    bool read(uint8_t *out, int count) {
        while (count > 0) {
            if (!fill())
                return false;
            int part = count < length - position ? count : length - position;
            memcpy(out, buffer + position, part);
            position += part;
            out += part;
            count -= part;
        }
        return true;
    }
};

static bool connect_to(Connection &connection, const std::string &protocol, const std::string &host, int port, int stream) {
    addrinfo hints = {}, *addresses = nullptr;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host.c_str(), std::to_string(port).c_str(), &hints, &addresses) != 0)
        return false;
    for (addrinfo *address = addresses; address != nullptr && connection.fd < 0; address = address->ai_next) {
        connection.fd = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
        if (connection.fd >= 0 && connect(connection.fd, address->ai_addr, address->ai_addrlen) != 0) {
            close(connection.fd);
            connection.fd = -1;
        }
    }
    freeaddrinfo(addresses);
    if (connection.fd < 0)
        return false;
    {
        std::lock_guard<std::mutex> guard(state_lock);
        if (stream != current_stream)
            return false;
        stream_socket = connection.fd;
    }
    if (protocol != "https")
        return true;
    connection.ssl_context = SSL_CTX_new(TLS_client_method());
    SSL_CTX_set_default_verify_paths(connection.ssl_context);
    SSL_CTX_set_verify(connection.ssl_context, SSL_VERIFY_PEER, nullptr);
    connection.ssl = SSL_new(connection.ssl_context);
    SSL_set_tlsext_host_name(connection.ssl, host.c_str());
    SSL_set1_host(connection.ssl, host.c_str());
    SSL_set_fd(connection.ssl, connection.fd);
    return SSL_connect(connection.ssl) == 1;
}

/** The vxcore_err text of a JSON answer, else a plain message. */
static std::string json_error(const std::string &body) {
    size_t key = body.find("\"vxcore_err\""), colon, open, end;
    if (key != std::string::npos && (colon = body.find(':', key)) != std::string::npos
            && (open = body.find('"', colon)) != std::string::npos && (end = body.find('"', open + 1)) != std::string::npos)
        return body.substr(open + 1, end - open - 1);
    return "No audio stream for this camera";
}

static void decode_stream(int stream, std::string protocol, std::string host, int port, std::string path) {
    Connection connection;
    if (!connect_to(connection, protocol, host, port, stream)
            || !connection.write_all("GET " + path + " HTTP/1.0\r\nHost: " + host + ":" + std::to_string(port) + "\r\nConnection: close\r\n\r\n")) {
        set_error(stream, ERROR_CONNECTION, "Audio connection to " + host + ":" + std::to_string(port) + " failed");
        return;
    }
    std::string line, status;
    connection.line(status);
    while (connection.line(line) && !line.empty()) {}
    int status_code = 0;
    if (sscanf(status.c_str(), "HTTP/%*s %d", &status_code) != 1 || status_code != 200) {
        set_error(stream, ERROR_NO_AUDIO, "Audio server answered " + status);
        return;
    }
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_PCM_MULAW);
    AVCodecContext *context = codec ? avcodec_alloc_context3(codec) : nullptr;
    AVPacket *packet = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    if (context != nullptr) {
        context->sample_rate = 8000;
        av_channel_layout_default(&context->ch_layout, 1);
    }
    if (context == nullptr || avcodec_open2(context, codec, nullptr) < 0) {
        set_error(stream, ERROR_DECODER, "Audio decoder unavailable");
    } else {
        std::string text;
        bool audio_received = false;
        while (stream == current_stream && connection.line(line)) {
            if (line.compare(0, 12, "--myboundary") != 0) {
                if (!audio_received && text.size() < 65536)
                    text += line + "\n";
                continue;
            }
            int length = 0;
            while (connection.line(line) && !line.empty()) {
                if (strncasecmp(line.c_str(), "Content-Length:", 15) == 0)
                    length = atoi(line.c_str() + 15);
            }
            if (length <= 0 || av_new_packet(packet, length) < 0)
                continue;
            if (!connection.read(packet->data, length))
                break;
            audio_received = true;
            if (avcodec_send_packet(context, packet) == 0) {
                while (avcodec_receive_frame(context, frame) == 0) {
                    if (stream == current_stream)
                        audio_out_write((const int16_t *) frame->data[0], frame->nb_samples);
                    av_frame_unref(frame);
                }
            }
            av_packet_unref(packet);
        }
        if (audio_received)
            set_error(stream, ERROR_STREAM_ENDED, "Audio stream ended");
        else
            set_error(stream, ERROR_NO_AUDIO, json_error(text));
    }
    av_frame_free(&frame);
    av_packet_free(&packet);
    avcodec_free_context(&context);
}

/** Stops the running stream, if any; its thread ends on its own. Call with state_lock held. */
static void stop_stream() {
    current_stream++;
    if (stream_socket >= 0)
        shutdown(stream_socket, SHUT_RDWR);
    stream_socket = -1;
}

// addr is the protocol ("http" or "https"), serveur the host, url the request path.
extern "C" JNIEXPORT void JNICALL
Java_com_melnevan_vxmobility_vxobjects_sound_SoundPlayer_createEngine(JNIEnv *env, jclass, jstring addr, jstring serveur, jint port, jstring url) {
    const char *protocol = env->GetStringUTFChars(addr, nullptr);
    const char *host = env->GetStringUTFChars(serveur, nullptr);
    const char *path = env->GetStringUTFChars(url, nullptr);
    std::lock_guard<std::mutex> guard(state_lock);
    stop_stream();
    stream_protocol = protocol;
    stream_host = host;
    stream_path = path;
    stream_port = port;
    error_code = 0;
    error_message.clear();
    env->ReleaseStringUTFChars(addr, protocol);
    env->ReleaseStringUTFChars(serveur, host);
    env->ReleaseStringUTFChars(url, path);
}

// sampleRate and samplesPerBuf are the device's output settings; the player takes the stream's
// own 8000 Hz mono samples, and the stand-in output needs neither.
extern "C" JNIEXPORT jboolean JNICALL
Java_com_melnevan_vxmobility_vxobjects_sound_SoundPlayer_createBufferQueueAudioPlayer(JNIEnv *env, jclass, jint, jint) {
    return audio_out_open(env) ? JNI_TRUE : JNI_FALSE;
}

extern "C" JNIEXPORT void JNICALL
Java_com_melnevan_vxmobility_vxobjects_sound_SoundPlayer_naStartDecodeVideo(JNIEnv *, jclass) {
    std::lock_guard<std::mutex> guard(state_lock);
    stop_stream();
    std::thread(decode_stream, current_stream.load(), stream_protocol, stream_host, stream_port, stream_path).detach();
}

extern "C" JNIEXPORT jint JNICALL
Java_com_melnevan_vxmobility_vxobjects_sound_SoundPlayer_naGetErrorCode(JNIEnv *, jclass) {
    std::lock_guard<std::mutex> guard(state_lock);
    return error_code;
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_melnevan_vxmobility_vxobjects_sound_SoundPlayer_naGetErrorMessage(JNIEnv *env, jclass) {
    std::lock_guard<std::mutex> guard(state_lock);
    return env->NewStringUTF(error_message.c_str());
}

extern "C" JNIEXPORT void JNICALL
Java_com_melnevan_vxmobility_vxobjects_sound_SoundPlayer_naEnding(JNIEnv *, jobject) {
    {
        std::lock_guard<std::mutex> guard(state_lock);
        stop_stream();
    }
    audio_out_close();
}
