/*
 * Plays a tournament through the real menus: the draw into groups, a group match won, the
 * semi-final, and a continue after a restart. The test checks the TournamentSave record along the
 * way. saved parses that record, and win forces a 2-0 result by ending the third period at once.
 * It then waits until the record shows the new match count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class TournamentTest
{
    Phone p;

    @After
    public void end() throws Exception
    {
        p.stop();
    }

    /** The saved tournament: playCount, then each team's group and points. */
    static int[] saved() throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("TournamentSave", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertTrue(in.readBoolean());
        in.readInt();
        assertEquals(0, in.readInt());
        int[] s = new int[33];
        s[0] = in.readInt();
        in.readInt();
        in.readInt();
        for (int i = 1; i < 33; i++)
        {
            s[i] = in.readInt();
        }
        return s;
    }

    /** From the standings, the next match won 2-0 and saved, and back to the standings. */
    int win(final int played) throws Exception
    {
        p.press(Canvas.KEY_NUM5);
        p.until("screenMode", 0, 15000);
        int opponent = Phone.num(p.game, "opponentPlayer");
        // Two home goals, the third period and a zero clock mean the match ends with a 2-0 win as
        // soon as it is in play; gameState 6 marks the end.
        Phone.set(p.game, "homeGoals", 2);
        Phone.set(p.game, "periodNumber", 3);
        Phone.set(p.game, "periodTimer", 0);
        p.press(Canvas.KEY_NUM5);
        p.until("gameState", 6, 5000);
        Phone.until("the result saved", () -> saved()[0] == played, 2000);
        p.pastResult();
        p.until("screenMode", 5, 5000);
        return opponent;
    }

    @Test
    public void tournamentIsDrawnPlayedSavedAndContinued() throws Exception
    {
        p = Phone.start();
        TournamentScreen game = p.game;
        p.match("Tournament", "Finland", null);
        // screenMode 5 shows the standings. The player's team 0 is drawn into group 0, and every
        // group holds four teams.
        p.until("screenMode", 5, 5000);
        int[] groups = (int[]) Phone.get(game, "lineupTeams");
        assertEquals(0, groups[0]);
        int[] size = new int[4];
        for (int t = 0; t < 16; t++)
        {
            size[groups[t]]++;
        }
        assertArrayEquals(new int[] {4, 4, 4, 4}, size);
        assertEquals(0, saved()[0]);

        // the first group match, won 2-0
        int opponent = win(1);
        // The first opponent comes from the player's group; the win gives the player 2 points and
        // leaves the opponent on 0.
        assertEquals(0, groups[opponent]);
        int[] s = saved();
        assertEquals(2, s[2]);
        assertEquals(0, s[2 + 2 * opponent]);

        // the group won: on to the semi-final against group B's winner
        ((int[]) Phone.get(game, "skaterScores"))[0] = 6;
        Phone.set(game, "playCount", 2);
        win(3);
        p.press(Canvas.KEY_NUM5);
        p.until("screenMode", 6, 5000);
        assertEquals(1, groups[Phone.num(game, "opponentPlayer")]);

        // continued at the next start, as saved; the group lost: out
        p = p.restart();
        game = p.game;
        p.press(Canvas.KEY_NUM5);
        p.choose("IceHockey2003", "New game");
        p.choose("Main menu", "Tournament");
        p.choose("Tournament", "Continue");
        p.until("screenMode", 5, 5000);
        // The restarted game loads the same draw, and the player's points are 6 + 2 = 8.
        assertArrayEquals(groups, (int[]) Phone.get(game, "lineupTeams"));
        int[] points = (int[]) Phone.get(game, "skaterScores");
        assertEquals(8, points[0]);
        // Giving the group opponent 9 points puts it above the player, so the next key press ends
        // the tournament and returns to the title.
        points[opponent] = 9;
        p.press(Canvas.KEY_NUM5);
        Phone.until("the title screen", () -> p.current() == p.title, 5000);
        assertFalse(game.isRunning());
    }
}
