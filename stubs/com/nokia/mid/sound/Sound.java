/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's tone player. It
 * plays no audio; it keeps its data and whether it is playing.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;

    public byte[] data;
    public int type, loops;
    public boolean playing;

    public Sound(byte[] data, int type)
    {
        this.data = data;
        this.type = type;
    }

    public void play(int loop)
    {
        loops = loop;
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }
}
