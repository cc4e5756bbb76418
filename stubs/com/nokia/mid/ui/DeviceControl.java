/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DeviceControl, which no package registry
 * serves. The emulated phone has no backlight or vibrator to drive, so these calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int light, int level) { }

    public static void startVibra(int frequency, long duration) { }

    public static void stopVibra() { }
}
