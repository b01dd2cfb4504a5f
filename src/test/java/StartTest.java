/*
 * Starts the game and goes from its logos to the main menu with keys, then calls two private
 * static readers of MainMIDlet by reflection. The first test checks that the music entry toggles
 * the volume and that the exit entry closes the game. The second feeds readChunk a stream that
 * gives one byte per read or skip, and checks crc32Update against java.util.zip.CRC32.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import org.junit.Test;

/** Build, names and start: logos, title, main menu, music switch and exit, driven by keys. */
public class StartTest {

    @Test
    public void logosTitleMenuMusicAndExit() throws Exception {
        Emu emu = Emu.start(240, 320);
        emu.waitFor("gameState", 0);
        assertTrue((Boolean) emu.get("showFirstLogo"));
        assertNotNull(emu.get("firstLogoImage"));
        emu.key(Emu.FIRE);
        assertTrue((Boolean) emu.get("showSecondLogo"));
        emu.waitFor("showThirdLogo", 1);
        emu.waitFor("gameState", 1);
        assertTrue((Boolean) emu.get("showTitle"));
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("gameState", 3);
        // Music starts off.
        assertEquals(0, emu.num("musicVolume"));

        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);
        assertEquals(2, emu.num("menuIndex"));
        emu.key(Emu.FIRE);
        assertTrue(emu.num("musicVolume") > 0);
        emu.key(Emu.FIRE);
        assertEquals(0, emu.num("musicVolume"));
        // UP from entry 2 wraps past 0 to 6: 2, 1, 0, 6.
        emu.key(Emu.UP);
        emu.key(Emu.UP);
        emu.key(Emu.UP);
        assertEquals(6, emu.num("menuIndex"));

        emu.key(Emu.FIRE);
        assertEquals(18, emu.num("gameState"));
        // Entry 6 opens state 18 in mode 3. SOFT_RIGHT backs out, and FIRE then SOFT_LEFT closes
        // the game.
        assertEquals(3, emu.num("menuMode"));
        emu.key(Emu.SOFT_RIGHT);
        assertEquals(3, emu.num("gameState"));
        emu.key(Emu.FIRE);
        emu.key(Emu.SOFT_LEFT);
        assertTrue((Boolean) emu.get("closing"));
    }

    /** MainMIDlet's readers on this JVM: a chunk from a stream giving one byte a call, and the PNG CRC. */
    @Test
    public void chunkFromAShortReadingStreamAndPaletteCrc() throws Exception {
        Class midlet = Class.forName("Controller.MainMIDlet");
        // Read and skip move at most one byte per call, so the test passes only if readChunk
        // repeats both until the full length is done.
        InputStream trickle = new ByteArrayInputStream(new byte[]{9, 9, 1, 2, 3, 4}) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }

            public long skip(long n) {
                return super.skip(Math.min(n, 1));
            }
        };
        // the stream stands at the end of chunk 0; chunk 2 lies 2 bytes on
        Emu.field(midlet, "resourceStream").set(null, new DataInputStream(trickle));
        // Offsets 0, 2, 4, 8 give chunk 2 the bytes 4..7. The stream sits at 2, so the two 9s are
        // skipped and 1, 2, 3, 4 are read.
        Emu.field(midlet, "currentPath").set(null, "/packed");
        Emu.field(midlet, "currentIndex").set(null, 0);
        Emu.field(midlet, "offsets").set(null, new int[]{0, 2, 4, 8});
        Method readChunk = midlet.getDeclaredMethod("readChunk", String.class, int.class);
        readChunk.setAccessible(true);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, (byte[]) readChunk.invoke(null, "/packed", 2));

        Method crc32Update = midlet.getDeclaredMethod("crc32Update", byte.class, int.class);
        crc32Update.setAccessible(true);
        byte[] chunk = {'P', 'L', 'T', 'E', 0, 127, -128, -1};
        // The register starts at -1 (all ones) and is inverted at the end, the standard CRC-32
        // form. Bytes 127, -128 and -1 check that sign extension of a byte doesn't change the
        // result.
        int crc = -1;
        for (int i = 0; i < chunk.length; i++) {
            crc = (Integer) crc32Update.invoke(null, chunk[i], crc);
        }
        CRC32 expected = new CRC32();
        expected.update(chunk);
        // CRC32.getValue returns a long, so the cast keeps its low 32 bits for the int comparison.
        assertEquals((int) expected.getValue(), ~crc);
    }
}
