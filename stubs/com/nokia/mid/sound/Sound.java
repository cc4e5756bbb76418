/*
 * Stand-in for Nokia's sound API class com.nokia.mid.sound.Sound, which no package registry
 * serves. The emulated phone has no tone player, so a sound is built from its data and plays
 * silently.
 */
package com.nokia.mid.sound;

public class Sound
{
    public Sound(byte[] data, int type) { }

    public void play(int loop) { }

    public void stop() { }
}
