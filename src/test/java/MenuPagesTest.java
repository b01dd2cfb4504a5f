/*
 * Opens help from the main menu and checks that its three tabs wrap both ways. It also checks that
 * a held DOWN scrolls and stops on release, then opens the about page and returns.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 游戏帮助 (tabs, held scrolling) and 关于游戏 on the main menu, at 176x220. */
public class MenuPagesTest {

    @Test
    public void helpTabsScrollAndAboutPage() throws Exception {
        Emu emu = Emu.toMainMenu(176, 220);
        // Four DOWN steps reach help, which opens in state 4.
        for (int i = 0; i < 4; i++) {
            emu.key(Emu.DOWN);
        }
        emu.key(Emu.FIRE);
        emu.waitFor("gameState", 4);
        emu.key(Emu.RIGHT);
        assertEquals(1, emu.num("tabIndex"));
        // LEFT from tab 1 goes to 0, then wraps to 2. RIGHT from 2 wraps to 0.
        emu.key(Emu.LEFT);
        emu.key(Emu.LEFT);
        assertEquals(2, emu.num("tabIndex"));
        emu.key(Emu.RIGHT);
        assertEquals(0, emu.num("tabIndex"));
        int top = emu.num("listScrollY");
        emu.press(Emu.DOWN);
        Thread.sleep(600);
        assertTrue(emu.num("listScrollY") < top);
        emu.release(Emu.DOWN);
        assertEquals(0, emu.num("scrollSpeed"));
        emu.key(Emu.SOFT_RIGHT);
        assertEquals(3, emu.num("gameState"));

        // One DOWN from help reaches the about page: state 18, mode 2.
        emu.key(Emu.DOWN);
        emu.key(Emu.FIRE);
        assertEquals(18, emu.num("gameState"));
        assertEquals(2, emu.num("menuMode"));
        emu.key(Emu.SOFT_RIGHT);
        assertEquals(3, emu.num("gameState"));
    }
}
