/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves.
 * The phone's melody player: prints what the phone would play.
 */
package com.siemens.mp.game;

public class Melody {
    private final int bpm, notes;

    Melody(int bpm, int notes) {
        this.bpm = bpm;
        this.notes = notes;
    }

    public void play() {
        System.out.println("Melody: play " + notes + " notes at " + bpm + " bpm");
    }

    public static void stop() {
        System.out.println("Melody: stop");
    }
}
