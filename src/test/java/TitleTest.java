import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class TitleTest
{
    static final String[] MENU = {"New game", "Music off", "Vibration off", "Help", "About", "Exit"};

    @Test
    public void startShowsTheTitleAndItsMenuAfterFiveSecondsOrAtAKey() throws Exception
    {
        Phone p = Phone.start();
        assertSame(p.title, p.current());
        // the splash's four seconds, then five more
        List menu = p.list("IceHockey2003", 15000);
        assertArrayEquals(MENU, Phone.items(menu));

        p.display().commandAction((Command) Phone.get(p.title, "listBackCommand"), menu);
        assertSame(p.title, p.current());
        p.press(Canvas.KEY_NUM7);
        assertArrayEquals(MENU, Phone.items(p.list("IceHockey2003")));
    }
}
