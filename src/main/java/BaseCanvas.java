/**
 * Pausable screen that, when hidden while active and unpaused, pauses through
 * ScreenHost.hideNotify and then opens the command menu.
 */
public class BaseCanvas extends ScreenHost
{
    public boolean isPausable()
    {
        return true;
    }

    public void hideNotify()
    {
        boolean pauseOnHide = active && !isPaused();
        super.hideNotify();
        if (pauseOnHide)
        {
            showCommandList();
        }
    }
}
