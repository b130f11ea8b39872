package rtc.optional.voice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The 44-byte WAV header, written little-endian in field order.
 */
public class WavHeader {
    public final char[] riffId = {'R', 'I', 'F', 'F'};

    /** wav total byte length minus 8 */
    public int chunkSize;

    /** waveID,4byte */
    public char[] waveId = {'W', 'A', 'V', 'E'};

    /** fmt segment ID,4byte，include a space char*/
    public char[] fmtId = {'f', 'm', 't', ' '};

    /** fmt chunk byte size,also 16 for PCM */
    public int fmtSize;

    /** format code,1 for PCM 8bit/16bit,6 for 8bit A law,7 for 8bit u law */
    public short audioFormat;

    /** number of channels, 1 for mono,2 for stereo */
    public short channelCount;

    /**sample rate (average) */
    public int sampleRate;

    /** byte rate (average), that is bytesPerSample*sampleRate*channelCount */
    public int byteRate;

    /** bytes per sample frame, that is channelCount*bitsPerSample/8 */
    public short blockAlign;

    /** bits of sample,8 for 8bit,16 for 16bit ...8bit is unsigned */
    public short bitsPerSample;

    /** "data"4byte */
    public char[] dataId = {'d', 'a', 't', 'a'};

    /** PCM byte length(4294967295=2^32-1) */
    public int dataSize;

    /**
     * Byte counts in order: 4+4+4+4+4+2+2+4+4+2+2+4+4 = 44.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            writeChars(bos, riffId);

            writeInt(bos, chunkSize);
            writeChars(bos, waveId);

            writeChars(bos, fmtId);
            writeInt(bos, fmtSize);

            writeShort(bos, audioFormat);
            writeShort(bos, channelCount);
            writeInt(bos, sampleRate);

            writeInt(bos, byteRate);
            writeShort(bos, blockAlign);
            writeShort(bos, bitsPerSample);

            writeChars(bos, dataId);
            writeInt(bos, dataSize);

            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(bos);
        }
        // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable here.
        return bos.toByteArray();
    }

    private void writeShort(ByteArrayOutputStream bos, int s) throws IOException {
        byte[] buf = new byte[2];
        // Low byte first. 16 gives {0x10, 0x00}.
        buf[1] = (byte) ((s << 16) >> 24);
        buf[0] = (byte) ((s << 24) >> 24);
        bos.write(buf);
    }

    private void writeInt(ByteArrayOutputStream bos, int n) throws IOException {
        byte[] buf = new byte[4];
        // Low byte first. 32036 = 0x7D24 gives {0x24, 0x7D, 0x00, 0x00}.
        buf[3] = (byte) (n >> 24);
        buf[2] = (byte) ((n << 8) >> 24);
        buf[1] = (byte) ((n << 16) >> 24);
        buf[0] = (byte) ((n << 24) >> 24);
        bos.write(buf);
    }

    private void writeChars(ByteArrayOutputStream bos, char[] id) {
        for (int i = 0; i < id.length; i++) {
            char c = id[i];
            // write(int) keeps only the low 8 bits, so ids must be ASCII.
            bos.write(c);
        }
    }

}
