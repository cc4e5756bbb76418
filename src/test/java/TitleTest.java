/*
 * Tests the title screen and its menu, each test on a phone of its own that is stopped afterwards.
 * It checks how the menu appears on its own or at a key, and that the Help and About forms return
 * to it. It also checks that the music and vibration toggles are saved in the AppData record store
 * across a restart, and that Exit ends the game loop and clears both screens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class TitleTest
{
    /**
     * The title menu's labels outside a match with music and vibration on; RulesTest uses them
     * too.
     */
    static final String[] MENU = {"New game", "Music off", "Vibration off", "Help", "About", "Exit"};

    Phone p;

    @After
    public void end() throws Exception
    {
        p.stop();
    }

    @Test
    public void startShowsTheTitleAndItsMenuAfterFiveSecondsOrAtAKey() throws Exception
    {
        p = Phone.start();
        // The title is on display at once; the menu follows by itself, so up to 15 seconds are
        // allowed.
        assertSame(p.title, p.current());
        // the splash's four seconds, then five more
        List menu = p.list("IceHockey2003", 15000);
        assertArrayEquals(MENU, Phone.items(menu));

        // The menu's back command returns to the title, and a key such as 7 opens the menu again.
        p.display().commandAction((Command) Phone.get(p.title, "listBackCommand"), menu);
        assertSame(p.title, p.current());
        p.press(Canvas.KEY_NUM7);
        assertArrayEquals(MENU, Phone.items(p.list("IceHockey2003")));
    }

    @Test
    public void helpAndAboutOpenAFormWhoseBackReturnsToTheMenu() throws Exception
    {
        p = Phone.start();
        p.press(Canvas.KEY_NUM5);
        List menu = p.list("IceHockey2003");
        String[] titles = {"Help", "About"};
        String[] starts = {"Keys: 2, 4, 6 and 8", "IceHockey2003 v1.1.2"};
        for (int i = 0; i < 2; i++)
        {
            p.choose("IceHockey2003", titles[i]);
            Form form = (Form) p.current();
            assertEquals(titles[i], form.getTitle());
            assertTrue(((StringItem) form.get(0)).getText().startsWith(starts[i]));
            // Closing the form returns to the same List object, and the form is left with no
            // items.
            p.command(ScreenHost.closeFormCommand);
            assertSame(menu, p.current());
            assertEquals(0, form.size());
        }
    }

    /** Chooses the toggle, and finds the other label and the setting kept at the next start. */
    void toggleIsKept(String label, String swapped, int setting) throws Exception
    {
        // The toggle's index in the menu equals its index in ScreenHost.settings and in the first
        // AppData record, so one number checks the label, the static and the saved byte.
        p = Phone.start();
        p.press(Canvas.KEY_NUM5);
        p.choose("IceHockey2003", label);
        assertEquals(swapped, p.list("IceHockey2003").getString(setting));
        assertEquals(0, ScreenHost.settings[setting]);
        RecordStore rs = RecordStore.openRecordStore("AppData", false);
        assertEquals(0, rs.getRecord(1)[setting]);
        rs.closeRecordStore();

        // The restart keeps the record stores, so the saved 0 is read back before the toggle is
        // switched on again.
        p = p.restart();
        assertEquals(0, ScreenHost.settings[setting]);
        p.press(Canvas.KEY_NUM5);
        assertEquals(swapped, p.list("IceHockey2003").getString(setting));
        p.choose("IceHockey2003", swapped);
        assertEquals(label, p.list("IceHockey2003").getString(setting));
        assertEquals(1, ScreenHost.settings[setting]);
    }

    @Test
    public void musicToggleIsKeptBetweenStarts() throws Exception
    {
        toggleIsKept("Music off", "Music on", 1);
        // Switching the toggle back on also turns sound back on in Effects.
        assertTrue((Boolean) Phone.get(null, Effects.class, "soundEnabled"));
    }

    @Test
    public void vibrationToggleIsKeptBetweenStarts() throws Exception
    {
        toggleIsKept("Vibration off", "Vibration on", 2);
        assertTrue((Boolean) Phone.get(null, InputHandler.class, "vibrationEnabled"));
    }

    @Test
    public void exitEndsTheLoopAndCleansUpBothScreens() throws Exception
    {
        p = Phone.start();
        // The loop thread is taken before Exit so that the test can wait for it to end.
        Thread loop = (Thread) Phone.get(p.midlet, "gameThread");
        p.press(Canvas.KEY_NUM5);
        p.choose("IceHockey2003", "New game");
        p.ready("Main menu");
        assertTrue(Phone.get(p.game, "lineupTeams") != null);
        // The back command from the Main menu returns to the title, leaving the game screen set up
        // with its lineup.
        p.command(TournamentScreen.backCommand);
        Phone.until("the title screen", () -> p.current() == p.title, 5000);

        p.press(Canvas.KEY_NUM5);
        p.choose("IceHockey2003", "Exit");
        // Exit must end the loop within five seconds, deactivate the title and clear the game
        // screen's lineup, even though that screen was not showing.
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertFalse(p.title.active);
        assertNull(Phone.get(p.game, "lineupTeams"));
    }
}
