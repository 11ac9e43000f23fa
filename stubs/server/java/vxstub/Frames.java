/*
 * Part of the stand-in server (stubs/server), not of the app: draws the JPEG frames and snapshots
 * (camera name and frame time, headless java.awt), writes the "--myboundary" multipart parts the
 * app's stream parser reads (bare \n), and makes the G.711 mu-law tone of the audio stream.
 */
package vxstub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import javax.imageio.ImageIO;

final class Frames {
    static final int WIDTH = 320, HEIGHT = 240;
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private Frames() { }

    /**
     * A w x h JPEG showing title, time and label on a colour picked from seed. box is "x,y,w,h" in
     * the 320x240 frame (a smart-search object), drawn as a red rectangle; null for none.
     */
    static byte[] jpeg(String title, LocalDateTime time, String label, int seed, int w, int h, String box) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed * 0.13f) % 1f, 0.55f, 0.4f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 10));
        g.drawString(title, w / 20, h / 4);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, h / 14));
        g.drawString(time.format(SHOWN), w / 20, h / 2);
        g.drawString(label, w / 20, 3 * h / 4);
        // a marker that crosses the frame once a minute, so successive frames differ
        int x = (int) ((time.getSecond() * 1000L + time.getNano() / 1_000_000) * (w - 10) / 60_000);
        g.fillRect(x, h - h / 16 - 2, 10, h / 16);
        if (box != null && box.matches("\\d+,\\d+,\\d+,\\d+")) {
            String[] b = box.split(",");
            g.setColor(Color.RED);
            g.drawRect(Integer.parseInt(b[0]) * w / WIDTH, Integer.parseInt(b[1]) * h / HEIGHT,
                    Integer.parseInt(b[2]) * w / WIDTH, Integer.parseInt(b[3]) * h / HEIGHT);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** One multipart part; Content-Length comes last, then a blank line, as the parser needs. */
    static void part(OutputStream out, String type, String headers, byte[] body) throws IOException {
        String head = "--myboundary\nContent-Type: " + type + "\n" + headers + "Content-Length: " + body.length + "\n\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.write('\n');
        out.flush();
    }

    /** n samples of a sine tone at hz (8000 Hz rate) from sample index first, G.711 mu-law. */
    static byte[] tone(double hz, long first, int n) {
        byte[] b = new byte[n];
        for (int k = 0; k < n; k++) {
            b[k] = ulaw((int) (8000 * Math.sin(2 * Math.PI * hz * (first + k) / 8000.0)));
        }
        return b;
    }

    static byte ulaw(int pcm) {
        int sign = pcm < 0 ? 0x80 : 0;
        int v = Math.min(Math.abs(pcm), 32635) + 0x84;
        int exp = 7;
        for (int mask = 0x4000; (v & mask) == 0 && exp > 0; mask >>= 1) exp--;
        int mantissa = (v >> (exp + 3)) & 0x0F;
        return (byte) ~(sign | (exp << 4) | mantissa);
    }
}
