package com.melnevan.vxmobility.fragments.display;

import android.os.Build;

/**
 * Java side of the native decoder. The native code delivers frames through onFrameDataRecv and
 * frameDisplayed, so their names and signatures must stay as they are.
 */
public class NativeDecoder {

    static {

        int sdk = Build.VERSION.SDK_INT;
            // Dependencies load before the libraries that use them, and the JNI library loads
            // last. Older Android loaders do not resolve app-bundled dependencies on their own.
            System.loadLibrary("avutil");
            System.loadLibrary("swresample");
            System.loadLibrary("avcodec");
            System.loadLibrary("avformat");
            System.loadLibrary("swscale");
            System.loadLibrary("crypto");
            System.loadLibrary("ssl");
            System.loadLibrary("z_ffmpeg-decode-callback-cpp");

    }


        /**
         * Fonction qui permet d'initialiser les points de callback, afin d'envoyer les datas entre C et JAVA
         */
        public native int init(String url);

        public void do_video() {}
        public void do_check_video() {

        }
        /**
         * Permet de décoder une frame à partir d'un array de type byte (uint8_t *)
         */
        public native boolean decodeFrameAndCheckKeyframe(byte[] frameData, int frameLen, int frameSize);

        /**
         * Variable d'instance permettant de sauvegarder une instance statique de class
         */
        private static NativeDecoder instance;


        /**
         * Only one listener is held: setting a new one replaces the previous one, and null stops
         * delivery.
         */
        private NativeDataListener dataListener;

        // interface that you can add as implements in your class
        public interface NativeDataListener {
            public void onDataRecv(byte[] data, int frame_width, int frame_height, boolean key_frame, int displayWidth, int displayHeight, String codecId, String profile);
            public void onDataRecv(byte[] data);
            public void frameDisplayed();


        }

        // method that you can define in the class you use it to set listener
        public void setDataListener(NativeDataListener ndl) {
            this.dataListener = ndl;
        }


        /**
         * Permet d'obtenir la classe d'une instance de type singleton
         * @return l'instance du décodeur
         */
        public static NativeDecoder getInstance(){
            // The first call creates the instance, and later calls return that same one.
            if(instance == null) {
                instance = new NativeDecoder();
                return instance;
            }
            return instance;
        }

        private NativeDecoder() {

        }

    /**
     * Fonction appelée dans la methode du callback, transmet la frame (uint8_t *) au listener
     */
    public void onFrameDataRecv(byte[] frameData, int frameWidth, int frameHeight, boolean isKeyframe, int displayWidth, int displayHeight, String codecId, String profile) {
            // Frames that arrive while no listener is set are dropped.
            if(dataListener != null)
                dataListener.onDataRecv(frameData, frameWidth, frameHeight, isKeyframe, displayWidth, displayHeight, codecId, profile);

    }

    /**
     * Permet de pousser les datas vers le listener
     * @param frameData
     */
    public void onFrameDataRecv(byte[] frameData) {
            if(dataListener != null)
                dataListener.onDataRecv(frameData);
    }

    public void frameDisplayed() {
        // With no listener set, the display notification is ignored.
        if(dataListener != null)
            dataListener.frameDisplayed();
    }

}
