import static org.junit.Assert.*;

import org.junit.Test;

/** Battle: encounter flash, turns, attack, skill, item, damage, win, loss, trial cap and shop. */
public class BattleTest {

    /** A new game, walked into map 0's encounter zone until the battle is up. */
    static Emu battle(int width, int height) throws Exception {
        Emu emu = MapTest.newGame(width, height);
        MapTest.place(emu, 340, 172, 3);
        emu.press(Emu.RIGHT);
        emu.waitFor("gameState", 9);
        emu.release(Emu.RIGHT);
        emu.waitFor("gameState", 12);
        return emu;
    }

    /** Attacks on each of the player's turns until a message is up or the battle is left, and that tick is over. */
    static void fight(Emu emu) throws Exception {
        while (emu.num("gameState") == 12 && emu.get("dialogTexts") == null) {
            if (emu.num("battlePhase") == 1 && emu.num("currentFighter.kind") == 0) {
                emu.key(Emu.FIRE);
                emu.key(Emu.FIRE);
            }
            Thread.sleep(50);
        }
        // the tick that put up the first page goes on to end the battle: let it finish
        int tick = emu.num("tickCount");
        while (emu.num("tickCount") == tick) {
            Thread.sleep(20);
        }
    }

    /** Waits for the player's turn (the command bar). */
    static void playerTurn(Emu emu) throws Exception {
        emu.waitFor("battlePhase", 1);
        assertSame(emu.get("playerFighter"), emu.get("currentFighter"));
    }

