/*
 * Static wrapper around the Nokia DeviceControl API for backlight and vibration. A vibration
 * switch is set from stored settings and the music/vibration menu toggle.
 */
import com.nokia.mid.ui.DeviceControl;

public class InputHandler
{
    private static boolean vibrationEnabled = true;

    public static void lightsOn()
    {
        // Light 0 set to level 100; lightsOff sets it to 0.
        DeviceControl.setLights(0, 100);
    }

    public static void lightsOff()
    {
        DeviceControl.setLights(0, 0);
    }

    public static void setVibrationEnabled(boolean enabled)
    {
        vibrationEnabled = enabled;
    }

    public static void vibrate(int frequency, int duration)
    {
        try
        {
            if (vibrationEnabled)
            {
                DeviceControl.startVibra(frequency, duration);
            }
        }
        catch (IllegalStateException e)
        {
            // Vibration is turned off when the device rejects it, so later calls do nothing until
            // setVibrationEnabled is called again.
            vibrationEnabled = false;
        }
    }

    public static void stopVibration()
    {
        DeviceControl.stopVibra();
    }
}
