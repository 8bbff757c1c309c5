// Stand-in for the app's backend, which can't be had (for tests and the launch example):
// the audio and images it serves, generated on request and never stored.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {
    static final int MIN_AUDIO_BYTES = 262144 + 8000;
    private static final int RATE = 8000;

    private Media() {}

    /** 8 kHz 8-bit mono WAV, as long as the song (never under 256 KiB), a short tune fixed by the id. */
    static byte[] wav(int songId, int durationMs) {
        int n = (int) Math.max((long) durationMs * RATE / 1000, MIN_AUDIO_BYTES);
        byte[] b = new byte[44 + n];
        put(b, 0, "RIFF"); le(b, 4, 36 + n); put(b, 8, "WAVEfmt "); le(b, 16, 16);
        b[20] = 1; b[22] = 1; le(b, 24, RATE); le(b, 28, RATE); b[32] = 1; b[34] = 8;
        put(b, 36, "data"); le(b, 40, n);
        long seed = songId * 2654435761L;
        double phase = 0, freq = 0;
        for (int i = 0; i < n; i++) {
            if (i % (RATE * 2 / 5) == 0) {
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                freq = 220 * Math.pow(2, ((seed >>> 33) % 15) / 12.0);
            }
            phase += 2 * Math.PI * freq / RATE;
            b[44 + i] = (byte) (128 + 50 * Math.sin(phase));
        }
        return b;
    }

    /** A small square RGB PNG, its colours fixed by the seed. */
    static byte[] png(int seed, int size) {
        int h = seed * 0x9E3779B1 >>> 8;
        int r = 40 + (h & 0x7f), g = 40 + (h >> 7 & 0x7f), bl = 40 + (h >> 14 & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                boolean band = ((x + y) / (size / 6)) % 2 == 0;
                raw.write(band ? r : 255 - r); raw.write(band ? g : 255 - g); raw.write(band ? bl : 255 - bl);
            }
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw.toByteArray()); }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(size); d.writeInt(size); d.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        d.writeInt(data.length); d.write(t); d.write(data); d.writeInt((int) crc.getValue());
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) b[at + i] = (byte) s.charAt(i);
    }

    private static void le(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >>> (8 * i));
    }
}
