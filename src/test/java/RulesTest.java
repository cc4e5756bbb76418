/*
 * Checks game rules on a fresh TournamentScreen built for each test, beside the one the MIDlet
 * shows, on one phone started for the whole class. Private fields are reached through Phone's
 * reflection helpers, and private methods through call. The tests cover board and corner bounces,
 * goals at both ends, the sound each event plays, and the order of the command menu. They also
 * cover frame-time averaging, English fallback for another locale, discarding a corrupt tournament
 * record, and which team goes through from its group.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
    /**
     * Shared by every test in the class; the locale test replaces it with the restarted phone.
     */
    static Phone p;
    TournamentScreen t;

    @BeforeClass
    public static void phone() throws Exception
    {
        p = Phone.start();
    }

    @AfterClass
    public static void end() throws Exception
    {
        p.stop();
    }

    /** A game screen of its own, set up as GameMIDlet sets up the one it shows. */
    @Before
    public void screen() throws Exception
    {
        // Each test gets its own screen with the MIDlet and a flag loader attached, so it never
        // touches the game screen that is on display.
        t = new TournamentScreen();
        t.setMidlet(p.midlet);
        t.attachDataSource(new FlagSpriteLoader());
    }

    /**
     * Looks up a method declared on the object's own class only, not on a superclass. It takes no
     * argument when type is null and one argument of that type otherwise; setAccessible lets it
     * reach private methods.
     */
    static Object call(Object o, String name, Class type, Object arg) throws Exception
    {
        Method m = type == null ? o.getClass().getDeclaredMethod(name)
                : o.getClass().getDeclaredMethod(name, new Class[] {type});
        m.setAccessible(true);
        return type == null ? m.invoke(o) : m.invoke(o, new Object[] {arg});
    }

    /** The puck, in 1/16 pixels, after bounceOffWalls from (x, y) at (vx, vy); it was at (1, 1). */
    int[] bounce(int x, int y, int vx, int vy) throws Exception
    {
        // The previous position is set to (1, 1), so a bounce that puts the puck back where it was
        // shows up as (1, 1).
        Phone.set(t, "puckPrevX", 1);
        Phone.set(t, "puckPrevY", 1);
        Phone.set(t, "puckX", x);
        Phone.set(t, "puckY", y);
        Phone.set(t, "puckVelX", vx);
        Phone.set(t, "puckVelY", vy);
        t.bounceOffWalls();
        return new int[] {Phone.num(t, "puckX"), Phone.num(t, "puckY"), Phone.num(t, "puckVelX"), Phone.num(t, "puckVelY")};
    }

    @Test
    public void puckBouncesOffTheBoardsAndAlongTheRoundedCorners() throws Exception
    {
        // The rink edges are compared with puck positions directly, so they are in the same
        // 1/16-pixel units.
        int left = Phone.num(t, "rinkLeft");
        int top = Phone.num(t, "rinkTop");
        int right = Phone.num(t, "rinkRight");
        int bottom = Phone.num(t, "rinkBottom");
        // a side board: back inside, across
        assertArrayEquals(new int[] {right, 3200, -1000, 300}, bounce(right + 32, 3200, 1000, 300));
        assertArrayEquals(new int[] {1000, top, 300, 1000}, bounce(1000, top - 32, 300, -1000));
        // into a corner head on: straight back out, from where it was
        assertArrayEquals(new int[] {1, 1, 1000, 1000}, bounce(left + 16, top + 16, -1000, -1000));
        assertArrayEquals(new int[] {1, 1, -1000, -1000}, bounce(right - 16, bottom - 16, 1000, 1000));
        // a glancing blow: turned along the curve
        assertArrayEquals(new int[] {1, 1, -750, 250}, bounce(left + 16, top + 16, -1000, -100));
        // clear of the curve: nothing changes
        assertArrayEquals(new int[] {left + 760, top + 16, -1000, -1000}, bounce(left + 760, top + 16, -1000, -1000));
    }

    /** A shot from the centre point (x, y) at (vx, vy), followed for a second of play. */
    void shoot(int x, int y, int vy) throws Exception
    {
        // The shot is kicked straight along y. It is stepped in 20 ms steps, at most 50 of them,
        // which is one second, and stops early at a goal or a bounce.
        t.resetPuck(x, y);
        t.kick(0, vy, true);
        for (int i = 0; i < 50 && !t.isInTopGoal() && !t.isInBottomGoal() && !t.hasBounced(); i++)
        {
            t.stepPhysics(20, t);
        }
    }

    @Test
    public void goalsAtEachEndAndTheBackOfTheNet() throws Exception
    {
        // From y 70 shooting up into the far goal, from y 360 shooting down into the near goal,
        // from y 40 shooting down into the far goal's back, and at x 60 wide of the far goal.
        shoot(108, 70, -1024);
        assertTrue("the far goal", t.isInTopGoal());
        assertFalse(t.isInBottomGoal());

        shoot(108, 360, 1024);
        assertTrue("the near goal", t.isInBottomGoal());
        assertFalse(t.isInTopGoal());

        // from behind the far goal into its back: bounced out, no goal
        shoot(108, 40, 1024);
        assertTrue(t.hasBounced());
        assertFalse(t.isInTopGoal());
        assertTrue(Phone.num(t, "puckVelY") < 0);

        // wide of the goal: the goal line is open ice
        shoot(60, 70, -1024);
        assertFalse(t.isInTopGoal() || t.hasBounced());
    }

    static void assertPlays(String sound) throws Exception
    {
        // Sounds are compared by identity: the static currentSound must be the very object held in
        // the named static field of Effects.
        assertTrue(sound, Phone.get(null, Effects.class, "currentSound") == Phone.get(null, Effects.class, sound));
    }

    @Test
    public void eventsPlayTheirSounds() throws Exception
    {
        // Each call plays its sound at once, so the assert follows straight after each one.
        t.setUpFaceOff(108, 216);
        assertPlays("pauseSound");
        RivalAi skater = ((RivalAi[]) Phone.get(t, "homeSkaters"))[1];
        skater.knockDown(t);
        assertPlays("fallSound");
        skater.shootAtGoal(t, t, 0);
        assertPlays("shotSound");
        // a loose puck at the far goalie's feet: he catches it five times in six
        RivalAi[] away = (RivalAi[]) Phone.get(t, "awaySkaters");
        // The catch is left to chance, so the puck is placed 2 pixels from the far goalie's centre
        // up to 20 times. The loop stops once the game state equals the goalie's team, which marks
        // the catch.
        for (int i = 0; i < 20 && t.getState() != away[0].getTeam(); i++)
        {
            t.resetPuck(away[0].getCenterX() + 2, away[0].getCenterY() + 2);
            away[0].updateFrameWithRivals(20, t, away, (RivalAi[]) Phone.get(t, "homeSkaters"), t, false, 0, 1);
        }
        assertEquals(away[0].getTeam(), t.getState());
        assertPlays("blockSound");
        // With the clock at zero, one 20 ms update ends the period.
        Phone.set(t, "periodTimer", 0);
        t.updateGame(20);
        assertPlays("periodEndSound");
        Effects.stopAll();
        assertTrue(Phone.get(null, Effects.class, "currentSound") == null);
    }

    static String[] labels(ScreenHost s) throws Exception
    {
        // Reads the private commands Vector that ScreenHost declares, so the class is named
        // explicitly.
        Vector v = (Vector) Phone.get(s, ScreenHost.class, "commands");
        String[] l = new String[v.size()];
        for (int i = 0; i < l.length; i++)
        {
            l[i] = ((Command) v.elementAt(i)).getLabel();
        }
        return l;
    }

    /** A screen of the base class, set up with its commands as GameMIDlet sets up each screen. */
    static ScreenHost host() throws Exception
    {
        // initialize(null) gives the base screen the commands each screen gets from GameMIDlet.
        ScreenHost s = new ScreenHost();
        s.setMidlet(p.midlet);
        s.initialize(null);
        return s;
    }

    @Test
    public void commandMenuKeepsPriorityOrderAndSwapsTogglesInPlace() throws Exception
    {
        ScreenHost s = host();
        // Outside a match, with music and vibration on, a bare screen shows the title menu.
        assertArrayEquals(TitleTest.MENU, labels(s));
        s.addCommand(ScreenHost.playCommand);
        s.addCommand(ScreenHost.closeFormCommand);
        // The commands appear in priority order, not in the order they were added: playCommand's
        // New game, then Back, then the toggles.
        assertArrayEquals(new String[] {"New game", "Back", "Music off"}, java.util.Arrays.copyOf(labels(s), 3));
        s.removeCommand(ScreenHost.closeFormCommand);
        try
        {
            // These statics are shared with every other screen and test, so the finally block
            // restores them even when an assert fails.
            ScreenHost.setInGame(true);
            ScreenHost.settings[1] = 0;
            s.updateCommands();
            // In a match, Continue comes first, and with music off its toggle reads Music on in
            // the same place.
            assertArrayEquals(new String[] {"Continue", "New game", "Music on", "Vibration off", "Help", "About", "Exit"},
                    labels(s));
            ScreenHost.setInGame(false);
            ScreenHost.settings[1] = 1;
            s.updateCommands();
            assertArrayEquals(TitleTest.MENU, labels(s));
        }
        finally
        {
            ScreenHost.setInGame(false);
            ScreenHost.settings[1] = 1;
        }
    }

    @Test
    public void frameTimeIsAveragedOverFiveFramesAndCappedAtHalfASecond() throws Exception
    {
        ScreenHost s = host();
        // onShow starts the average at 20 ms.
        s.onShow();
        assertEquals(20, Phone.num(s, "avgFrameTime"));
        for (int i = 0; i < 10; i++)
        {
            // Ten frames of 40 ms bring the five-frame average to 40.
            call(s, "recordFrameTime", int.class, Integer.valueOf(40));
        }
        assertEquals(40, Phone.num(s, "avgFrameTime"));
        // A 2000 ms frame is capped at 500, so the average becomes (4 × 40 + 500) / 5 = 132 and
        // the total becomes 10 × 40 + 500 = 900.
        call(s, "recordFrameTime", int.class, Integer.valueOf(2000));
        assertEquals((4 * 40 + 500) / 5, Phone.num(s, "avgFrameTime"));
        assertEquals(10 * 40 + 500, Phone.num(s, "totalFrameTime"));
    }

    @Test
    public void stringsOfAnotherLanguageFallBackToEnglish() throws Exception
    {
        // The locale is set before the restart so that the new MIDlet reads it, and removed
        // afterwards so that later starts use the default.
        System.setProperty("microedition.locale", "fi-FI");
        try
        {
            p = p.restart();
        }
        finally
        {
            System.getProperties().remove("microedition.locale");
        }
        assertEquals("New game", p.midlet.getString(10));
        assertEquals("Loading...", GameMIDlet.getText(0));
        assertTrue(((String) Phone.get(p.title, "helpText")).startsWith("Keys: "));
    }

    /**
     * Writes the record as record 1 of TournamentSave, adding it if the store is empty.
     */
    static void save(byte[] record) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("TournamentSave", true);
        if (rs.getNumRecords() == 0)
        {
            rs.addRecord(record, 0, record.length);
        }
        else
        {
            rs.setRecord(1, record, 0, record.length);
        }
        rs.closeRecordStore();
    }

    @Test
    public void aCorruptTournamentRecordIsDiscarded() throws Exception
    {
        // a negative match count, then a record cut short
        byte[][] corrupt = {{1, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}};
        // Each bad record is saved and loaded in turn; loading must report no save and leave the
        // store with no records at all.
        for (int i = 0; i < corrupt.length; i++)
        {
            save(corrupt[i]);
            t.loadTournament();
            assertFalse(Phone.get(t, "hasSaveRecord").equals(Boolean.TRUE));
            RecordStore rs = RecordStore.openRecordStore("TournamentSave", true);
            assertEquals(0, rs.getNumRecords());
            rs.closeRecordStore();
        }
    }

    @Test
    public void onlyAGroupLeaderOrATeamLevelWithItGoesThrough() throws Exception
    {
        // Sixteen teams in four groups of four by index / 4, so team 5 shares group 1 with teams 4
        // to 7. With 4 points it ties team 6 and counts as leader; team 12's 6 points are in
        // another group. Team 7 on 5 then puts it out.
        int[] groups = new int[16];
        int[] points = new int[16];
        for (int i = 0; i < 16; i++)
        {
            groups[i] = i / 4;
        }
        Phone.set(t, "lineupTeams", groups);
        Phone.set(t, "skaterScores", points);
        Phone.set(t, "selectedPlayer", 5);
        points[5] = 4;
        points[6] = 4;
        points[12] = 6;
        assertEquals(Boolean.TRUE, call(t, "isGroupLeader", null, null));
        points[7] = 5;
        assertEquals(Boolean.FALSE, call(t, "isGroupLeader", null, null));
    }
}
