/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves.
 * The phone's melody player: holds the notes composed and prints what the phone would play.
 */
package com.siemens.mp.game;

import java.util.Vector;

public class Melody {
    private final int bpm;
    private final Vector notes;

    Melody(int bpm, Vector notes) {
        this.bpm = bpm;
        this.notes = notes;
    }

    public void play() {
        System.out.println("Melody: play " + notes.size() + " notes at " + bpm + " bpm");
    }

    public static void stop() {
        System.out.println("Melody: stop");
    }
}
