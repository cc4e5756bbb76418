/*
 * Plays a friendly match of Finland against Sweden on a headless phone started through Phone, and
 * stops the MIDlet after each test. Before each test the menus are walked to the face-off, and the
 * test waits until the game screen is the one on display. The tests press keys through the host's
 * display and read or set the game screen's private fields by reflection. They poll with timeouts
 * while the MIDlet's own loop runs on its own thread. One test plays a match to its result and
 * back to the title, one pauses it from the soft-key menu, and one pauses it as the phone does.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MatchTest
{
    Phone p;
    TournamentScreen game;

    @Before
    public void faceOff() throws Exception
    {
        // Phone.start resets the shared statics and returns only once the title screen is showing.
        p = Phone.start();
        game = p.game;
        p.match("Friendly match", "Finland", "Sweden");
        // The face-off can take a while to appear, so this waits up to 15 seconds for screenMode
        // to reach 0.
        p.until("screenMode", 0, 15000);
        assertSame(game, p.current());
    }

    @After
    public void end() throws Exception
    {
        p.stop();
    }

    /** Face-off pressed, and the puck dropped. */
    void play() throws Exception
    {
        // The key that starts the face-off; gameState 0 is taken as the puck being in play.
        p.press(Canvas.KEY_NUM5);
        Phone.until("the puck in play", () -> Phone.num(game, "gameState") == 0, 10000);
    }

    int skaterX() throws Exception
    {
        // Reads the centre X of the home skater at index activeSkater, the one the keys steer.
        RivalAi[] home = (RivalAi[]) Phone.get(game, "homeSkaters");
        return home[Phone.num(game, "activeSkater")].getCenterX();
    }

    /** The period clock, once it has stood still for a while. */
    int stoppedClock() throws Exception
    {
        // The short first sleep gives the pause time to take hold; two readings 300 ms apart that
        // are equal show that the clock has stopped.
        Thread.sleep(100);
        int clock = Phone.num(game, "periodTimer");
        Thread.sleep(300);
        assertEquals(clock, Phone.num(game, "periodTimer"));
        return clock;
    }

    void clockRuns(final int clock) throws Exception
    {
        // The period clock counts down, so a reading below the stopped value shows that it runs
        // again.
        Phone.until("the clock running", () -> Phone.num(game, "periodTimer") < clock, 5000);
    }

    @Test
    public void friendlyMatchIsPlayedToAResultAndReturnsToTheTitle() throws Exception
    {
        // After choosing Finland and then Sweden, the player's team is held as index 0 and the
        // opponent as index 1.
        assertEquals(0, Phone.num(game, "selectedPlayer"));
        assertEquals(1, Phone.num(game, "opponentPlayer"));
        play();

        int x = skaterX();
        // Pressed and released separately so that the key is held for a full second, unlike
        // Phone.press; a gain of more than 8 pixels counts as movement.
        p.display().keyPressed(Canvas.KEY_NUM6);
        Thread.sleep(1000);
        p.display().keyReleased(Canvas.KEY_NUM6);
        assertTrue("the controlled skater moves right", skaterX() > x + 8);

        // the puck left in the far goal mouth, the goalie's chance already taken
        for (int i = 0; i < 10 && Phone.num(game, "homeGoals") == 0; i++)
        {
            // Up to ten tries 300 ms apart, because the running loop may move the puck before it
            // scores. Position fields are in 1/16 pixels, so 106 << 4 is 1696, the point (106,
            // 54). The previous position equals the current one, so the puck stands still.
            Phone.set(game, "puckOwnerState", 100);
            Phone.set(game, "contactKind", 0);
            Phone.set(game, "saveTried", Boolean.TRUE);
            Phone.set(game, "puckX", 106 << 4);
            Phone.set(game, "puckY", 54 << 4);
            Phone.set(game, "puckPrevX", 106 << 4);
            Phone.set(game, "puckPrevY", 54 << 4);
            Thread.sleep(300);
        }
        assertTrue("the goal is counted", Phone.num(game, "homeGoals") >= 1);

        // Each pass ends one period by zeroing its clock. gameState 5 is the break, where the test
        // waits for the next period number and presses to restart; 6 ends the loop. A fifth pass
        // would fail the assert.
        for (int period = 1; Phone.num(game, "gameState") != 6; period++)
        {
            assertTrue("the match ends after the third period or overtime", period <= 4);
            Phone.set(game, "periodTimer", 0);
            Phone.until("the period's end", () -> Phone.num(game, "gameState") >= 5, 3000);
            if (Phone.num(game, "gameState") == 5)
            {
                p.until("periodNumber", period + 1, 6000);
                p.press(Canvas.KEY_NUM5);
            }
        }
        int home = Phone.num(game, "homeGoals");
        int away = Phone.num(game, "awayGoals");
        // A match that ended in the third period must not be a draw; one that went to overtime is
        // accepted whatever the score.
        assertTrue(Phone.num(game, "periodNumber") == 3 ? home != away : true);

        // pastResult waits until the result has been shown for more than 3000 ms, then presses a
        // key to leave it.
        p.pastResult();
        Phone.until("the title screen", () -> p.current() == p.title, 5000);
        assertFalse(ScreenHost.inGame);
        assertFalse(game.isRunning());
    }

    @Test
    public void softKeyPausesTheMatchAndTheMenuContinuesItOrStartsANewGame() throws Exception
    {
        play();
        // Key code -6 opens the game's menu, titled like the title menu, with Continue first while
        // a match is on.
        p.press(-6);
        List menu = p.list("IceHockey2003");
        assertEquals("Continue", menu.getString(0));
        assertTrue(game.isPaused());
        int clock = stoppedClock();

        p.choose("IceHockey2003", "Continue");
        Phone.until("the match", () -> p.current() == game, 5000);
        clockRuns(clock);

        // Key code -7 opens the same menu; the list's back command then returns to the match and
        // unpauses it.
        p.press(-7);
        menu = p.list("IceHockey2003");
        p.display().commandAction((Command) Phone.get(game, "listBackCommand"), menu);
        Phone.until("the match", () -> p.current() == game && !game.isPaused(), 5000);

        p.press(-6);
        // Choosing New game while paused leads to the Main menu, but the game screen's loop keeps
        // running.
        p.choose("IceHockey2003", "New game");
        assertArrayEquals(new String[] {"Friendly match", "Tournament"}, Phone.items(p.list("Main menu")));
        assertTrue(game.isRunning());
    }

    @Test
    public void phonePausesTheMatchAndResumesIt() throws Exception
    {
        play();
        // pauseApp is called the way the host calls it when the phone interrupts the MIDlet.
        p.host().pauseApp();
        Phone.until("the match paused", () -> game.isPaused(), 5000);
        int clock = stoppedClock();

        // startApp returns straight to the unpaused match, with no menu in between.
        p.host().startApp();
        assertSame(game, p.current());
        assertFalse(game.isPaused());
        clockRuns(clock);
    }
}
