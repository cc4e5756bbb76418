/*
 * Title screen that shows an optional splash for its first four seconds, then the title image. It
 * opens the command menu five seconds later or on any key. It also handles the menu commands of
 * both screens, because GameMIDlet registers it as their listener. Play and continue mark it done
 * and queue gameplay through setNewGame; quit, help, about and the music and vibration toggles are
 * handled in place. ScreenHost.runFrame drives update and renderFrame, and onShow must run before
 * each showing so done and pendingAction are cleared.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

// Handles splash screen and title/menu screen.
public class TitleScreen extends ScreenHost
{
    /**
     * renderFrame draws only while this is set. The splash phase sets it every frame, and onShow
     * and showNotify set it when the screen becomes visible.
     */
    private boolean needsRedraw = true;

    private Image titleImage;
    private Form helpForm;
    private int scrollOffset;
    private int frameSkip;
    private BaseCanvas gameScreen; // the TournamentScreen
    private String helpText;
    private boolean firstFrame = true;
    private boolean done;
    private Displayable returnDisplayable;
    private int pendingAction; // 0=nothing, 1=play, 2=continue
    private int elapsedMs = 0; // monitors time for splash screen visibility
    private Image splashImage;
    /**
     * tickTime collects frame time, and tickCount goes up by one each time the collected time
     * passes 20 ms.
     */
    private int tickCount;
    private int tickTime;

    public void setHelpText(String text)
    {
        helpText = text;
    }

    public void setGameScreen(BaseCanvas screen)
    {
        gameScreen = screen;
    }

    // Applies the pending play/continue action: tells the main midlet whether
    // to repaint on switch and marks this screen as done.
    private void applyAction()
    {
        // Play passes true and continue false; both mark the screen done, which run turns into a
        // switch to the game screen.
        super.midlet.setNewGame(pendingAction == 1);
        done = true;
        pendingAction = 0;
    }

    public void onListBack()
    {
        // Restarting the timer means the menu opens again five seconds after the user backs out of
        // it.
        elapsedMs = 0;
    }

    // Intercepts form close, menu commands, etc.
    public synchronized void commandAction(Command cmd, Displayable caller)
    {
        // The base class turns a list selection into the chosen Command and passes it to
        // commandListener, which is this screen, so that call re-enters here with caller set to
        // this.
        super.commandAction(cmd, caller);

        if (cmd == ScreenHost.quitCommand)
        {
            super.midlet.requestQuit();
        }
        else if (caller == helpForm && cmd == ScreenHost.closeFormCommand)
        {
            Display d = Display.getDisplay(super.midlet);
            // When help was opened from this canvas, the timer restarts so the menu appears again
            // five seconds after returning.
            if (returnDisplayable == this)
            {
                elapsedMs = 0;
            }
            d.setCurrent(returnDisplayable);
            returnDisplayable = null;
            // Help and about both append to the same form, so it is emptied before the next use.
            while (helpForm.size() > 0)
            {
                helpForm.delete(0);
            }
        }
        else if (cmd == ScreenHost.playCommand)
        {
            pendingAction = 1;
            applyAction();
        }
        else if (cmd == ScreenHost.continueCommand)
        {
            pendingAction = 2;
            applyAction();
        }
        else if (cmd == ScreenHost.helpCommand)
        {
            helpForm.setTitle(super.midlet.getString(1));
            helpForm.append(helpText);
            Display d = Display.getDisplay(super.midlet);
            // The screen showing now, usually the menu list, is stored so the form's close command
            // returns to it.
            returnDisplayable = d.getCurrent();
            d.setCurrent(helpForm);
        }
        else if (cmd == ScreenHost.aboutCommand)
        {
            helpForm.setTitle(super.midlet.getString(11));
            helpForm.append("IceHockey2003 v1.1.2\nCopyright 2003 Polar Games\nwww.polargames.example");
            Display d = Display.getDisplay(super.midlet);
            returnDisplayable = d.getCurrent();
            d.setCurrent(helpForm);
        }
        else if (cmd == ScreenHost.musicOffCommand || cmd == ScreenHost.musicOnCommand)
        {
            // Toggle music: 0 = off, 1 = on (modulo 2 = wrap around)
            ScreenHost.settings[1]++;
            // The increment and modulo flip the value: 1 becomes 2 then 0, and 0 becomes 1.
            ScreenHost.settings[1] %= 2;
            // Each screen has its own command vector and last-applied state, so both are refreshed
            // to swap the on/off label.
            updateCommands();
            gameScreen.updateCommands();
            // setSoundEnabled is called with: true if the new state is 1 (on)
            Effects.setSoundEnabled(ScreenHost.settings[1] == 1);
            // The new setting is written to record 1 of the record store so it survives restarts.
            saveSettings();
        }
        else if (cmd == ScreenHost.vibrationOffCommand || cmd == ScreenHost.vibrationOnCommand)
        {
            // Toggle vibration: 0 = off, 1 = on (modulo 2 = wrap around)
            ScreenHost.settings[2]++;
            ScreenHost.settings[2] %= 2;
            updateCommands();
            gameScreen.updateCommands();
            // setVibrationEnabled is called with: true if the new state is 1 (on)
            InputHandler.setVibrationEnabled(ScreenHost.settings[2] == 1);
            saveSettings();
        }
    }

    public void initialize(Object params) throws Exception
    {
        super.initialize(params);

        try
        {
            // The splash is optional; if it cannot be loaded, update skips the four-second splash
            // phase.
            splashImage = Image.createImage("/splash.png");
        }
        catch (Exception e)
        {
            splashImage = null;
        }

        // A single form serves both help and about, with its close command handled in
        // commandAction.
        helpForm = new Form("");
        helpForm.addCommand(ScreenHost.closeFormCommand);
        helpForm.setCommandListener(this);
    }

    public void onShow()
    {
        try
        {
            // Reloaded on every showing because stop drops the image. If loading fails it stays
            // null and drawSplashOrTitle draws nothing.
            titleImage = Image.createImage("/title.png");
        }
        catch (Exception e) { }

        pendingAction = 0;
        done = false;
        needsRedraw = true;
        super.onShow();
    }

    public void resetTimer()
    {
        elapsedMs = 0;
    }

    public void update(int frameMs, int totalFrameMs)
    {
        try
        {
            tickTime += frameMs;
            if (tickTime > 20)
            {
                tickTime = 0;
                tickCount++;
            }

            elapsedMs += frameMs;

            // Splash screen takes up first 4 seconds. Show splash image
            // from 1-3 s, clear the screen 3-4 s.
            if (splashImage != null)
            {
                needsRedraw = true;
                // While the splash exists, update returns early for 4000 ms. It then drops the
                // splash and restarts the clock, so the menu timer counts from the end of the
                // splash.
                if (elapsedMs < 4000)
                {
                    Thread.sleep(10L);
                    return;
                }
                // Dispose of splash once done.
                splashImage = null;
                elapsedMs = 0;
            }

            // At 5 seconds, open the menu list: once, on the frame that reaches it.
            if (elapsedMs >= 5000 && elapsedMs - frameMs < 5000)
            {
                showCommandList();
            }

            // Play title music on first frame (once).
            if (firstFrame)
            {
                // The title tune starts once per instance; stop does not reset firstFrame.
                firstFrame = false;
                Effects.playTitle();
            }

            // A short sleep is added unless a play or continue action is pending.
            switch (pendingAction)
            {
                case 1:
                case 2:
                    break;
                default:
                    Thread.sleep(10L);
                    break;
            }
        }
        catch (Exception e) { }
    }

    public void renderFrame(Graphics g)
    {
        if (needsRedraw)
        {
            // The background is black on colour displays and white on monochrome ones.
            if (Display.getDisplay(super.midlet).isColor())
                g.setColor(0, 0, 0);
            else
                g.setColor(255, 255, 255);

            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (needsRedraw)
        {
            needsRedraw = false;
            drawSplashOrTitle(g);
        }
    }

    // Draws splash image, or title image if splash already dismissed.
    private void drawSplashOrTitle(Graphics g)
    {
        // Without a title image nothing is drawn, not even the splash.
        if (titleImage == null) return;

        int canvasW = getWidth();
        int canvasH = getHeight();
        // Images are centred in a fixed 96 by 64 box that is itself centred on the canvas; e.g. a
        // 128 by 128 canvas gives a box origin of (16, 32).
        int imgW = 96;
        int imgH = 64;
        int drawX = (canvasW - imgW) / 2;
        int drawY = (canvasH - imgH) / 2;

        if (splashImage != null)
        {
            // The splash is shown from 1000 to 3000 ms and cleared from 3000 ms until update drops
            // it at 4000 ms.
            if (elapsedMs >= 3000)
            {
                // Clear the screen during the last second.
                if (Display.getDisplay(super.midlet).isColor())
                    g.setColor(0, 0, 0);
                else
                    g.setColor(255, 255, 255);

                g.fillRect(0, 0, canvasW, canvasH);
            }
            else if (elapsedMs >= 1000)
            {
                int sx = (imgW - splashImage.getWidth()) / 2;
                int sy = (imgH - splashImage.getHeight()) / 2;
                g.drawImage(splashImage, drawX + sx, drawY + sy, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }

        int tx = drawX + (imgW - titleImage.getWidth()) / 2;
        int ty = drawY + (imgH - titleImage.getHeight()) / 2;
        g.drawImage(titleImage, tx, ty, Graphics.TOP | Graphics.LEFT);
    }

    public void onKeyPress(int keyCode, int gameAction)
    {
        // Any key on the title screen opens the command menu.
        showCommandList();
    }

    public void showNotify()
    {
        super.showNotify();
        // The platform may have discarded the canvas contents while it was hidden, so a full
        // redraw is forced.
        needsRedraw = true;
    }

    public void stop()
    {
        super.stop();
        Effects.placeholderA();
        elapsedMs = 100000; // keeps the splash/menu timers from firing again
        titleImage = null;
        splashImage = null;
    }

    public boolean isReady()
    {
        // Reports done, which run turns into a switch to the game screen.
        return done;
    }
}
