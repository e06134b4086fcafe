// Stand-in for the game's Ogg Vorbis decoder, on the JOrbis library: 16-bit little-endian PCM.
package net.minecraft.client.sounds;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private final InputStream input;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final DspState dsp = new DspState();
    private final Block block;
    private final AudioFormat format;
    private byte[] pending = new byte[1 << 16];
    private int pendingLength;
    private long samplesOut;

    /**
     * Reads the three Vorbis headers.
     *
     * @throws IOException when the input is not Ogg Vorbis
     */
    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        try {
            sync.init();
            info.init();
            Comment comment = new Comment();
            comment.init();
            if (!nextPage()) {
                throw new IOException("not an Ogg stream");
            }
            stream.init(page.serialno());
            stream.pagein(page);
            for (int i = 0; i < 3; i++) {
                if (!nextPacket() || info.synthesis_headerin(comment, packet) < 0) {
                    throw new IOException("not Ogg Vorbis");
                }
            }
        } catch (IOException | RuntimeException e) {
            input.close();
            throw e instanceof IOException io ? io : new IOException("not Ogg Vorbis", e);
        }
        dsp.synthesis_init(info);
        block = new Block(dsp);
        format = new AudioFormat(info.rate, 16, info.channels, true, false);
    }

    private boolean nextPage() throws IOException {
        int result;
        while ((result = sync.pageout(page)) != 1) {
            if (result == 0) {
                int index = sync.buffer(4096);
                int read = input.read(sync.data, index, 4096);
                if (read <= 0) {
                    return false;
                }
                sync.wrote(read);
            }
        }
        return true;
    }

    private boolean nextPacket() throws IOException {
        int result;
        while ((result = stream.packetout(packet)) != 1) {
            if (result == 0) {
                if (!nextPage()) {
                    return false;
                }
                stream.pagein(page);
            }
        }
        return true;
    }

    /**
     * Decodes one packet into the pending PCM; false at the end of the stream.
     */
    private boolean decodePacket() throws IOException {
        if (!nextPacket()) {
            return false;
        }
        if (block.synthesis(packet) == 0) {
            dsp.synthesis_blockin(block);
        }
        float[][][] pcm = new float[1][][];
        int[] offsets = new int[info.channels];
        for (int samples; (samples = dsp.synthesis_pcmout(pcm, offsets)) > 0; dsp.synthesis_read(samples)) {
            int kept = packet.e_o_s != 0 && packet.granulepos >= 0
                ? (int) Math.max(0, Math.min(samples, packet.granulepos - samplesOut)) : samples;
            int bytes = kept * info.channels * 2;
            if (pendingLength + bytes > pending.length) {
                pending = Arrays.copyOf(pending, Math.max(pending.length * 2, pendingLength + bytes));
            }
            for (int i = 0; i < kept; i++) {
                for (int c = 0; c < info.channels; c++) {
                    int value = Math.max(-32768, Math.min(32767, (int) (pcm[0][c][offsets[c] + i] * 32767.0F)));
                    pending[pendingLength++] = (byte) value;
                    pending[pendingLength++] = (byte) (value >> 8);
                }
            }
            samplesOut += kept;
        }
        return true;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    /**
     * Up to size bytes of PCM; empty at the end of the stream.
     */
    @Override
    public ByteBuffer read(int size) throws IOException {
        while (pendingLength < size && decodePacket()) {
        }
        int length = Math.min(size, pendingLength);
        ByteBuffer out = ByteBuffer.allocateDirect(length).put(pending, 0, length).flip();
        System.arraycopy(pending, length, pending, 0, pendingLength - length);
        pendingLength -= length;
        return out;
    }

    /**
     * All the PCM left in the stream.
     */
    public ByteBuffer readAll() throws IOException {
        while (decodePacket()) {
        }
        return read(pendingLength);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
