/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's vibra and
 * backlight. It has no device to drive, so it only keeps the last state asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static int vibraFrequency, lightLevel;
    public static long vibraDuration;

    public static void startVibra(int frequency, long duration)
    {
        vibraFrequency = frequency;
        vibraDuration = duration;
    }

    public static void setLights(int num, int level)
    {
        // num is ignored here; Nokia's DeviceControl uses it to pick the light.
        lightLevel = level;
    }
}
