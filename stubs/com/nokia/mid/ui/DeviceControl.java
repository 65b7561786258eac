package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API: there is no backlight here, so each call is printed.
 * Compiled for the start and the tests; left out of the MIDlet suite jar.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
        // Any num and level are printed here, while the Nokia class throws
        // IllegalArgumentException for a level outside 0 to 100.
        System.out.println("setLights " + num + " " + level);
    }
}
