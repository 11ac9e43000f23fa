// JNI side of fragments/display/NativeDecoder: one FFmpeg video decoder, opened by init() for the
// codec the stream parser names and fed one compressed frame at a time.
#include <jni.h>
#include <mutex>
#include <string.h>
extern "C" {
#include <libavcodec/avcodec.h>
}

static std::mutex decoder_lock;
static AVCodecContext *context = nullptr;
static AVPacket *packet = nullptr;
static AVFrame *frame = nullptr;
static AVCodecParserContext *parser = nullptr;

static void close_decoder() {
    av_parser_close(parser);
    parser = nullptr;
    avcodec_free_context(&context);
    av_packet_free(&packet);
    av_frame_free(&frame);
}

// The fragments map the server's codec to "mjpeg", "mpeg4", "hevc", or "libx264" for H.264, which
// is FFmpeg's H.264 encoder: that one is decoded by "h264". Returns 0, or < 0 when the name is no
// video decoder or the decoder does not open.
extern "C" JNIEXPORT jint JNICALL
Java_com_melnevan_vxmobility_fragments_display_NativeDecoder_init(JNIEnv *env, jobject, jstring codec_name) {
    std::lock_guard<std::mutex> guard(decoder_lock);
    close_decoder();
    if (codec_name == nullptr)
        return -1;
    const char *name = env->GetStringUTFChars(codec_name, nullptr);
    const AVCodec *codec = avcodec_find_decoder_by_name(strcmp(name, "libx264") == 0 ? "h264" : name);
    env->ReleaseStringUTFChars(codec_name, name);
    if (codec == nullptr || codec->type != AVMEDIA_TYPE_VIDEO)
        return -1;
    context = avcodec_alloc_context3(codec);
    // No reordering delay where the stream allows it: the frame that comes out is then the one that
    // went in, so its key flag belongs to it.
    context->flags |= AV_CODEC_FLAG_LOW_DELAY;
    context->thread_count = 1;
    // H.264 and HEVC parsers tell a key frame from the packet itself, even in streams with B-frames.
    parser = av_parser_init(codec->id);
    if (parser != nullptr)
        parser->flags |= PARSER_FLAG_COMPLETE_FRAMES;
    int ret = avcodec_open2(context, codec, nullptr);
    if (ret < 0) {
        close_decoder();
        return ret;
    }
    packet = av_packet_alloc();
    frame = av_frame_alloc();
    return 0;
}

// Decodes frameLen bytes of one frame; true when they decode to a key frame (every JPEG, an H.264
// IDR or recovery point, an HEVC IRAP, an MPEG-4 I-VOP). A frame that does not decode, or a call
// before a successful init, gives false. frameIndex is the parser's frame counter.
extern "C" JNIEXPORT jboolean JNICALL
Java_com_melnevan_vxmobility_fragments_display_NativeDecoder_decodeFrameAndCheckKeyframe(JNIEnv *env, jobject, jbyteArray frame_data, jint frame_len, jint frame_index) {
    std::lock_guard<std::mutex> guard(decoder_lock);
    if (context == nullptr || frame_data == nullptr || frame_len <= 0 || frame_len > env->GetArrayLength(frame_data)
            || av_new_packet(packet, frame_len) < 0)
        return JNI_FALSE;
    env->GetByteArrayRegion(frame_data, 0, frame_len, (jbyte *) packet->data);
    packet->pts = frame_index;
    int parsed_key_frame = -1;
    if (parser != nullptr) {
        uint8_t *parsed;
        int parsed_size;
        av_parser_parse2(parser, context, &parsed, &parsed_size, packet->data, frame_len, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
        parsed_key_frame = parser->key_frame;
    }
    bool key_frame = false;
    if (avcodec_send_packet(context, packet) == 0) {
        while (avcodec_receive_frame(context, frame) == 0) {
            key_frame = key_frame || frame->key_frame;
            av_frame_unref(frame);
        }
    }
    av_packet_unref(packet);
    if (parsed_key_frame >= 0)
        key_frame = parsed_key_frame == 1;
    return key_frame ? JNI_TRUE : JNI_FALSE;
}