    @Test(timeout = 120000)
    public void encounterFlashTurnsDamageAndVictory() throws Exception {
        Emu emu = MapTest.newGame(240, 320);
        MapTest.place(emu, 340, 172, 3);
        emu.press(Emu.RIGHT);
        emu.waitFor("gameState", 9);
        emu.release(Emu.RIGHT);
        assertTrue(emu.num("flashCount") > 0);
        emu.waitFor("gameState", 12);
        assertEquals(1, emu.num("allyCount"));
        assertEquals(2, emu.num("fighterCount"));
        assertEquals(1, emu.num("fighters.1.kind"));
        assertEquals(3, emu.num("fighters.1.shape"));
        assertEquals(240 - 30, emu.num("fighters.1.animation.anchorX"));   // mirrored slot

        // turn order: the first full gauge acts
        emu.set("gaugePaused", true);
        emu.set("fighters.0.gauge", 0);
        emu.set("fighters.1.gauge", 500);
        emu.set("gaugePaused", false);
        Thread.sleep(200);
        assertSame(emu.get("fighters.1"), emu.get("currentFighter"));
        assertEquals(2, emu.num("battlePhase"));

        // attack: the damage lands when its number has risen
        playerTurn(emu);
        int hp = emu.num("fighters.1.hp");
        emu.key(Emu.FIRE);
        assertEquals(1, emu.num("selectingTarget"));
        emu.key(Emu.FIRE);
        int damage = -emu.num("fighters.1.pendingDamage");
        assertTrue(damage >= 70 * 90 / 100 && damage <= 70 * 110 / 100);
        assertEquals(hp, emu.num("fighters.1.hp"));
        emu.waitFor("fighters.1.popupTimer", 0);
        assertEquals(Math.max(0, hp - damage), emu.num("fighters.1.hp"));

        fight(emu);
        // 战斗胜利！, the exp (31 for a level 2 enemy, doubled in the trial), then the level-up
        Object[] pages = (Object[]) emu.get("dialogTexts");
        assertEquals(3, pages.length);
        assertEquals("获得62点经验值", emu.get("dialogTexts.1.text"));
        assertEquals(8, emu.num("player.level"));             // level 6 needs 30, twice over
        assertEquals(2, emu.num("player.exp"));
        assertEquals(1, emu.num("fighters.0.finished"));
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);
        emu.key(Emu.SOFT_LEFT);
        emu.waitFor("gameState", 7);
        assertEquals(1, emu.num("actors.8.dead"));            // the zone is gone
        assertEquals(0, emu.num("player.frameIndex") / 4);    // out of the hit pose
        assertNull(emu.get("pendingScript"));
    }

    @Test(timeout = 120000)
    public void skillItemShopAndDefeat() throws Exception {
        Emu emu = battle(176, 220);
        // a skill costs power and hits the chosen enemy
        playerTurn(emu);
        emu.key(Emu.RIGHT);
        emu.key(Emu.FIRE);
        assertEquals(1, emu.num("choosingSkill"));
        emu.key(Emu.DOWN);
        assertEquals(1, emu.num("skillCursor"));
        int power = emu.num("fighters.0.power");
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);
        assertTrue(emu.num("fighters.1.pendingDamage") < 0 || emu.num("fighters.1.hp") < emu.num("fighters.1.maxHp"));
        emu.waitFor("fighters.0.popupTimer", 0);
        assertEquals(power - 20, emu.num("fighters.0.power"));

        // an item heals the fighter and leaves the inventory
        playerTurn(emu);
        emu.set("fighters.0.hp", 50);
        int speed = emu.num("fighters.1.speed");
        emu.set("fighters.1.speed", 0);                     // the enemy waits
        emu.set("fighters.1.gauge", 0);
        emu.key(Emu.RIGHT);
        emu.key(Emu.RIGHT);
        emu.key(Emu.FIRE);
        assertEquals(1, emu.num("choosingItem"));
        emu.key(Emu.FIRE);
        assertEquals(1, ((int[][]) emu.get("inventory"))[0].length);
        emu.waitFor("fighters.0.popupTimer", 0);
        assertEquals(150, emu.num("fighters.0.hp"));
        emu.set("fighters.1.speed", speed);

        // the shop refuses a purchase without coins
        emu.waitFor("battlePhase", 0);
        emu.key(Emu.SOFT_RIGHT);
        assertEquals(16, emu.num("gameState"));
        emu.key(Emu.DOWN);
        assertEquals(1, emu.num("shopCursor"));
        emu.key(Emu.FIRE);
        assertEquals("宇宙币不足！", emu.get("dialogTexts.0.text"));
        emu.key(Emu.FIRE);
        assertEquals(1, ((int[][]) emu.get("inventory"))[0].length);
        emu.key(Emu.SOFT_RIGHT);
        assertEquals(12, emu.num("gameState"));

        // defeat: 战斗失败！, then the failed screen, then the main menu
        emu.set("fighters.0.hp", 1);
        emu.set("fighters.1.maxHp", 9999);                 // a landing hit clamps hp to maxHp
        emu.set("fighters.1.hp", 9999);
        fight(emu);
        assertEquals("战斗失败！", emu.get("dialogTexts.0.text"));
        assertEquals(1, emu.num("battleLost"));
        // an enemy's turn that ends under the message (two enemies) gives no one the next turn
        emu.set("fighters.1.gauge", 500);
        emu.set("gaugePaused", false);
        Thread.sleep(1000);
        int tick = emu.num("tickCount");
        Thread.sleep(300);
        assertTrue(emu.num("tickCount") > tick);
        emu.key(Emu.FIRE);
        assertEquals(15, emu.num("gameState"));
        emu.key(Emu.SOFT_LEFT);
        assertEquals(3, emu.num("gameState"));
    }

    @Test(timeout = 120000)
    public void aBlowLandingAfterTheWinJudgesNoMore() throws Exception {
        Emu emu = battle(240, 320);
        playerTurn(emu);
        emu.set("fighters.1.hp", 1);
        emu.set("fighters.0.hp", 1);
        emu.set("fighters.1.gauge", 499);                   // it strikes while the player's blow is on its way
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);
        emu.waitFor("battleOver", 1);
        emu.waitFor("fighters.0.hp", 0);                    // its blow lands after the win
        Thread.sleep(1500);
        assertEquals("战斗胜利！", emu.get("dialogTexts.0.text"));
        assertEquals(8, emu.num("player.level"));           // one win's 62 exp
        assertEquals(2, emu.num("player.exp"));
    }

    @Test(timeout = 120000)
    public void trialCapShowsScreen9InsteadOfLevel11() throws Exception {
        Emu emu = battle(240, 320);
        emu.call("player.setLevel", 10);
        emu.set("fighters.1.hp", 1);
        playerTurn(emu);
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);
        emu.waitFor("battleOver", 1);
        assertEquals(11, emu.num("newLevel"));
        assertEquals(10, emu.num("player.level"));
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);
        assertEquals(18, emu.num("gameState"));
        assertTrue(((String) emu.get("menuText.text")).indexOf("试玩版") >= 0);
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("gameState", 7);
        assertEquals(10, emu.num("player.level"));
    }
}
