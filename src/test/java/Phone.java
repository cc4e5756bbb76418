import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator headless, as the host does. The MIDlet's own game loop runs;
 * a test presses keys and chooses commands through the host, and waits for what follows.
 */
class Phone
{
    GameMIDlet midlet;
    TitleScreen title;
    TournamentScreen game;

    /** A first start on a new phone, with the statics of a new VM. */
    static Phone start() throws Exception
    {
        newVm();
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        return shown((GameMIDlet) MIDletBridge.getCurrentMIDlet());
    }

    /** Ends this run as the host does, then starts the MIDlet again with the same record stores. */
    Phone restart() throws Exception
    {
        host().destroyApp(true);
        newVm();
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
        GameMIDlet m = new GameMIDlet();
        MIDletBridge.getMIDletAccess(m).startApp();
        return shown(m);
    }

    /** Ends the MIDlet as the host does when the phone closes it. */
    void stop() throws Exception
    {
        if (MIDletBridge.getMIDletContext(midlet) != null)
        {
            host().destroyApp(true);
        }
    }

    /** From the title screen through the menus to the face-off of a match. */
    void match(String mode, String team, String opponent) throws Exception
    {
        press(Canvas.KEY_NUM5);
        choose("IceHockey2003", "New game");
        choose("Main menu", mode);
        choose("Choose team", team);
        if (opponent != null)
        {
            choose("Choose opponent", opponent);
        }
    }

    /** Waits until the match's result has been shown its three seconds, then presses a key. */
    void pastResult() throws Exception
    {
        until("the result shown", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return Boolean.valueOf(num(game, "stateTimer") > 3000);
            }
        }, 5000);
        press(Canvas.KEY_NUM5);
    }

    /** Waits until the game screen's field has this value. */
    void until(final String field, final int value, long ms) throws Exception
    {
        until(field + " " + value, new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return Boolean.valueOf(num(game, field) == value);
            }
        }, ms);
    }

    private static void newVm()
    {
        ScreenHost.playCommand = null;
        ScreenHost.settings = new byte[] {1, 1, 1};
        ScreenHost.inGame = false;
    }

    private static Phone shown(GameMIDlet m) throws Exception
    {
        final Phone p = new Phone();
        p.midlet = m;
        p.title = (TitleScreen) get(m, "titleScreen");
        p.game = (TournamentScreen) get(m, "gameScreen");
        until("the title screen", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return Boolean.valueOf(p.current() == p.title);
            }
        }, 5000);
        return p;
    }

    /** Waits, while the MIDlet's own loop runs, until the condition holds. */
    static void until(String what, Callable<Boolean> condition, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call().booleanValue())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    MIDletAccess host()
    {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    DisplayAccess display()
    {
        return host().getDisplayAccess();
    }

    /** The screen on display, once the host's event thread has shown what was queued. */
    Displayable current() throws Exception
    {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable()
        {
            public void run()
            {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the list with this title is on screen. */
    List list(String title) throws Exception
    {
        return list(title, 5000);
    }

    List list(final String title, long ms) throws Exception
    {
        until("the list " + title, new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                Displayable d = current();
                return Boolean.valueOf(d instanceof List && title.equals(d.getTitle()));
            }
        }, ms);
        return (List) current();
    }

    /** The labels of a list. */
    static String[] items(List list)
    {
        String[] s = new String[list.size()];
        for (int i = 0; i < s.length; i++)
        {
            s[i] = list.getString(i);
        }
        return s;
    }

    /** Waits until the list is on screen and, if the game screen's, the game has switched to it. */
    List ready(String title) throws Exception
    {
        final List list = list(title);
        until("the game's list", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return Boolean.valueOf(list != get(game, "menuList") || num(game, "screenMode") != 1);
            }
        }, 5000);
        return list;
    }

    /** Chooses the item with this label in the list with this title, as the select key does. */
    void choose(String title, String label) throws Exception
    {
        List list = ready(title);
        int i = java.util.Arrays.asList(items(list)).indexOf(label);
        if (i < 0)
        {
            throw new AssertionError("no item " + label + " in " + title);
        }
        list.setSelectedIndex(i, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    void command(Command c) throws Exception
    {
        display().commandAction(c, current());
    }

    void press(int key)
    {
        display().keyPressed(key);
        display().keyReleased(key);
    }

    static Object get(Object o, String name) throws Exception
    {
        return get(o, o.getClass(), name);
    }

    static Object get(Object o, Class c, String name) throws Exception
    {
        return field(c, name).get(o);
    }

    static int num(Object o, String name) throws Exception
    {
        return ((Integer) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception
    {
        field(o.getClass(), name).set(o, value);
    }

    private static Field field(Class c, String name) throws Exception
    {
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e) { }
        }
        throw new NoSuchFieldException(name);
    }
}
