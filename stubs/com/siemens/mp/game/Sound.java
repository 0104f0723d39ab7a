/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves.
 * The phone's tone generator: prints the tone it would play.
 */
package com.siemens.mp.game;

public class Sound {
    public static void playTone(int freq, int time) {
        System.out.println("Sound: tone " + freq + " Hz for " + time + " ms");
    }
}
