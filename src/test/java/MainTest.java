/*
 * Drives the running MIDlet through MicroEmulator's display bridge and checks what it does by
 * other means: pixels read back from the scene image, text captured by a stub Graphics, samples
 * from the PCM file the sound output appends to, and thread stacks. startMain fills the static
 * fields once, and the tests then share them. serially moves changes and paints onto the event
 * thread and rethrows any failure in the test thread, while count, stroke and loudest turn image,
 * pointer and audio data into numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Main in MicroEmulator's headless mode and works on the Outdoors it shows. Its render
 * thread keeps painting, so steps that must not interleave with it run on the event thread.
 * Methods run by name: "drawing" must be the first touch, and "start" destroys the MIDlet last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {

    static DisplayAccess display;
    static Outdoors o;
    static int ground;

    @BeforeClass
    public static void startMain() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
        display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        // Polls up to 100 times at 50 ms, about five seconds, for the MIDlet to set a current
        // displayable; if none appears, the cast below yields null.
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) Thread.sleep(50);
        o = (Outdoors) display.getCurrent();
        // Integer division happens first, so for h = 320 this is 53 * 5 = 265 rather than 266.
        ground = o.h / 6 * 5;
    }

    /** Runs r on the event thread that also paints, and waits for it. */
    static void serially(final Runnable r) throws Exception {
        // A one-cell array and a latch carry the outcome out of the lambda, which runs on the
        // event thread.
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        // Fails if the event thread has not finished r within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Rethrows what r threw, so assertions inside r also fail the test.
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    /** Pixels of colour rgb in the rectangle of the scene image M. */
    static int count(int x, int y, int width, int height, int rgb) {
        int[] pixels = new int[width * height];
        // Reads the block at (x, y) with scan length width, so the array fills row by row.
        Outdoors.M.getRGB(pixels, 0, width, x, y, width, height);
        int n = 0;
        // Masks off alpha so colours compare as 0xRRGGBB; black is 0.
        for (int p : pixels) if ((p & 0xFFFFFF) == rgb) n++;
        return n;
    }

    /**
     * Gives the scene one horizontal segment from x1 to x2 on row y.
     */
    static void stroke(int x1, int y, int x2) {
        display.pointerPressed(x1, y);
        display.pointerDragged(x2, y);
        display.pointerReleased(x2, y);
    }

    @Test
    public void clockLineShowsTimeAndGreeting() throws Exception {
        final List<String> lines = new ArrayList<String>();
        // Records each drawString as "y text" and ignores images and colours, so paint's text can
        // be checked in call order.
        final Graphics g = new Graphics() {
            public void drawImage(Image img, int x, int y, int anchor) {}
            public void setColor(int rgb) {}
            public Font getFont() { return Font.getDefaultFont(); }
            public void drawString(String s, int x, int y, int anchor) { lines.add(y + " " + s); }
        };
        // The time is read before painting, so the check assumes the minute does not roll over in
        // between.
        Calendar before = Calendar.getInstance();
        serially(() -> o.paint(g));
        int second = Font.getDefaultFont().getHeight() + 4;
        assertEquals(second + " С НОВЫМ ГОДОМ!!!", lines.get(0));
        String now = String.format("0 Сейчас: %02d:%02d:", before.get(Calendar.HOUR_OF_DAY), before.get(Calendar.MINUTE));
        // After "HH:MM:" the line must hold exactly two more characters, and only their count is
        // checked.
        assertTrue(lines.get(1), lines.get(1).startsWith(now) && lines.get(1).length() == now.length() + 2);
    }

    @Test
    public void drawingPaintsRedErasesBlackAfterFirstTouchShowsButtons() throws Exception {
        // buttons is the top of the bottom twentieth; for h = 320 that is row 304.
        int y = ground - 45, x = o.w / 2, buttons = o.h / 20 * 19, red = 0xFF0000;
        assertEquals(0, count(o.w - 60, buttons, 60, o.h / 20, red));
        stroke(x - 20, y, x + 20);
        Thread.sleep(300);
        // The 40-pixel red stroke must cover at least 28 of the 30 pixels around its middle.
        assertTrue(count(x - 15, y, 30, 1, red) >= 28);
        // The button strip now shows red in the left 28-pixel button and black in the right one,
        // each checked 3 pixels inside its edges.
        assertTrue(count(o.w - 59, buttons + 3, 28, o.h / 20 - 6, red) > 0);
        assertTrue(count(o.w - 29, buttons + 3, 28, o.h / 20 - 6, 0) > 0);

        // A press in the right button selects black, so the next stroke blackens x-15..x-5 while
        // x+5..x+15 stays red.
        display.pointerPressed(o.w - 15, o.h - 1);
        stroke(x - 20, y, x);
        Thread.sleep(300);
        assertTrue(count(x - 15, y, 10, 1, 0) >= 8);
        assertTrue(count(x + 5, y, 10, 1, red) >= 8);

        // The left button selects red again, and the same stroke restores the left half.
        display.pointerPressed(o.w - 45, o.h - 1);
        stroke(x - 20, y, x);
        Thread.sleep(300);
        assertTrue(count(x - 15, y, 10, 1, red) >= 8);
    }

    /** The loudest 16-bit sample that the sound output has appended to the file since from. */
    static int loudest(File pcm, long from) throws Exception {
        RandomAccessFile f = new RandomAccessFile(pcm, "r");
        // Reads only the bytes appended after from.
        byte[] b = new byte[(int) (f.length() - from)];
        f.seek(from);
        f.readFully(b);
        f.close();
        int max = 0;
        // Builds signed little-endian 16-bit samples: bytes 0x18, 0xFC give 0xFC18 = -1000, so abs
        // is 1000; a trailing odd byte is skipped.
        for (int i = 0; i + 1 < b.length; i += 2) max = Math.max(max, Math.abs((short) ((b[i] & 0xFF) | b[i + 1] << 8)));
        return max;
    }

    @Test
    public void musicPlaysAndKeyZeroPausesAndResumes() throws Exception {
        File pcm = new File(System.getProperty("soundOutput.file"));
        long from = pcm.length();
        Thread.sleep(300);
        assertEquals(Player.STARTED, o.m.p.getState());
        assertTrue(loudest(pcm, from) > 1000);

        display.keyPressed(Canvas.KEY_NUM0);
        // The empty call waits until the event queue has got past the key press before the state
        // is read.
        serially(() -> {});
        assertEquals(Player.PREFETCHED, o.m.p.getState());
        // Lets audio written before the pause finish before silence is measured.
        Thread.sleep(1000);
        from = pcm.length();
        Thread.sleep(300);
        assertTrue(loudest(pcm, from) < 200);

        display.keyPressed(Canvas.KEY_NUM0);
        serially(() -> {});
        assertEquals(Player.STARTED, o.m.p.getState());
        from = pcm.length();
        Thread.sleep(1200);
        assertTrue(loudest(pcm, from) > 1000);
    }

    @Test
    public void snowFallsStopsSlidesAndRespawns() throws Exception {
        final int[] bar = new int[3];
        final List<Integer> seen = new ArrayList<Integer>();
        serially(() -> {
            // Swaps in four flakes and a Random whose nextInt() always returns 0, so respawns land
            // where the expected (0, 1) pairs say; both are restored at the end.
            Snowfake[] all = o.snow;
            Random rnd = o.rnd;
            o.snow = new Snowfake[4];
            o.rnd = new Random() { public int nextInt() { return 0; } };
            // Erase a patch of sky, then draw a red bar inside it.
            int mid = o.w / 2, row = ground - 20;
            // Black erases a 40-pixel segment and red then draws a 20-pixel bar two rows lower
            // inside it; below, the bar's top row and ends are found by scanning from five rows
            // above.
            o.pointerPressed(o.w - 15, o.h - 1);
            o.pointerPressed(mid - 20, row);
            o.pointerDragged(mid + 20, row);
            o.pointerPressed(o.w - 45, o.h - 1);
            o.pointerPressed(mid - 10, row + 2);
            o.pointerDragged(mid + 10, row + 2);
            int top = row - 5, left = mid, right = mid;
            while (o.point(mid, top) == 0) top++;
            while (o.point(left - 1, top) != 0) left--;
            while (o.point(right + 1, top) != 0) right++;
            // Flakes above the bar's left end, middle and right end, and one on the bottom row.
            int[] startx = {left, mid, right, mid};
            for (int i = 0; i < 4; i++) {
                o.snow[i] = new Snowfake();
                o.snow[i].x = o.snow[i].oldx = startx[i];
                // Three flakes start three rows above the bar and one starts on the bottom row;
                // oldx and oldy equal x and y, so nothing is left to erase.
                o.snow[i].y = o.snow[i].oldy = i < 3 ? top - 3 : o.h - 1;
            }
            // Records all four flakes after frame 2, and the first three after frames 12 and 13.
            for (int frame = 1; frame <= 13; frame++) {
                o.DrawSnow();
                if (frame == 2 || frame >= 12)
                    for (int i = 0; i < (frame == 2 ? 4 : 3); i++) {
                        seen.add(o.snow[i].x);
                        seen.add(o.snow[i].y);
                    }
            }
            bar[0] = top; bar[1] = left; bar[2] = right;
            o.snow = all;
            o.rnd = rnd;
        });
        int top = bar[0], left = bar[1], mid = o.w / 2, right = bar[2];
        assertEquals(Arrays.asList(
            // two frames through black onto the bar; the flake on the bottom row left and respawned
            left, top - 1, mid, top - 1, right, top - 1, 0, 1,
            // blocked for ten frames, they stay
            left, top - 1, mid, top - 1, right, top - 1,
            // then the left end slides down-left, the middle respawns, the right end slides down-right
            left - 1, top, 0, 1, right + 1, top), seen);
    }

    @Test
    public void startShowsTheSceneOnceAndDestroyEndsIt() throws Exception {
        int w = o.w, h = o.h;
        // More than 90% of the ground strip left of the 61-pixel right margin is 0xEFEFFF.
        assertTrue(count(0, ground, w - 61, h / 6, 0xEFEFFF) > (w - 61) * (h / 6) * 9 / 10);
        assertTrue(count(w - 68, ground - 55, 68, 55, 0xF4F4F4) > 68 * 55 * 9 / 10);
        assertTrue(count(0, ground - 65, 50, 65, 0x0B6623) > 50 * 65 * 9 / 10);
        int font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight();
        // The red text row is centred in the area above ground, using the large bold system font's
        // height.
        int text = (ground - font) / 2;
        assertTrue(count(0, text, w, font, 0xFF0000) > 50);
        assertTrue(count(0, 0, w, text, 0) > w * text * 9 / 10);

        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // Pause and start must keep the same Outdoors and leave exactly one render thread; after
        // destroy, none may remain within 100 ms.
        midlet.pauseApp();
        midlet.startApp();
        serially(() -> {});
        assertSame(o, display.getCurrent());
        assertEquals(1, renderThreads());
        midlet.destroyApp(true);
        Thread.sleep(100);
        assertEquals(0, renderThreads());
    }

    /**
     * Counts threads with an Outdoors.run frame on their stack; the "(" rules out longer method
     * names.
     */
    static int renderThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            if (Arrays.toString(stack).contains("Outdoors.run(")) n++;
        return n;
    }
}
