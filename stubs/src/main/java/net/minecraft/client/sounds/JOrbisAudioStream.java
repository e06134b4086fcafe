// Stand-in for the game's Ogg Vorbis decoder, on the JOrbis library.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    public JOrbisAudioStream(InputStream input) throws IOException {
        // TODO sound engine
        throw new IOException("not Ogg Vorbis");
    }

    @Override
    public AudioFormat getFormat() {
        return null;
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        return null;
    }

    public ByteBuffer readAll() throws IOException {
        return null;
    }

    @Override
    public void close() throws IOException {
    }
}
