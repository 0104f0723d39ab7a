/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves.
 * Collects notes into a Melody.
 */
package com.siemens.mp.game;

public class MelodyComposer {
    private int bpm, notes;

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    public void appendNote(int note, int length) {
        notes++;
    }

    public Melody getMelody() {
        return new Melody(bpm, notes);
    }

    public void resetMelody() {
        notes = 0;
    }
}
