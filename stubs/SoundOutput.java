import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's sound output, for machines with no sound card: a Java Sound mixer
 * whose one SourceDataLine takes what the synthesizer writes at the pace of its format. When the
 * system property soundOutput.file names a file, the raw PCM is appended there; otherwise it is
 * dropped. Only the members that Java's synthesizer calls do work.
 */
public class SoundOutput extends MixerProvider implements InvocationHandler {

    static final Mixer.Info INFO = new Mixer.Info("Stand-in", "stubs", "the phone's sound output", "1") {};

    AudioFormat format;
    int bufferSize;
    boolean open, running;
    long frames, since;
    OutputStream out;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) proxy(Mixer.class);
    }

    Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, this);
    }

    public Object invoke(Object self, Method method, Object[] args) throws Exception {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
        if (name.equals("isLineSupported")) return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
        if (name.equals("getMaxLines")) return AudioSystem.NOT_SPECIFIED;
        if (name.equals("getLine")) return new SoundOutput().proxy(SourceDataLine.class);
        if (name.equals("open")) {
            format = (AudioFormat) args[0];
            bufferSize = (Integer) args[1];
            String file = System.getProperty("soundOutput.file");
            if (file != null) out = new FileOutputStream(file, true);
            open = true;
            return null;
        }
        if (name.equals("start")) { running = true; since = System.nanoTime(); frames = 0; return null; }
        if (name.equals("close")) { open = running = false; if (out != null) out.close(); return null; }
        if (name.equals("write")) return write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
        if (name.equals("isOpen")) return open;
        if (name.equals("isActive")) return running;
        if (name.equals("getBufferSize")) return bufferSize;
        throw new UnsupportedOperationException(name);
    }

    /** Keeps the data and waits until the frames written since start would have been played. */
    int write(byte[] data, int offset, int length) throws IOException, InterruptedException {
        if (out != null) out.write(data, offset, length);
        frames += length / format.getFrameSize();
        long due = since + (long) (frames * 1e9 / format.getFrameRate()) - System.nanoTime();
        if (due > 0) Thread.sleep(due / 1000000, (int) (due % 1000000));
        return length;
    }
}
