/*
 * Holds one encoded video frame on its way to a decoder. It carries the byte buffer, a size,
 * timing values, a key-frame flag, frame numbering, dimensions, a timestamp string and the source
 * frame rate. The constructor fills most fields and parses the frame rate. The two codec
 * timestamps are public fields set afterwards, and the delay getters subtract the three
 * millisecond values.
 */
package com.melnevan.vxmobility.vxobjects;

public class UndecodedFrame
{
    public byte[]   m_videoBuffer;
    public int      m_size;
    public long     m_pts;
    public long     m_incomingTimeMs;
    public boolean  m_isKeyFrame;
    public int      m_frameNum;
    public long     m_frameIndex;
    public int      m_width;
    public int      m_height;
    public String   m_timestamp;
    private String  m_frametag;
    public double   m_fps = -1.0; // fps de la source, -1 si inconnu

    /**
     * Set by callers when the frame enters and leaves the codec; both stay 0 until then, so the
     * delay getters give meaningless values before that.
     */
    public long m_fedIntoCodecTime;
    public long m_codecOutputTime;

    /**
     * The buffer is kept by reference rather than copied, so later changes to that array show in
     * this frame.
     */
    public UndecodedFrame(byte videoBuffer[], int size, long pts, long incomingTimeMs, boolean isKeyframe, int frameNum, long frameIndex,int width,int height, String timestamp, String fps)
    {
        m_videoBuffer       = videoBuffer;
        m_size              = size;
        m_pts               = pts;
        m_incomingTimeMs    = incomingTimeMs;
        m_isKeyFrame        = isKeyframe;
        m_frameNum          = frameNum;
        m_frameIndex        = frameIndex;
        m_width             = width;
        m_height            = height;
        m_timestamp         = timestamp;

        // Null, empty or unparsable input leaves m_fps at -1.0; "29.97" gives 29.97.
        if (fps != null && !fps.isEmpty()) {
            try {
                m_fps = Double.parseDouble(fps); // succeed even with numbers like "12"
            } catch (NumberFormatException ex){
                // invalid number, fps stays unknown
            }
        }
    }

    /**
     * Example: incoming 1000, fed 1040 and output 1065 give a queue delay of 40, a decoding delay
     * of 25 and a total of 65, which is the sum of the two.
     */
    public long getQueueDelay()
    {
        return m_fedIntoCodecTime - m_incomingTimeMs;
    }

    public long getDecodingDelay()
    {
        return m_codecOutputTime - m_fedIntoCodecTime;
    }

    public long getTotalDelay()
    {
        return m_codecOutputTime - m_incomingTimeMs;
    }

    public void set_frame_data(byte[] frame_data)
    {
        m_videoBuffer = frame_data;
    }

    public byte[] get_frame_data()
    {
        return m_videoBuffer;
    }

    public void setM_is_keyframe(boolean is_keyframe)
    {
        m_isKeyFrame = is_keyframe;
    }

    public boolean get_is_keyframe()
    {
        return m_isKeyFrame;
    }

    public void set_size(int size)
    {
        m_size = size;
    }

    public int get_size()
    {
        return m_size;
    }

    public void set_frame_id(int frame_id)
    {
        m_frameNum = frame_id;
    }

    public int get_frame_id()
    {
        return m_frameNum;
    }

    public void setM_width(int frame_width) {m_width = frame_width;}

    public int getM_width() {return m_width;}

    public void setM_heigth(int frame_heigth) {m_height = frame_heigth;}

    public int getM_heigth() {return m_height;}

    public void set_timestamp(String timestamp)
    {
        m_timestamp = timestamp;
    }

    public String get_timestamp()
    {
        return m_timestamp;
    }

    public void set_frametag(String tag){m_frametag = tag;}

    public String get_frametag(){return m_frametag;}

    public void set_fps(double fps){m_fps = fps;}

    public double get_fps(){return m_fps;}
}
