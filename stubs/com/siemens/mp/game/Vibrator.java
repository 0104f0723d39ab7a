/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves.
 * The phone's vibrator: prints how long it would vibrate.
 */
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
        System.out.println("Vibrator: vibrate " + duration + " ms");
    }
}
