/*
 * Holds all game sounds as static Nokia Sound objects, loaded once by loadSounds and played
 * through one method per sound. Each play method checks soundEnabled and records its sound in
 * currentSound, so setSoundEnabled(false) and stopAll can silence the one last started. Every
 * screen shares this state.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

/**
 * Handles sound playback for the game.
 */
public class Effects
{
    /**
     * Overwritten by ScreenHost.initialize from the stored music setting.
     */
    private static boolean soundEnabled = true; // true by default

    private static Sound titleSound, pauseSound, cheerSound, fallSound,
                    blockSound, bounceSound, shotSound, periodEndSound;
    private static Sound currentSound = null;

    /**
     * The file is read to its end through the caller's buffer, and only the bytes read are copied
     * out, so the buffer can be reused for the next file. The Sound is built with format type 1.
     */
    public static Sound loadSound(MIDlet midlet, String path, byte[] buffer) throws Exception
    {
        DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(path));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int n;
        while ((n = dis.read(buffer)) > 0)
        {
            content.write(buffer, 0, n);
        }
        Sound s = new Sound(content.toByteArray(), 1);
        dis.close();
        return s;
    }

    public static void loadSounds(MIDlet midlet)
    {
        DataInputStream dis = null;
        try
        {
            // One 1000-byte buffer is shared by all eight loads.
            byte[] buffer = new byte[1000];
            titleSound    = loadSound(midlet, "/title.ott", buffer);
            pauseSound    = loadSound(midlet, "/tauko.ott", buffer);
            fallSound     = loadSound(midlet, "/kaatuminen.ott", buffer);
            bounceSound   = loadSound(midlet, "/kimmoke.ott", buffer);
            cheerSound    = loadSound(midlet, "/fanfaari.ott", buffer);
            blockSound    = loadSound(midlet, "/torjunta.ott", buffer);
            shotSound     = loadSound(midlet, "/laukaus.ott", buffer);
            periodEndSound = loadSound(midlet, "/eraloppu.ott", buffer);
        }
        catch (Exception e)
        {
            // An exception ends loading, leaving this sound and those after it null.
            e.printStackTrace();
        }
    }

    public static void setSoundEnabled(boolean val)
    {
        soundEnabled = val;
        // Disabling stops the sound playing now; enabling starts nothing until the next play call.
        if (!val && currentSound != null)
        {
            currentSound.stop();
        }
    }

    public static void stopAll()
    {
        if (currentSound != null)
        {
            currentSound.stop();
            currentSound = null;
        }
    }

    // No-ops.
    public static void placeholderA() { }
    public static void placeholderB() { }

    public static void playTitle()
    {
        if (soundEnabled)
        {
            // The title tune is played with a count of 20, while every other effect plays once.
            titleSound.play(20);
            currentSound = titleSound;
        }
    }

    public static void playPause()
    {
        if (soundEnabled)
        {
            pauseSound.play(1);
            currentSound = pauseSound;
        }
    }

    public static void playCheer()
    {
        if (soundEnabled)
        {
            cheerSound.play(1);
            currentSound = cheerSound;
        }
    }

    public static void playFall()
    {
        if (soundEnabled)
        {
            fallSound.play(1);
            currentSound = fallSound;
        }
    }

    public static void playPeriodEnd()
    {
        if (soundEnabled)
        {
            periodEndSound.play(1);
            currentSound = periodEndSound;
        }
    }

    public static void playShot()
    {
        if (soundEnabled)
        {
            shotSound.play(1);
            currentSound = shotSound;
        }
    }

    public static void playBlock()
    {
        if (soundEnabled)
        {
            blockSound.play(1);
            currentSound = blockSound;
        }
    }

    public static void playBounce()
    {
        if (soundEnabled)
        {
            bounceSound.play(1);
            currentSound = bounceSound;
        }
    }
}
