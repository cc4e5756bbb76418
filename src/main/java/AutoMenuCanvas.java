/**
 * When hidden while active and unpaused, lets the base class hide, then shows the command list.
 */
public class AutoMenuCanvas extends BaseCanvas {
  public AutoMenuCanvas() {
    
  }
  
  public void hideNotify() {
    boolean wasRunning=active && !isPaused();
    super.hideNotify();
    if (wasRunning) {
      showCommandList();
    }
  }
}
