import static org.junit.Assert.*;

import org.junit.Test;

/** 新的游戏 and map 0: loading, walking, collisions, camera and the actors' own behaviour. */
public class MapTest {

    /** 新的游戏, skipping the story crawl and closing map 0's notice. */
    static Emu newGame(int width, int height) throws Exception {
        Emu emu = Emu.toMainMenu(width, height);
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);
        emu.waitFor("showNotice", 1);
        emu.key(Emu.FIRE);
        emu.waitFor("gameState", 7);
        return emu;
    }

    /** The actor of the map at row index i (rows as in tools/gen_resources.py). */
    static String actor(int i) {
        return "actors." + i;
    }

    static void place(Emu emu, int x, int y, int direction) throws Exception {
        emu.set("player.posX", x);
        emu.set("player.posY", y);
        emu.call("player.setFrame", direction);
        Thread.sleep(200);
    }

    static void walk(Emu emu, int key, int millis) throws Exception {
        emu.press(key);
        Thread.sleep(millis);
        emu.release(key);
    }

    @Test
    public void newGameLoadsMap0StepByStep() throws Exception {
        Emu emu = Emu.toMainMenu(240, 320);
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);                                  // past the story crawl
        assertEquals(6, emu.num("gameState"));
        assertTrue(emu.num("loadProgress") < emu.num("loadTotal"));
        emu.waitFor("showNotice", 1);
        assertEquals(6, emu.num("player.level"));
        assertEquals(3, ((int[]) emu.get("skillPoints"))[0]);
        assertEquals(2, ((int[][]) emu.get("inventory"))[0].length);
        assertEquals(50, ((byte[][]) emu.get("collisionGrid")).length);
        assertEquals(480, emu.num("map.frameWidth"));
        assertEquals(11, emu.num("actorCount"));
    }

    @Test
    public void walkStopCameraAndSky() throws Exception {
        Emu emu = newGame(176, 220);
        int y = emu.num("player.posY");
        walk(emu, Emu.DOWN, 1500);
        int moved = emu.num("player.posY");
        assertTrue(moved > y + 40);
        Thread.sleep(200);
        assertEquals(moved, emu.num("player.posY"));
        assertEquals(0, emu.num("player.velY"));
        // the camera follows the player and stays inside the map
        assertEquals(110 - moved, emu.num("map.screenY"));
        assertEquals(emu.num("map.screenY"), emu.num("cameraY"));
        assertEquals(0, emu.num("map.screenX"));
        walk(emu, Emu.DOWN, 6000);
        assertEquals(220 - 400, emu.num("map.screenY"));
        int sky = emu.num("skyOffsetX");
        Thread.sleep(300);
        assertTrue(emu.num("skyOffsetX") != sky);
        // the draw order follows y
        int[] order = (int[]) emu.get("actorOrder");
        for (int i = 1; i < order.length; i++) {
            assertTrue(emu.num(actor(order[i - 1]) + ".posY") <= emu.num(actor(order[i]) + ".posY"));
        }
    }

    @Test
    public void wallsAndBlockingActorsStopThePlayer() throws Exception {
        Emu emu = newGame(240, 320);
        walk(emu, Emu.LEFT, 1500);
        int x = emu.num("player.posX");                     // wall column 0 ends at x 7, footprint 6
        assertTrue(x - 6 > 7 && x - 6 - 4 <= 7);
        walk(emu, Emu.RIGHT, 1500);                         // into the NPC
        int npc = emu.num(actor(1) + ".posX");
        assertTrue(emu.num("player.posX") < npc);
        assertTrue(emu.num("player.posX") + 6 >= npc - 6 - 4);
        assertSame(emu.get(actor(1)), emu.get("player.nearestTarget"));
        assertEquals(1, emu.num(actor(1) + ".inReach"));
    }

    @Test
    public void sidestepsRoundACorner() throws Exception {
        Emu emu = newGame(240, 320);
        // below the left edge of the pillar (tiles 14..17): up is blocked, up-left is free
        place(emu, 110, 160, 0);
        walk(emu, Emu.UP, 1200);
        assertTrue(emu.num("player.posY") < 112);
        assertTrue(emu.num("player.posX") < 110 - 8 + 4);
        // straight below the middle of the pillar: both diagonals are blocked, so it stops
        place(emu, 128, 160, 0);
        walk(emu, Emu.UP, 1000);
        assertEquals(128, emu.num("player.posX"));
        assertEquals(152, emu.num("player.posY"));
    }

    @Test
    public void pickUpSwitchDoorConsoleAndMover() throws Exception {
        Emu emu = newGame(240, 320);
        place(emu, 68, 140, 1);
        walk(emu, Emu.DOWN, 300);                           // beside the pick-up: its marker shows
        assertEquals(1, emu.num(actor(5) + ".inReach"));
        emu.key(Emu.FIRE);
        assertEquals(1, emu.num(actor(5) + ".dead"));
        assertEquals(0, emu.num(actor(5) + ".active"));

        assertEquals(1, emu.num(actor(4) + ".blocking"));   // the door
        place(emu, 212, 196, 3);                            // facing the switch
        emu.key(Emu.FIRE);
        assertEquals(1, emu.num(actor(3) + ".dead"));
        assertEquals(1, emu.num(actor(4) + ".frameIndex"));
        assertEquals(0, emu.num(actor(4) + ".blocking"));
        place(emu, 228, 172, 3);
        walk(emu, Emu.RIGHT, 800);
        assertTrue(emu.num("player.posX") > 250);           // through the open door

        place(emu, 164, 70, 0);                             // below the console, facing it
        emu.key(Emu.FIRE);
        assertEquals(1, emu.num("switchUsed"));
        assertEquals(1, emu.num("askLaunch"));
        emu.key(Emu.SOFT_RIGHT);
        assertEquals(0, emu.num("askLaunch"));
        assertEquals(0, emu.num("switchUsed"));

        int x = emu.num(actor(6) + ".posX");               // the mover walks right and back
        Thread.sleep(400);
        assertTrue(emu.num(actor(6) + ".posX") > x);
        for (int i = 0; i < 100 && emu.num(actor(6) + ".velX") > 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(emu.num(actor(6) + ".velX") < 0);
        assertTrue(emu.num(actor(6) + ".posX") <= 44 + 12 * 8);     // it turned at its 12 tiles
    }

    @Test
    public void encounterZoneTrapAndTurretStartTheEvent() throws Exception {
        Emu emu = newGame(240, 320);
        emu.set(actor(10) + ".linkA", -1);                  // a turret with only its second enemy
        emu.call(actor(10) + ".sendState");
        short[] second = (short[]) emu.get("pendingScript");
        assertEquals(9, second.length);
        assertEquals(5, second[5]);
        assertEquals(4, second[8]);
        place(emu, 340, 172, 3);
        walk(emu, Emu.RIGHT, 900);                          // into the zone at (364, 172)
        assertEquals(2, emu.num("player.frameIndex") / 4);  // hit pose
        assertSame(emu.get(actor(8)), emu.get("player.attackerRef"));
        short[] roster = (short[]) emu.get("pendingScript");
        assertEquals(9, roster.length);
        assertEquals(1, roster[1]);                         // the player's hero
        assertEquals(3, roster[5]);                         // shape 3, level 2
        assertEquals(2, roster[8]);
        emu.waitFor("gameState", 9);

        emu = newGame(240, 320);
        place(emu, 324, 292, 1);                            // onto the trap
        emu.waitFor("triggerCount", 1);
        assertEquals(2, emu.num(actor(9) + ".frameIndex"));
        assertSame(emu.get(actor(9)), emu.get("player.attackerRef"));
        assertEquals(9, ((short[]) emu.get("pendingScript")).length);

        emu = newGame(240, 320);
        place(emu, 452 - 60, 52 + 60, 1);                   // on the turret's aim line
        for (int i = 0; i < 100 && emu.get("player.attackerRef") == null; i++) {
            Thread.sleep(20);
        }
        assertSame(emu.get(actor(10)), emu.get("player.attackerRef"));
        assertEquals(2, emu.num("player.frameIndex") / 4);
        assertEquals(13, ((short[]) emu.get("pendingScript")).length);
    }
}
