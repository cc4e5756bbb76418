/*
 * Runs the whole application. The constructor loads localised strings and help text, builds the
 * title and tournament screens and loads sounds. startApp shows the title screen on first start,
 * or resumes whichever screen state names, then starts one worker thread running run. That thread
 * calls runFrame on the current screen each pass, and when the screen reports it is done (the
 * title's isReady, the game's isDone) or a switch is queued in pendingState it switches
 * with showTitle or showGame. pauseApp and destroyApp end
 * the loop through the paused and quitRequested flags, and run then pauses the current screen or
 * cleans up both. A loop whose thread is no longer gameThread, because startApp has started
 * another since, ends and leaves the screens to the new one.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Main game MIDlet.
// State flags track whether we are at the title/menu or in active gameplay.
public class GameMIDlet extends MIDlet implements Runnable
{
    private Display display;
    private TournamentScreen gameScreen;
    private TitleScreen titleScreen;
    private boolean firstStart = true;
    private int state = -1; // 0 = title/menu, 1 = gameplay
    private boolean quitRequested = false;
    private boolean exiting = false;
    /**
     * Set by setNewGame: true after the play command, false after continue. Either way
     * gameplay follows, and showGame uses it to choose between re-showing and resuming the game
     * screen.
     */
    private boolean newGame;
    /**
     * pauseApp clears this so the next startApp creates a new thread, and destroyApp joins it only
     * while it is still set. Only the thread held here keeps running the loop.
     */
    private Thread gameThread;

    // Localised strings loaded from resource file at construction.
    private static String[] resourceStrings;

    private int pendingState = -1; // -1 = none, 0 = go to title, 1 = go to gameplay
    private boolean destroying = false;
    private boolean paused = false;

    public String getString(int index)
    {
        return resourceStrings[index];
    }

    /**
     * Entries from index 20 onward form a separate block, so index 0 here reads
     * resourceStrings[20]; callers must stay below getExtraCount.
     */
    public static String getText(int index)
    {
        return resourceStrings[20 + index];
    }

    public static int getExtraCount()
    {
        return resourceStrings.length - 20;
    }

    public GameMIDlet()
    {
        String locale = null;
        try
        {
            try
            {
                // Only the two-letter language part is kept, e.g. "en-US" becomes "en". A null
                // property throws inside this try, leaving locale null so "/en" is used.
                locale = System.getProperty("microedition.locale");
                if (locale.length() > 2)
                {
                    locale = locale.substring(0, 2);
                }
            } catch (Exception e) { }

            // Try to load locale-specific resource file first.
            String resourcePath;
            if (locale != null)
            {
                // The resource name is a slash plus the lower-cased code, e.g. "EN" gives "/en"; a
                // missing file falls back to "/en" below.
                resourcePath = "/" + locale.toLowerCase();
            }
            else
            {
                resourcePath = "/en";
            }

            InputStream is = this.getClass().getResourceAsStream(resourcePath);
            if (is == null)
            {
                is = this.getClass().getResourceAsStream("/en");
            }

            DataInputStream dis = new DataInputStream(is);
            // The file begins with one signed count byte, followed by that many strings in
            // DataOutput.writeUTF form, read in order into resourceStrings.
            resourceStrings = new String[dis.readByte()];
            for (int i = 0; i < resourceStrings.length; i++)
            {
                resourceStrings[i] = dis.readUTF();
            }
            is.close();

            // Help text in the same locale.
            is = this.getClass().getResourceAsStream(resourcePath + ".hlp");
            if (is == null)
            {
                is = this.getClass().getResourceAsStream("/en.hlp");
            }
            dis = new DataInputStream(is);
            String helpText = dis.readUTF();
            is.close();

            display = Display.getDisplay(this);

            // setMidlet must come before initialize, because ScreenHost.initialize reads command
            // labels through midlet.getString.
            titleScreen = new TitleScreen();
            titleScreen.setMidlet(this);
            titleScreen.setHelpText(helpText);
            titleScreen.initialize(null);
            titleScreen.setCommandListener(titleScreen);

            FlagSpriteLoader flagSprites = new FlagSpriteLoader();

            // The title screen is the command listener of both screens, so every menu choice, even
            // one made during play, reaches TitleScreen.commandAction.
            gameScreen = new TournamentScreen();
            gameScreen.setMidlet(this);
            gameScreen.attachDataSource(flagSprites);
            gameScreen.setCommandListener(titleScreen);

            Effects.loadSounds(this);
            titleScreen.setGameScreen(gameScreen);
            // The shared inGame flag decides whether updateCommands offers the continue command.
            ScreenHost.setInGame(gameScreen.isRunning());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    public void startApp()
    {
        try
        {
            destroying = false;
            paused = false;
            exiting = false;

            // On first start the title screen is shown directly and any queued switch is dropped;
            // later starts resume the screen that was active when paused.
            if (firstStart)
            {
                titleScreen.onShow();
                InputHandler.lightsOn();
                display.setCurrent(titleScreen);
                pendingState = -1;
                state = 0;
            }
            else if (state == 0)
            {
                titleScreen.resume();
            }
            else
            {
                gameScreen.resume();
            }

            // After pauseApp the thread reference is null and paused has just been cleared above,
            // so a fresh loop starts here; an old loop that has not yet seen paused ends instead.
            if (gameThread == null)
            {
                gameThread = new Thread(this);
                gameThread.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    public void pauseApp()
    {
        // The run loop notices paused or its cleared thread on its next check, leaves the loop and
        // pauses the current screen.
        paused = true;
        gameThread = null;
    }

    public void destroyApp(boolean unconditional)
    {
        // quitRequested makes run stop the current screen and exit. destroying stops run from
        // calling notifyDestroyed, and join waits until the loop has ended.
        quitRequested = true;
        try
        {
            if (gameThread != null)
            {
                destroying = true;
                gameThread.join();
            }
        }
        catch (Exception e) { }
    }

    public void setNewGame(boolean val)
    {
        newGame = val;
        // Whatever the flag, a switch to gameplay is queued; run applies it once the title screen
        // reports done.
        pendingState = 1; // queue transition to gameplay
    }

    private void showTitle()
    {
        // Already on the title screen, so nothing changes.
        if (state == 0) return;

        state = 0;
        // A game screen that is ready but not running is stopped, and a running one is paused
        // unless it already is. Each branch refreshes inGame so the continue command matches.
        if (gameScreen.isDone() && !gameScreen.isRunning())
        {
            gameScreen.stop();
            ScreenHost.setInGame(gameScreen.isRunning());
        }
        else if (!gameScreen.isPaused())
        {
            gameScreen.pause();
            ScreenHost.setInGame(gameScreen.isRunning());
        }
        else
        {
            ScreenHost.setInGame(gameScreen.isRunning());
        }

        titleScreen.onShow();
        titleScreen.resetTimer();
        display.setCurrent(titleScreen);
    }

    private void applyPendingState()
    {
        // Any other value, including -1, does nothing; the queue is always cleared afterwards.
        switch (pendingState)
        {
            case 0:
                showTitle();
                break;
            case 1:
                showGame();
                break;
        }
        pendingState = -1;
    }

    public void requestQuit()
    {
        quitRequested = true;
    }

    private void showGame()
    {
        // inGame is set before the screen is shown, so its command list includes continue.
        ScreenHost.setInGame(true);
        titleScreen.stop();
        state = 1;

        if (newGame)
        {
            // With newGame the game screen is repainted and shown afresh through onShow.
            // It is first stopped if it is not ready, except on the very first switch.
            if (!gameScreen.isDone() && !firstStart)
            {
                gameScreen.stop();
            }
            gameScreen.repaint();
            gameScreen.onShow();
            display.setCurrent(gameScreen);
        }
        else
        {
            // Without newGame a ready game screen is shown afresh, and an unfinished one
            // is resumed where it stopped.
            if (gameScreen.isDone())
            {
                gameScreen.onShow();
            }
            else
            {
                gameScreen.resume();
            }
            display.setCurrent(gameScreen);
        }

        firstStart = false;
    }

    public void run()
    {
        // Last seen game isRunning value, compared each pass so inGame changes only when the game
        // itself starts or ends.
        boolean gameRunning = gameScreen.isRunning();

        while (!exiting && !paused && gameThread == Thread.currentThread())
        {
            boolean screenDone = false;

            if (state == 0)
            {
                titleScreen.runFrame();
                screenDone = titleScreen.isReady();
                // A switch is queued only when none is pending, so one already requested is kept.
                // Example: play sets pendingState to 1 and done to true; this pass sees done,
                // keeps 1 and applies it below.
                if (screenDone && pendingState == -1)
                {
                    pendingState = 1; // title -> gameplay
                }
            }
            else if (state == 1)
            {
                gameScreen.runFrame();
                screenDone = gameScreen.isDone();
                if (screenDone && pendingState == -1)
                {
                    pendingState = 0; // gameplay -> title
                }
            }

            // While nothing is finished or queued, only the in-game flag is kept current;
            // otherwise the queued switch is applied in this pass.
            if (!screenDone && pendingState == -1)
            {
                // Keep the in-game flag in sync with the game screen.
                if (gameRunning != gameScreen.isRunning())
                {
                    gameRunning = gameScreen.isRunning();
                    ScreenHost.setInGame(gameRunning);
                }
            }
            else
            {
                applyPendingState();
            }

            // Quit stops the screen that is current and ends the loop on the next check.
            if (quitRequested)
            {
                if (state == 0)
                {
                    titleScreen.stop();
                }
                else
                {
                    gameScreen.stop();
                }
                exiting = true;
            }
        }

        // On exit both screens are cleaned up. notifyDestroyed is skipped when destroyApp started
        // the shutdown and is waiting in join.
        if (exiting)
        {
            gameScreen.cleanup();
            titleScreen.cleanup();
            if (!destroying)
            {
                notifyDestroyed();
            }
        }

        // Leaving through pauseApp pauses the screen that was current, so startApp can resume it.
        if (paused)
        {
            if (state == 0)
            {
                titleScreen.pause();
            }
            else
            {
                gameScreen.pause();
            }
        }
    }
}
