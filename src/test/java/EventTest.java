/*
 * Drives the game in the headless emulator through Emu and checks event states by reading fields:
 * the new-game story crawl and map 0's entry notice, a paged talk with the NPC, a lift script that
 * carries the player and can be cut short, and the message box with the screen queued behind it.
 * Each test starts its own game, sends keys (each key call sleeps 200 ms afterwards) and polls
 * state with waitFor, so a step that needs loading or an animation is waited on rather than
 * checked at once.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import Controller.TextLayout;

/** Events: the story crawl, notices, talks, the message box and the script steps. */
public class EventTest {

    @Test
    public void newGameStoryCrawlThenMapAndItsNotice() throws Exception {
        Emu emu = Emu.toMainMenu(176, 220);
        emu.key(Emu.FIRE);
        assertEquals(9, emu.num("gameState"));
        assertEquals(1, emu.num("showStory"));
        // The crawl starts low and its Y falls while it rises, so a smaller value 300 ms later
        // shows it is moving.
        int y = emu.num("storyScrollY");
        Thread.sleep(300);
        assertTrue(emu.num("storyScrollY") < y);           // rising from the bottom
        emu.key(Emu.FIRE);                                  // skips it
        assertEquals(0, emu.num("showStory"));
        // Polled because the notice only comes up once the map has loaded.
        emu.waitFor("showNotice", 1);                       // map 0's entry event, after the loading
        assertEquals(9, emu.num("gameState"));
        assertEquals(0, emu.num("noticeId"));
        int top = emu.num("noticeScrollY");
        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);
        assertTrue(emu.num("noticeScrollY") < top);
        // Three ups after two downs must land exactly on the first value, so scrolling up stops at
        // the notice's top.
        emu.key(Emu.UP);
        emu.key(Emu.UP);
        emu.key(Emu.UP);
        assertEquals(top, emu.num("noticeScrollY"));
        emu.key(Emu.FIRE);
        emu.waitFor("gameState", 7);
        // Closing the notice sets flag 2 and marks task 0 done.
        assertEquals(1, ((int[]) emu.get("flags"))[2]);
        assertEquals(1, ((int[]) emu.get("tasks"))[0]);
        // entering map 0 again: the entry event skips its notice
        emu.call("loadMap", 0, -1, -1);
        emu.waitFor("gameState", 7);
        assertEquals(0, emu.num("showNotice"));
        assertEquals(0, emu.num("scriptActive"));
    }

    @Test
    public void talkWithTheNpcPageByPage() throws Exception {
        Emu emu = MapTest.newGame(240, 320);
        MapTest.walk(emu, Emu.RIGHT, 800);
        emu.display().keyPressed(Emu.FIRE);
        emu.display().keyPressed(Emu.FIRE);                // ignored while the box opens
        // Short sleep so the box is checked while it is still opening.
        Thread.sleep(100);
        assertEquals(8, emu.num("gameState"));
        assertEquals(7, emu.num("previousState"));
        assertEquals(0, emu.num("dialogIndex"));
        emu.waitFor("dialogOpenStep", 3);
        Thread.sleep(100);
        // The talk has four pages, since talks[0] holds three '$' separators; page 0 is spoken by
        // speaker 0 and page 1 by speaker 1.
        assertEquals(0, emu.num("speakerId"));
        int[] speakers = (int[]) emu.get("dialogSpeakers");
        assertEquals(4, speakers.length);
        emu.key(Emu.FIRE);
        assertEquals(1, emu.num("dialogIndex"));
        assertEquals(1, emu.num("speakerId"));
        emu.key(Emu.SOFT_LEFT);
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE);
        emu.waitFor("gameState", 7);
        assertNull(emu.get("dialogTexts"));
        // Task 2 is 启动飞船 in GameTextTable.tasks, so the quest log must show that name.
        assertEquals(1, ((int[]) emu.get("tasks"))[2]);
        assertTrue(((String) emu.get("questLog.text")).indexOf("启动飞船") >= 0);
    }

    @Test
    public void liftRideMovesWaitsAndCarriesThePlayer() throws Exception {
        Emu emu = MapTest.newGame(240, 320);
        MapTest.place(emu, 196, 324, 1);                    // on the lift (actor 7 at tile 24,40)
        Thread.sleep(200);
        int lift = emu.num("actors.7.posY");
        emu.key(Emu.FIRE);
        assertEquals(1, emu.num("scriptActive"));
        // Polls up to 100 times 50 ms for the lift to reach 45 * 8 + 4 = 364.
        for (int i = 0; i < 100 && emu.num("actors.7.posY") < 45 * 8 + 4; i++) {
            Thread.sleep(50);
        }
        assertEquals(45 * 8 + 4, emu.num("actors.7.posY"));
        // The player moves by the same distance as the lift.
        assertEquals(324 + (45 * 8 + 4 - lift), emu.num("player.posY"));
        emu.waitFor("gameState", 7);
        assertEquals(lift, emu.num("actors.7.posY"));
        assertEquals(324, emu.num("player.posY"));
        // an event that cuts the ride short (as the turret's battle does) stops the lift
        Thread.sleep(200);
        emu.key(Emu.FIRE);
        // Starts talk 1 while the ride is under way, so the event cuts the ride short.
        emu.call("startEvent", 1, 0);
        emu.waitFor("dialogOpenStep", 3);
        // Fire at most ten times, enough to page through the talk and return to the map.
        for (int i = 0; i < 10 && emu.num("gameState") != 7; i++) {
            emu.key(Emu.FIRE);
        }
        int stop = emu.num("actors.7.posY");
        int player = emu.num("player.posY");
        assertTrue(stop > lift && stop < 45 * 8 + 4);
        Thread.sleep(300);
        assertEquals(stop, emu.num("actors.7.posY"));
        assertEquals(player, emu.num("player.posY"));
        MapTest.walk(emu, Emu.LEFT, 400);
        assertTrue(emu.num("player.posX") < 196);
        assertEquals(stop, emu.num("actors.7.posY"));
    }

    @Test
    public void messagePagesTurnOnFireAndThenOpenTheScreen() throws Exception {
        Emu emu = MapTest.newGame(240, 320);
        // The second call appends its page, and openScreen(9) waits until both pages are closed.
        emu.call("showMessage", "一", 0, 17, false);
        emu.call("showMessage", "二", 0, 17, true);
        emu.call("openScreen", 9);                          // waits for the pages
        assertEquals(1, emu.num("gaugePaused"));
        assertEquals(7, emu.num("gameState"));
        emu.key(Emu.LEFT);                                  // other keys are ignored
        assertEquals(0, emu.num("dialogIndex"));
        assertEquals(0, emu.num("player.velX"));
        emu.key(Emu.FIRE);
        assertEquals(1, emu.num("dialogIndex"));
        // Soft left closes every remaining page at once, which then opens screen 9 in state 18.
        emu.key(Emu.SOFT_LEFT);
        assertNull(emu.get("dialogTexts"));
        assertEquals(0, emu.num("gaugePaused"));
        assertEquals(18, emu.num("gameState"));
        assertEquals(2, emu.num("menuMode"));
        emu.key(Emu.SOFT_RIGHT);
        assertEquals(7, emu.num("gameState"));
        // a new list replaces the old one, append adds a page to it
        emu.call("showMessage", "一", 0, 17, false);
        emu.call("showMessage", "二", 0, 17, false);
        assertEquals(1, ((Object[]) emu.get("dialogTexts")).length);
        // a line narrower than one character still takes that character: one line each
        final Object[] layout = new Object[1];
        final Font font = (Font) emu.get("font");
        // Runs on a daemon thread with a 5 s join, so a layout that never finishes leaves
        // layout[0] null and the test fails instead of hanging.
        Thread lay = new Thread() {
            public void run() {
                layout[0] = new TextLayout("一二", font, 1, 0);
            }
        };
        lay.setDaemon(true);
        lay.start();
        lay.join(5000);
        assertEquals(2, ((TextLayout) layout[0]).lineCount);
    }
}
