/*
 * Drives the launch sequence from map 0's console to map 80, then map 80's door and two battles,
 * using MapTest's helpers to place and walk the player. The long test follows one session through
 * the launch scene, star map, planet lock and mosaic. It waits on state fields because these
 * stages advance over time rather than on keys. onMap80 skips that sequence by loading map 80
 * directly and closing its arrival talk, so the later tests start in that map's state 7. type
 * steers the keypad cursor to a cell and presses it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The console's launch, the star map, the mosaic, map 80's password door, quest battle and boss. */
public class LaunchTest {

    /**
     * The returned array is the game's own. Writes into it, as the test does for planet 2, change
     * what the game sees next.
     */
    static int[][] planets(Emu emu) throws Exception {
        return (int[][]) emu.get("planets");
    }

    /**
     * Every wait here loops until a field matches, so the timeout ends a test whose state never
     * arrives.
     */
    @Test(timeout = 120000)
    public void launchStarMapLockAndMosaicOntoMap80() throws Exception {
        Emu emu = MapTest.newGame(240, 320);
        MapTest.place(emu, 164, 70, 0);
        emu.key(Emu.FIRE);                                  // the console
        // Confirming the launch question moves the game to state 10.
        emu.key(Emu.SOFT_LEFT);                             // 是否启动飞船？ 是
        assertEquals(10, emu.num("gameState"));
        // Sampled twice, 300 ms apart, to show the stripes move.
        int x = ((int[][]) emu.get("stripeLayout"))[0][5];
        Thread.sleep(300);
        assertTrue(((int[][]) emu.get("stripeLayout"))[0][5] != x);   // the layers scroll
        // The talk runs in state 8 over state 10, which previousState records. Closing the talk
        // returns to 10.
        emu.waitFor("gameState", 8);                        // a talk over the launch scene
        assertEquals(10, emu.num("previousState"));
        // Each talk is closed only after dialogOpenStep reaches 3.
        emu.waitFor("dialogOpenStep", 3);
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);
        assertEquals(10, emu.num("gameState"));
        emu.waitFor("gameState", 13);
        assertEquals(1, emu.num("zoomingIn"));
        emu.waitFor("zoomingIn", 0);
        // Once the zoom ends, the view spans the full 240-pixel screen width.
        assertEquals(240, emu.num("viewWidth"));
        int[][] p = planets(emu);
        int count = p[2][1];
        Thread.sleep(400);
        assertTrue(planets(emu)[2][1] < count);            // the counters run down
        // Dropping planet 2's counter to 1 makes it run out. After 400 ms it holds a new value
        // above 30.
        planets(emu)[2][2] = 1;                             // planet 2 about to be missed
        Thread.sleep(400);
        assertTrue(planets(emu)[2][2] > 30);                // searched again
        // only the key of a planet below 10 locks it
        while (planets(emu)[2][0] >= 10) {
            emu.key('0' + planets(emu)[4][0]);
            assertEquals(0, planets(emu)[3][0]);
        }
        int key = planets(emu)[4][0];
        // key % 9 + 1 always differs from key for 0..9: 3 gives 4 and 9 gives 1. So this press is
        // a wrong digit and must not lock.
        emu.key('0' + (key % 9) + 1);
        assertEquals(0, planets(emu)[3][0]);
        // The right digit sets planets[3][0] to 1 and starts zooming out.
        emu.key('0' + key);
        assertEquals(1, planets(emu)[3][0]);
        assertEquals(1, emu.num("zoomingOut"));
        emu.waitFor("gameState", 17);                       // the mosaic clears
        int[][] tiles = (int[][]) emu.get("mosaicTiles");
        // The mosaic has 30 tiles, and mosaicLeft falls over time.
        assertEquals(30, tiles.length);
        int left = emu.num("mosaicLeft");
        Thread.sleep(300);
        assertTrue(emu.num("mosaicLeft") < left);
        emu.waitFor("mapId", 80);
        emu.waitFor("gameState", 8);                        // map 80's arrival talk
        emu.waitFor("dialogOpenStep", 3);
        emu.key(Emu.FIRE);
        emu.waitFor("gameState", 7);
        // Arriving on map 80 sets tasks[3] to 1.
        assertEquals(1, ((int[]) emu.get("tasks"))[3]);
    }

    /** Map 80, its arrival talk done. */
    static Emu onMap80(int width, int height) throws Exception {
        Emu emu = MapTest.newGame(width, height);
        emu.call("loadMap", 80, -1, -1);
        emu.waitFor("gameState", 8);
        emu.waitFor("dialogOpenStep", 3);
        emu.key(Emu.FIRE);
        emu.waitFor("gameState", 7);
        return emu;
    }

    /**
     * Both loops only move down or right, so a row or column before the current one is reached
     * only by the cursor wrapping round. Typing S then T relies on that wrap.
     */
    static void type(Emu emu, int row, int column) throws Exception {
        while (emu.num("keyRow") != row) {
            emu.key(Emu.DOWN);
        }
        while (emu.num("keyColumn") != column) {
            emu.key(Emu.RIGHT);
        }
        emu.key(Emu.FIRE);
    }

    @Test(timeout = 120000)
    public void passwordDoorAndQuestBattleTasks() throws Exception {
        Emu emu = onMap80(176, 220);
        MapTest.place(emu, 132, 100, 3);                    // beside the panel
        emu.key(Emu.FIRE);
        emu.waitFor("gameState", 8);
        emu.waitFor("dialogOpenStep", 3);
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);
        emu.waitFor("gameState", 14);
        emu.waitFor("zoomingIn", 0);
        // SOFT_RIGHT on the keypad shows a hint, and FIRE closes it before typing starts.
        emu.key(Emu.SOFT_RIGHT);                            // 提示
        assertTrue(((String) emu.get("dialogTexts.0.text")).indexOf("提示") >= 0);
        emu.key(Emu.FIRE);
        type(emu, 0, 0);                                    // Q
        type(emu, 0, 1);                                    // W
        // '1' removes the last letter. Empty places read as '1', so Q alone gives Q111.
        emu.key('1');                                       // deletes the W
        assertEquals("Q111", new String((char[]) emu.get("inputChars")));
        type(emu, 0, 1);
        type(emu, 0, 2);
        // The fourth letter submits the word. A wrong word clears the input to 1111 and leaves
        // door actor 2 closed at frame 0.
        type(emu, 0, 3);                                    // QWER: wrong
        assertEquals("口令错误", emu.get("dialogTexts.0.text"));
        assertEquals("1111", new String((char[]) emu.get("inputChars")));
        assertEquals(0, emu.num("actors.2.frameIndex"));
        emu.key(Emu.FIRE);
        type(emu, 1, 1);                                    // S
        type(emu, 0, 4);                                    // T
        type(emu, 1, 0);                                    // A
        type(emu, 0, 3);                                    // R
        // STAR opens the door at once. The map state and flags[3] follow.
        assertEquals(1, emu.num("actors.2.frameIndex"));    // the door opens
        emu.waitFor("gameState", 7);
        assertEquals(1, ((int[]) emu.get("flags"))[3]);
        // Saving and then loading slot 0 keeps the door at frame 1.
        emu.call("saveGame", 0);                            // a saved game keeps the door open
        emu.call("loadGame", 0);
        emu.waitFor("gameState", 7);
        assertEquals(1, emu.num("actors.2.frameIndex"));
        MapTest.place(emu, 156, 100, 3);
        MapTest.walk(emu, Emu.RIGHT, 600);
        assertTrue(emu.num("player.posX") > 170);           // through the door

        MapTest.place(emu, 228, 68, 3);                     // the quest encounter
        // RIGHT is held until battle state 12 begins, then released.
        emu.press(Emu.RIGHT);
        emu.waitFor("gameState", 12);
        emu.release(Emu.RIGHT);
        assertEquals(1, emu.num("questBattle"));
        assertEquals(3, emu.num("fighterCount"));
        // Both enemies at 1 hp keep the fight short.
        emu.set("fighters.1.hp", 1);
        emu.set("fighters.2.hp", 1);
        BattleTest.fight(emu);
        // Winning the quest battle sets tasks 5 and 6 to 2 and adds the completed entry to the
        // quest log.
        assertEquals(2, ((int[]) emu.get("tasks"))[5]);
        assertEquals(2, ((int[]) emu.get("tasks"))[6]);
        assertTrue(((String) emu.get("questLog.text")).indexOf("#击败星球守卫（完成）#") >= 0);
    }

    @Test(timeout = 120000)
    public void bossStopsAtAThirdOfItsHp() throws Exception {
        Emu emu = onMap80(240, 320);
        MapTest.place(emu, 260, 228, 3);
        emu.key(Emu.FIRE);
        emu.waitFor("gameState", 8);
        emu.waitFor("dialogOpenStep", 3);
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);
        emu.waitFor("gameState", 12);
        assertEquals(1, emu.num("bossScene"));
        assertEquals(8, emu.num("fighters.1.shape"));
        int maxHp = emu.num("fighters.1.maxHp");
        // The boss is left one hit point above a third of its max. With maxHp 900 it gets 301, and
        // the fight ends with bossHp at 300 rather than at zero. The player's 9999 hp keeps them
        // alive.
        emu.set("fighters.1.hp", maxHp / 3 + 1);
        emu.set("fighters.0.hp", 9999);
        BattleTest.fight(emu);
        assertEquals(maxHp / 3, emu.num("bossHp"));
        // After the fight the boss's script keeps running into a talk, then the end screen in
        // state 18.
        assertEquals(1, emu.num("scriptActive"));           // the boss's event goes on
        int points = ((int[]) emu.get("skillPoints"))[0];
        emu.waitFor("gameState", 8);
        emu.waitFor("dialogOpenStep", 3);
        emu.key(Emu.FIRE);
        emu.waitFor("gameState", 18);                       // the chapter's end screen
        // The chapter end grants 2 part points.
        assertEquals(points + 2, ((int[]) emu.get("skillPoints"))[0]);
        // 36 * 8 + 4 = 292, the centre of tile column 36.
        assertEquals(36 * 8 + 4, emu.num("actors.4.posX"));  // the boss walked off
        // SOFT_RIGHT leaves the end screen for the map, with flags[4] set.
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("gameState", 7);
        assertEquals(1, ((int[]) emu.get("flags"))[4]);
    }
}
