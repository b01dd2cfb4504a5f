/*
 * Exercises the in-map game menu through the Emu driver: each step sends one key, then reads game
 * fields by their dotted path to check the state that key left. The first test moves through the
 * pages left to right in one session, so every check depends on the cursor position and the points
 * left by the steps before it. The second test saves into a slot and quits. It then loads that
 * slot in a fresh emulator and compares the result with the fields captured before quitting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The game menu on the map: status and items, tasks, parts, options, and the save slots. */
public class GameMenuTest {

    @Test
    public void pagesPotionTasksAndParts() throws Exception {
        Emu emu = MapTest.newGame(176, 220);
        emu.set("player.hp", 50);
        // SOFT_LEFT on the map opens the menu in state 11, on page 0.
        emu.key(Emu.SOFT_LEFT);
        assertEquals(11, emu.num("gameState"));
        assertEquals(0, emu.num("uiSprite.sequenceIndex"));
        emu.key(Emu.FIRE);                                  // a healing item
        // Starting from the 50 set above, using the item leaves hp at exactly 150.
        assertEquals(150, emu.num("player.hp"));
        // A new game holds two items, so one use leaves a row of length 1.
        assertEquals(1, ((int[][]) emu.get("inventory"))[0].length);
        emu.key(Emu.FIRE);                                  // the message page

        emu.key(Emu.RIGHT);
        // The page index and the sprite sequence index move together.
        assertEquals(1, emu.num("pageIndex"));
        assertEquals(1, emu.num("uiSprite.sequenceIndex"));
        // Completing task 5 adds its entry to the quest log, giving two entries. Each DOWN drops
        // the first entry shown.
        emu.call("setTask", 5, true);
        assertEquals("熟悉基地/#击败星球守卫（完成）#", emu.get("questLog.text"));
        emu.key(Emu.DOWN);
        assertEquals("#击败星球守卫（完成）#", emu.get("questLog.text"));
        // taskScroll stops at 1, the last entry, instead of moving past it.
        emu.key(Emu.DOWN);                                  // no further
        assertEquals(1, emu.num("taskScroll"));
        emu.key(Emu.UP);
        assertEquals(0, emu.num("taskScroll"));

        emu.key(Emu.RIGHT);                                 // parts
        int maxHp = emu.num("player.maxHp");
        int exp = emu.num("player.exp");
        // The purchase is checked only after the second FIRE. A new game starts with 3 points, so
        // one bought level leaves 2.
        emu.key(Emu.FIRE);                                  // part 0, level 1 for 1 point
        emu.key(Emu.FIRE);
        assertEquals(2, ((int[]) emu.get("skillPoints"))[0]);
        assertEquals(1, ((int[][]) emu.get("upgradeLevels"))[0][0]);
        // This uses integer arithmetic: a max hp of 300 would become 330, and any fraction is cut
        // off.
        assertEquals(maxHp * 110 / 100, emu.num("player.maxHp"));
        // Buying spends part points only, never experience.
        assertEquals(exp, emu.num("player.exp"));
        assertEquals(1, ((int[][]) emu.get("upgradeLevels"))[1][2]);   // its links are open
        assertEquals(1, ((int[][]) emu.get("upgradeLevels"))[1][3]);
        // Two DOWN steps move the cursor from part 0 to part 2.
        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);
        emu.key(Emu.FIRE);                                  // part 2 for 1 point: attack shows +5
        emu.key(Emu.FIRE);
        // The 2 points left, minus 1 for part 2, leave 1.
        assertEquals(1, ((int[]) emu.get("skillPoints"))[0]);
        assertEquals(5, ((int[][][]) emu.get("upgradeTable"))[2][0][17]);
        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);
        // Part 4 isn't opened by part 0's links, so FIRE shows a message instead of buying. The
        // next FIRE closes it.
        emu.key(Emu.FIRE);                                  // part 4 is still locked
        assertEquals("尚未解锁", emu.get("dialogTexts.0.text"));
        emu.key(Emu.FIRE);
        emu.key(Emu.UP);
        emu.key(Emu.UP);
        // With 1 point left, level 2 of part 2 at a cost of 2 is refused, and its level stays 1.
        emu.key(Emu.FIRE);                                  // part 2, level 2 costs 2
        assertEquals("零件点数不足", emu.get("dialogTexts.0.text"));
        emu.key(Emu.FIRE);
        assertEquals(1, ((int[][]) emu.get("upgradeLevels"))[0][2]);

        emu.key(Emu.RIGHT);                                 // options: music, main menu
        emu.key(Emu.DOWN);
        // Only a change is checked, not the new value.
        int music = emu.num("musicVolume");
        emu.key(Emu.FIRE);
        assertTrue(music != emu.num("musicVolume"));
        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);
        // After two more DOWN steps, FIRE leads to state 18. One SOFT_RIGHT backs out to the menu,
        // and a second leaves the menu for the map state 7.
        emu.key(Emu.FIRE);
        assertEquals(18, emu.num("gameState"));
        emu.key(Emu.SOFT_RIGHT);
        assertEquals(11, emu.num("gameState"));
        emu.key(Emu.SOFT_RIGHT);
        assertEquals(7, emu.num("gameState"));
        assertEquals(4, emu.num("uiSprite.sequenceIndex"));
    }

    @Test
    public void saveQuitRestartAndContinue() throws Exception {
        // This test runs on a 240x320 screen.
        Emu emu = MapTest.newGame(240, 320);
        // Moves the player off the start point, so the loaded position is a walked-to one.
        MapTest.walk(emu, Emu.DOWN, 600);
        // Level 9 and experience 7 differ from a new game's level 6, so the load check can tell
        // them apart.
        emu.call("player.setLevel", 9);
        emu.set("player.exp", 7);
        emu.key(Emu.SOFT_LEFT);
        emu.key(Emu.FIRE);                                  // use one item
        emu.key(Emu.FIRE);
        // Two RIGHT steps reach the parts page. The next RIGHT reaches options, whose first entry
        // saves.
        emu.key(Emu.RIGHT);
        emu.key(Emu.RIGHT);
        emu.key(Emu.FIRE);                                  // buy part 0
        emu.key(Emu.FIRE);
        emu.key(Emu.RIGHT);
        emu.key(Emu.FIRE);                                  // save
        assertEquals(5, emu.num("gameState"));
        // Slot 2 is still empty before the save.
        assertEquals("空", ((String[][]) emu.get("slotTexts"))[2][0]);
        emu.key(Emu.UP);
        emu.key(Emu.FIRE);                                  // slot 2
        assertEquals("存档成功", emu.get("dialogTexts.0.text"));
        // After the save, the slot shows the map name and state 1.
        assertEquals("基地", ((String[][]) emu.get("slotTexts"))[2][0]);
        assertEquals(1, ((int[]) emu.get("slotStates"))[2]);
        emu.key(Emu.FIRE);
        // Captured after the save so they can be compared once the slot is loaded.
        int x = emu.num("player.posX"), y = emu.num("player.posY");
        int maxHp = emu.num("player.maxHp");
        // SOFT_RIGHT leaves the slot list. The fourth entry on options, confirmed with SOFT_LEFT,
        // lands on the main menu in state 3.
        emu.key(Emu.SOFT_RIGHT);
        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);
        emu.key(Emu.FIRE);                                  // main menu?
        emu.key(Emu.SOFT_LEFT);
        assertEquals(3, emu.num("gameState"));
        // UP from the first main-menu entry wraps to the last one, which exits.
        emu.key(Emu.UP);
        emu.key(Emu.FIRE);
        emu.key(Emu.SOFT_LEFT);                             // 退出游戏 -> 是
        assertTrue((Boolean) emu.get("closing"));

        // A fresh emulator, so only the saved slot carries the earlier state.
        emu = Emu.toMainMenu(240, 320);
        emu.key(Emu.DOWN);
        emu.key(Emu.FIRE);                                  // 继续游戏
        assertEquals(5, emu.num("gameState"));
        emu.key(Emu.DOWN);
        // Loading an empty slot does nothing, and the slot list stays open.
        emu.key(Emu.FIRE);                                  // slot 1 is empty: nothing
        assertEquals(5, emu.num("gameState"));
        emu.key(Emu.DOWN);
        emu.key(Emu.FIRE);
        emu.waitFor("gameState", 7);
        // Positions come back snapped to the centre of their 8-pixel tile: x 133 gives 128 | 4 =
        // 132.
        assertEquals(x & ~7 | 4, emu.num("player.posX"));
        assertEquals(y & ~7 | 4, emu.num("player.posY"));
        assertEquals(9, emu.num("player.level"));
        assertEquals(7, emu.num("player.exp"));
        // maxHp includes part 0's bonus, so the upgrade is restored along with it.
        assertEquals(maxHp, emu.num("player.maxHp"));
        assertEquals(1, ((int[][]) emu.get("inventory"))[0].length);
        assertEquals(1, ((int[][]) emu.get("upgradeLevels"))[0][0]);
        assertEquals(2, ((int[]) emu.get("skillPoints"))[0]);
        assertEquals(1, ((int[]) emu.get("flags"))[2]);
        // The quest log holds only the first task, as it did at save time.
        assertEquals("熟悉基地", emu.get("questLog.text"));
    }
}
