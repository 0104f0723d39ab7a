/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves.
 * Collects notes, each a tone and a length, into a Melody.
 */
package com.siemens.mp.game;

import java.util.Vector;

public class MelodyComposer {
    private int bpm;
    private Vector notes = new Vector();

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    public void appendNote(int note, int length) {
        notes.addElement(new int[] {note, length});
    }

    public Melody getMelody() {
        return new Melody(bpm, notes);
    }

    public void resetMelody() {
        notes = new Vector();
    }
}
