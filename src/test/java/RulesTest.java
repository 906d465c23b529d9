/*
 * Checks the parts that run without the emulator host: fixed-point math, the binary bone-animation
 * format and its playback helpers, message files with fallback, and the escaped line reader. Test
 * files are written into the directory the test classes load from, so they are found as resources
 * under /t and /lang. GameRulesTest reuses write and messages the same way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;

import javax.microedition.m3g.Group;

import org.junit.Test;

/** The rules under the jobs that need no host: arithmetic, file formats and texts. */
public class RulesTest {
    /**
     * The root of the compiled test classes, taken from the class's own resource URL; files
     * written there can be loaded as resources.
     */
    private static final File CLASSPATH = new File(RulesTest.class.getResource("/").getPath());

    /**
     * Creates any missing parent directories and overwrites an existing file.
     */
    static void write(String path, byte[] data) throws Exception {
        File f = new File(CLASSPATH, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    /** One bone with translation keys (tick, x) and one rotation key; every other value is 0. */
    private static byte[] animation(int version, int bones, int[][] translations, int rotations) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: version int, then 2 * 65536 as an int, then shorts for the bone count, a 0, and
        // the translation count. Each translation key is four shorts (tick, x, 0, 0). Then comes a
        // rotation count, with each rotation key five shorts ending in 100 * i at tick 10 * i.
        out.writeInt(version);
        out.writeInt(2 * 65536);
        out.writeShort(bones);
        out.writeShort(0);
        out.writeShort(translations.length);
        for (int i = 0; i < translations.length; i++) {
            out.writeShort(translations[i][0]);
            out.writeShort(translations[i][1]);
            out.writeShort(0);
            out.writeShort(0);
        }
        out.writeShort(rotations);
        for (int i = 0; i < rotations; i++) {
            out.writeShort(10 * i);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(100 * i);
        }
        return bytes.toByteArray();
    }

    /**
     * fail throws AssertionError, an Error that catch (Exception) does not catch, so a file that
     * loads fails the test. Any other exception type fails the assertTrue.
     */
    private static void assertRefused(String file) {
        try {
            new BoneAnimation(file);
            fail(file);
        } catch (Exception e) {
            assertTrue(e instanceof IllegalStateException);
        }
    }

    /**
     * Square roots are checked in 16.16: 4 gives 2, 0.25 gives 0.5, 10000 gives 100 within an
     * eighth, and a negative input gives 0. Division by zero gives Integer.MAX_VALUE even for a
     * negative dividend. acosFixed of 65537, just over one, gives 0 like 65536.
     */
    @Test
    public void fixedPointRootsTrigAndDivision() {
        assertEquals(2 * 65536, FixedMath.sqrtFixedInt(4 * 65536), 4);
        assertEquals(32768, FixedMath.sqrtFixedInt(16384), 4);
        assertEquals(100 * 65536, FixedMath.sqrtFixedInt(10000 * 65536), 65536 / 8);
        assertEquals(0, FixedMath.sqrtFixedInt(-5));
        assertEquals(Integer.MAX_VALUE, FixedMath.divInt(-7, 0));
        assertEquals(3 * 65536, FixedMath.divInt(6 * 65536, 2 * 65536));
        int quarter = FixedMath.PI / 2;
        assertEquals(65536, FixedMath.sinDeg(quarter + 10));
        assertEquals(-65536, FixedMath.sinDeg(3 * quarter + 10));
        assertEquals(-65536, FixedMath.sinDeg(-quarter + 10));
        assertEquals(32768, FixedMath.sinDeg(FixedMath.PI * 5 / 6 + 10), 200);
        assertEquals(-32768, FixedMath.sinDeg(FixedMath.PI * 7 / 6 + 10), 200);
        assertEquals(65536, FixedMath.cosDeg(0), 16);
        assertEquals(0, FixedMath.acosFixed(65536), 64);
        assertEquals(0, FixedMath.acosFixed(65537), 64);
        assertEquals(quarter, FixedMath.acosFixed(0), 64);
    }

    /**
     * A wrong version, zero bones, no translation keys and 41 rotation keys are refused, while 2
     * rotation keys load. Each position is twice the straight-line value between the stored keys:
     * tick 50 gives 10 and tick 200 gives 40. Ticks before 0 or past the 300 duration clamp to the
     * first or last key, giving 0 and 60.
     */
    @Test
    public void animationsAreCheckedAndInterpolatedAndClamped() throws Exception {
        int[][] keys = {{0, 0}, {100, 10}, {300, 30}};
        write("t/wrong", animation(1, 1, keys, 1));
        write("t/nobones", animation(BoneAnimation.VERSION, 0, keys, 1));
        write("t/nokeys", animation(BoneAnimation.VERSION, 1, new int[0][], 1));
        write("t/manyrotations", animation(BoneAnimation.VERSION, 1, keys, 41));
        assertRefused("/t/wrong");
        assertRefused("/t/nobones");
        assertRefused("/t/nokeys");
        assertRefused("/t/manyrotations");

        write("t/good", animation(BoneAnimation.VERSION, 1, keys, 2));
        BoneAnimation a = new BoneAnimation("/t/good");
        assertEquals(300, a.getDuration());
        IntVector3 v = new IntVector3();
        a.getPosition(0, 50, v);
        assertEquals(10, v.x);
        a.getPosition(0, 200, v);
        assertEquals(40, v.x);
        a.getPosition(0, -5, v);
        assertEquals(0, v.x);
        a.getPosition(0, 999, v);
        assertEquals(60, v.x);
        Rect r = new Rect();
        a.getRotation(0, 5, r);
        assertEquals(400, r.left);
        try {
            // Only bone 0 exists, so bone 1 throws NoSuchElementException.
            a.getPosition(1, 0, v);
            fail();
        } catch (NoSuchElementException expected) {
        }

        // A range from the middle plays from the middle.
        NodeWrapper[] nodes = {NodeWrapper.wrap(new Group()), NodeWrapper.wrap(new Group())};
        KeyframeSequencer sequencer = new KeyframeSequencer(nodes);
        sequencer.start(a);
        // A range starting at 32768, half of 65536, makes advance(0) land at tick 150 of the 300,
        // where x is 30.
        sequencer.setRange(32768, 65536);
        sequencer.advance(0);
        assertEquals(30, sequencer.results[0].x);

        // The trail keeps the earlier position behind the latest one.
        FrameHistory trail = new FrameHistory(nodes);
        trail.push(new IntVector3(65536, 0, 0));
        trail.push(new IntVector3(3 * 65536, 0, 0));
        // After pushes at 1 and 3 units, the second node sits 2 units back, the earlier position
        // minus the latest.
        assertEquals(-2 * 65536, nodes[1].getTranslation2().x);
    }

    static byte[] messages(String header, int count) {
        StringBuffer text = new StringBuffer(header);
        for (int i = 1; i <= count; i++) {
            text.append("\r\nline ").append(i);
        }
        return text.append("\r\n").toString().getBytes();
    }

    /**
     * The region is lowercased and, with no file of its own, falls back to its language prefix.
     * Message index equals line number, so 241 lines reach MESSAGE_241, and a header of "Right to
     * left" gives LANG_RTL. A file of 200 lines is too short, so en-us is read instead.
     */
    @Test
    public void messagesFallBackFromTheRegionToTheLanguageToTheDefault() throws Exception {
        write("lang/messages-zz.txt", messages("Right to left", 241));
        Messages.init("zz-AA");
        assertEquals("zz-aa", Messages.getLanguage());
        assertEquals("zz", Messages.getLanguagePrefix());
        assertEquals("line 7", Messages.messages[7]);
        assertEquals("line 241", Messages.getMessage(Messages.MESSAGE_241));
        assertEquals(Messages.LANG_RTL, Messages.isRightToLeft());

        // A file short of messages counts as corrupted, and the default file is read instead.
        write("lang/messages-yy.txt", messages("left", 200));
        Messages.init("yy");
        assertEquals("en-us", Messages.getLanguage());
        assertEquals(Messages.LANG_LTR, Messages.isRightToLeft());
        assertEquals("Basketball", Messages.messages[1]);
    }

    /**
     * Escaped quotes, \n and \\ are decoded, and an unknown escape such as \x is kept as written.
     * readLine returns the line's length without decoding: 5 for "plain", 2 for "\x", and 0 at the
     * end of the input.
     */
    @Test
    public void linesEndAtEitherLineBreakAndEscapesAreDecoded() throws Exception {
        InputStreamReader reader = ResourceReader.newUtf8Reader(new ByteArrayInputStream(
                "Say \\\"hi\\\"\\nthere \\\\n \\x and\r\nplain\n\\x\r\n".getBytes("UTF-8")));
        StringBuffer line = new StringBuffer();
        ResourceReader.readEscapedLine(reader, line);
        assertEquals("Say \"hi\"\nthere \\n \\x and", line.toString());
        // A Unix line ending ends the line as well.
        assertEquals(5, ResourceReader.readLine(reader, line));
        assertEquals(2, ResourceReader.readLine(reader, line));
        assertEquals("\\x", line.toString());
        assertEquals(0, ResourceReader.readLine(reader, line));
    }
}
