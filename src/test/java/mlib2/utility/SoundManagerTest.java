/*
 * Checks slot use in SoundManager: with sound on, play puts a path in a slot, records that slot in
 * lastSlot and starts it, stopping the slot played before, while with sound off play picks no
 * slot. A fresh manager starts with a path already in slot 0.
 */
package mlib2.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundManagerTest {
    @Test
    public void aNewSoundTakesTheSlotUnusedLongest() {
        SoundManager sounds = new SoundManager();
        sounds.setEnabled(true);
        assertEquals("/background_01.ott", sounds.resourcePaths[0]);
        sounds.play("/new_a.ott");
        assertEquals("/new_a.ott", sounds.resourcePaths[0]);
        assertEquals(0, sounds.lastSlot);
        assertEquals(0, sounds.sounds[0].getState());
        sounds.play("/new_b.ott");
        assertEquals("/new_b.ott", sounds.resourcePaths[1]);
        assertEquals("/new_a.ott", sounds.resourcePaths[0]);
        // only one slot plays at a time
        assertEquals(1, sounds.sounds[0].getState());
    }

    @Test
    public void disabledSoundPlaysNothing() {
        SoundManager sounds = new SoundManager();
        sounds.play("/level_up.ott");
        assertEquals(-1, sounds.lastSlot);
        sounds.setEnabled(true);
        sounds.playLooped("/level_up.ott");
        assertEquals(2, sounds.lastSlot);
        sounds.setEnabled(false);
        // Turning sound off stops the looped sound in slot 2.
        assertEquals(1, sounds.sounds[2].getState());
    }
}
