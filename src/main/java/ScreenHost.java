/*
 * Base full-screen canvas shared by both screens. It loads and saves the settings record, builds
 * the shared static commands once and keeps each screen's commands in a priority-ordered Vector,
 * which showCommandList copies into an implicit List used as the menu. runFrame, called by the
 * game thread, measures frame time, smooths it over five frames and passes it to update, then
 * repaints when this canvas is on screen. onShow, pause, resume and stop switch the active and
 * paused flags that govern runFrame, paint and the visibility callbacks.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class ScreenHost extends FullCanvas implements CommandListener
{
    /**
     * Starts true, so runFrame only sleeps until onShow or resume clears it.
     */
    private boolean paused = true;
    protected GameMIDlet midlet;
    /**
     * While false, paint only clears the screen and the visibility callbacks do nothing.
     */
    boolean active = false;

    // Averaging frame timing. Keeps last 5 frame times to smooth out spikes.
    private int[] frameSamples = new int[5];
    private int avgFrameTime = 20; // target 20ms = 50 FPS
    /**
     * Slot in frameSamples whose running sum is read and restarted next.
     */
    private int sampleIndex;
    private int defaultFrameTime = 20;
    private int maxFrameTime = 500; // cap per-frame time
    /**
     * Sum of all clamped frame times since the last onShow, passed to update as its second
     * argument.
     */
    private int totalFrameTime;

    static Command playCommand;
    static Command continueCommand;
    static Command helpCommand;
    static Command quitCommand;
    static Command closeFormCommand;
    static Command aboutCommand;
    static Command musicOffCommand;
    static Command musicOnCommand;
    static Command vibrationOffCommand;
    static Command vibrationOnCommand;
    /**
     * Shared by every screen; on startup the array is replaced by record 1 of the record store.
     */
    static byte[] settings = {1, 1, 1}; // [1]=music, [2]=vibration
    /**
     * Per-screen copies of the last music and vibration values applied to this screen's commands,
     * compared by updateCommands to spot changes.
     */
    byte musicState;
    byte vibrationState;
    /**
     * Read by updateCommands to decide whether continue is offered.
     */
    static boolean inGame = false;

    private List menuList;
    private Vector commands; // holds Command objects for the current menu
    private Command listBackCommand;
    private CommandListener commandListener;
    /**
     * Time of the previous frame; reset by onShow and resume so time spent hidden or paused is not
     * counted.
     */
    private long lastTimeMs;

    public ScreenHost()
    {
        defaultFrameTime = 20;
    }

    public void setMidlet(GameMIDlet m)
    {
        midlet = m;
    }

    public void initialize(Object params) throws Exception
    {
        // The same label string serves as this list's back command and the form close command.
        listBackCommand = new Command(midlet.getString(5), Command.BACK, 2);
        menuList = new List("IceHockey2003", List.IMPLICIT);
        menuList.addCommand(listBackCommand);
        menuList.setCommandListener(this);
        commands = new Vector();

        // Only create commands once (shared across all screens).
        if (playCommand == null)
        {
            try
            {
                // The store is created if missing. On first run the defaults become record 1;
                // later runs read record 1 back.
                RecordStore rs = RecordStore.openRecordStore("AppData", true);
                if (rs.getNumRecords() == 0)
                {
                    rs.addRecord(settings, 0, settings.length);
                }
                else
                {
                    settings = rs.getRecord(1);
                }
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            InputHandler.setVibrationEnabled(settings[2] == 1);
            vibrationState = settings[2];
            Effects.setSoundEnabled(settings[1] == 1);
            musicState = settings[1];

            // The commands are static and built once. Their priorities set the menu order: continue
            // 1, play 2, music 3, vibration 4, help 6, about 7, quit 8.
            closeFormCommand = new Command(midlet.getString(5), Command.BACK, 2);
            continueCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
            playCommand = new Command(midlet.getString(10), Command.SCREEN, 2);
            helpCommand = new Command(midlet.getString(1), Command.SCREEN, 6);
            musicOffCommand = new Command(midlet.getString(14) + midlet.getString(12), Command.SCREEN, 3);
            musicOnCommand = new Command(midlet.getString(14) + midlet.getString(13), Command.SCREEN, 3);
            vibrationOffCommand = new Command(midlet.getString(15) + midlet.getString(12), Command.SCREEN, 4);
            vibrationOnCommand = new Command(midlet.getString(15) + midlet.getString(13), Command.SCREEN, 4);
            aboutCommand = new Command(midlet.getString(11), Command.SCREEN, 7);
            quitCommand = new Command(midlet.getString(3), Command.EXIT, 8);
        }

        addCommand(playCommand);
        addCommand(helpCommand);

        // Add the appropriate music command based on stored state.
        if (settings[1] == 1)
        {
            addCommand(musicOffCommand);
        }
        else
        {
            addCommand(musicOnCommand);
        }
        musicState = settings[1];

        // Add the appropriate vibration command based on stored state.
        if (settings[2] == 1)
        {
            addCommand(vibrationOffCommand);
        }
        else
        {
            addCommand(vibrationOnCommand);
        }
        vibrationState = settings[2];

        if (aboutCommand != null)
        {
            addCommand(aboutCommand);
        }
        addCommand(quitCommand);
    }

    public void renderFrame(Graphics g) { }
    public void onKeyPress(int keyCode, int keyDir) { }
    public void onKeyRelease(int keyCode, int keyDir) { }
    public void onKeyRepeat(int keyCode, int keyDir) { }

    public void onShow()
    {
        // Refreshes commands, marks the screen active and unpaused, and restarts frame timing from
        // now.
        updateCommands();
        active = true;
        paused = false;
        resetFrameTimes();
        lastTimeMs = System.currentTimeMillis();
    }

    private void resetFrameTimes()
    {
        // Sample j receives defaultFrameTime once for every i at or above it. From zero this gives
        // 100, 80, 60, 40, 20, so each slot looks like a sum started on a different earlier frame.
        totalFrameTime = 0;
        sampleIndex = 0;
        frameSamples = new int[frameSamples.length];
        // Pre-fill samples with default.
        for (int i = frameSamples.length - 1; i >= 0; i--)
        {
            for (int j = i; j >= 0; j--)
            {
                frameSamples[j] += defaultFrameTime;
            }
        }
        avgFrameTime = defaultFrameTime;
    }

    private void recordFrameTime(int elapsed)
    {
        // Long stalls count as 500 ms, e.g. an 800 ms gap becomes 500.
        if (elapsed > maxFrameTime)
        {
            elapsed = maxFrameTime;
        }

        totalFrameTime += elapsed;

        // Add elapsed to all samples, then use the oldest as the current avg.
        for (int i = 0; i < frameSamples.length; i++)
        {
            frameSamples[i] += elapsed;
        }

        int avg = frameSamples[sampleIndex] / frameSamples.length;
        frameSamples[sampleIndex] = 0; // reset the one we just used
        // The index moves on cyclically, 0 to 4 and back to 0.
        sampleIndex = ++sampleIndex % frameSamples.length;
        avgFrameTime = avg;
    }

    public void pause()
    {
        if (!paused)
        {
            paused = true;
        }
    }

    public void resume()
    {
        // Clears pause, refreshes commands and restarts the frame clock so the paused time is not
        // counted as one long frame.
        paused = false;
        active = true;
        updateCommands();
        lastTimeMs = System.currentTimeMillis();
    }

    public void stop()
    {
        // An inactive screen paints only a cleared background and ignores show and hide
        // notifications.
        active = false;
        paused = false;
    }

    public void cleanup() { }

    public void saveSettings()
    {
        try
        {
            // Opened without create, so it relies on initialize having made record 1; failures are
            // only printed.
            RecordStore rs = RecordStore.openRecordStore("AppData", false);
            rs.setRecord(1, settings, 0, settings.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void update(int deltaFrameTime, int totalTimeMs) { }

    public boolean isPaused()
    {
        return paused;
    }

    public boolean isReady()
    {
        // The base screen always reports ready; subclasses override this.
        return true;
    }

    public void paint(Graphics g)
    {
        // Screens that are not active draw a black background, or white on monochrome displays.
        if (active)
        {
            renderFrame(g);
        }
        else
        {
            if (Display.getDisplay(midlet).isColor())
                g.setColor(0, 0, 0);
            else
                g.setColor(255, 255, 255);

            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    protected void keyPressed(int keyCode)
    {
        // The soft keys open the command menu instead of reaching the screen.
        if (keyCode == -6 || keyCode == -7)
        {
            showCommandList();
        }
        else if (keyCode == -5)
        {
            // The centre key is reported as the 5 key with the fire action.
            onKeyPress(KEY_NUM5, FIRE);
        }
        else
        {
            // Other keys go to onKeyPress with their game action, and the two release and repeat
            // handlers below follow the same mapping.
            onKeyPress(keyCode, getGameAction(keyCode));
        }
    }

    protected void keyReleased(int keyCode)
    {
        if (keyCode == -6 || keyCode == -7)
        {
            // soft keys handled in keyPressed only
        }
        else if (keyCode == -5)
        {
            onKeyRelease(KEY_NUM5, FIRE);
        }
        else
        {
            onKeyRelease(keyCode, getGameAction(keyCode));
        }
    }

    protected void keyRepeated(int keyCode)
    {
        if (keyCode == -6 || keyCode == -7)
        {
            // soft keys handled in keyPressed only
        }
        else if (keyCode == -5)
        {
            onKeyRepeat(KEY_NUM5, FIRE);
        }
        else
        {
            onKeyRepeat(keyCode, getGameAction(keyCode));
        }
    }

    public void hideNotify()
    {
        // A screen hidden while running is paused; showNotify resumes it only if it is still
        // active.
        if (active && !isPaused())
        {
            pause();
        }
    }

    public void showNotify()
    {
        if (active && isPaused())
        {
            resume();
        }
    }

    public void runFrame()
    {
        try
        {
            // A paused screen skips update and repaint and just sleeps 100 ms each call, so the
            // game thread idles.
            if (!isPaused())
            {
                long now = System.currentTimeMillis();
                recordFrameTime((int)(now - lastTimeMs));
                lastTimeMs = now;
                // update receives the smoothed frame time and the running total rather than the
                // raw gap.
                update(avgFrameTime, totalFrameTime);

                // Repainting is synchronous and only while this canvas is current; behind a menu
                // or form the loop sleeps instead.
                if (Display.getDisplay(midlet).getCurrent() == this)
                {
                    repaint();
                    serviceRepaints();
                }
                else
                {
                    Thread.sleep(100L);
                }
            }
            else
            {
                Thread.sleep(100L);
            }

            Thread.yield();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void updateCommands()
    {
        // Sync music toggle command with current fields and settings.
        if (musicState != settings[1])
        {
            // Example: musicState 1 with settings[1] now 0 replaces the music-off command with
            // music-on in the same menu position.
            if (musicState == 1)
            {
                swapCommand(musicOffCommand, musicOnCommand);
            }
            else
            {
                swapCommand(musicOnCommand, musicOffCommand);
            }
            musicState = settings[1];
        }

        // Sync vibration toggle command.
        if (vibrationState != settings[2])
        {
            if (vibrationState == 1)
            {
                swapCommand(vibrationOffCommand, vibrationOnCommand);
            }
            else
            {
                swapCommand(vibrationOnCommand, vibrationOffCommand);
            }
            vibrationState = settings[2];
        }

        // Continue is removed and added back only during a game, so it appears exactly when inGame
        // is true.
        removeCommand(continueCommand);
        if (inGame)
        {
            addCommand(continueCommand);
        }
    }

    public static void setInGame(boolean val)
    {
        inGame = val;
    }

    public void addCommand(Command cmd)
    {
        // Duplicates are ignored. A new command goes before the first one of higher priority,
        // after any of equal priority; e.g. adding priority 2 to 1, 2, 3 gives 1, 2, 2, 3.
        if (commands.contains(cmd)) return;

        // Insert in priority order.
        int insertAt = -1;
        for (int i = 0; i < commands.size(); i++)
        {
            if (((Command)commands.elementAt(i)).getPriority() > cmd.getPriority())
            {
                insertAt = i;
                break;
            }
        }
        if (insertAt == -1)
        {
            commands.addElement(cmd);
        }
        else
        {
            commands.insertElementAt(cmd, insertAt);
        }
    }

    /**
     * The replacement takes the old command's position, and the visible list item is relabelled
     * when the list is populated. Nothing happens if old is absent.
     */
    public void swapCommand(Command old, Command replacement)
    {
        int idx = -1;
        for (int i = 0; i < commands.size(); i++)
        {
            if (commands.elementAt(i) == old)
            {
                idx = i;
                break;
            }
        }
        if (idx != -1)
        {
            commands.setElementAt(replacement, idx);
            if (menuList.size() > 0)
            {
                menuList.set(idx, replacement.getLabel(), null);
            }
        }
    }

    public void removeCommand(Command cmd)
    {
        // Removes cmd from the menu vector; if cmd is not there the vector is unchanged.
        commands.removeElement(cmd);
    }

    public void setCommandListener(CommandListener listener)
    {
        commandListener = listener;
    }

    public void showCommandList()
    {
        Display d = Display.getDisplay(midlet);
        // Opening the menu while it is already shown does nothing, so repeated calls do not
        // rebuild it.
        if (d.getCurrent() == menuList) return;

        updateCommands();

        // Clear the list and rebuild from commands.
        if (menuList.size() > 0)
        {
            while (menuList.size() > 0)
            {
                menuList.delete(0);
            }
        }

        // List items follow the vector's order, so the selected index maps straight back to a
        // Command in commandAction.
        for (int i = 0; i < commands.size(); i++)
        {
            menuList.append(((Command)commands.elementAt(i)).getLabel(), null);
        }

        d.setCurrent(menuList);
    }

    public void onListBack() { }

    public void commandAction(Command cmd, Displayable caller)
    {
        // Reacts to a selection in the menu list, or to the back command from any caller.
        if (caller == menuList && cmd == List.SELECT_COMMAND || cmd == listBackCommand)
        {
            if (cmd == listBackCommand)
            {
                // Back returns to this canvas and empties the list; subclasses use onListBack to
                // react.
                onListBack();
                Display.getDisplay(midlet).setCurrent(this);
                while (menuList.size() > 0)
                {
                    menuList.delete(0);
                }
            }
            else
            {
                // The chosen Command is forwarded with this canvas as caller, so the listener
                // never sees the list itself.
                commandListener.commandAction((Command)commands.elementAt(menuList.getSelectedIndex()), this);
            }
        }
    }
}
