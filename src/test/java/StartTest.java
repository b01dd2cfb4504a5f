import static org.junit.Assert.*;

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
        assertEquals(0, emu.num("musicVolume"));

        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);
        assertEquals(2, emu.num("menuIndex"));
        emu.key(Emu.FIRE);
        assertTrue(emu.num("musicVolume") > 0);
        emu.key(Emu.FIRE);
        assertEquals(0, emu.num("musicVolume"));
        emu.key(Emu.UP);
        emu.key(Emu.UP);
        emu.key(Emu.UP);
        assertEquals(6, emu.num("menuIndex"));

        emu.key(Emu.FIRE);
        assertEquals(18, emu.num("gameState"));
        assertEquals(3, emu.num("menuMode"));
        emu.key(Emu.SOFT_RIGHT);
        assertEquals(3, emu.num("gameState"));
        emu.key(Emu.FIRE);
        emu.key(Emu.SOFT_LEFT);
        assertTrue((Boolean) emu.get("closing"));
    }
}
