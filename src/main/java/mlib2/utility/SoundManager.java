/*
 * Plays Nokia Sound tunes from six cached slots, each holding one resource path and its loaded
 * Sound. Slots are reused by age: priorities counts requests made since each slot was last asked
 * for, and allocateSlot loads a new resource into the oldest slot. play and playLooped go through
 * playResource, which finds or allocates a slot and hands it to playSlot. playSlot stops the
 * current tune before starting the new one. currentSlot and loops describe the tune started last,
 * and stopPlayback resets them.
 */
package mlib2.utility;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class SoundManager {
    /**
     * Starts off, so nothing plays until setEnabled(true).
     */
    private boolean enabled;
    public boolean idle;
    /**
     * Sizes the three per-slot arrays below; field initializers run in order, so this is set
     * before they are created.
     */
    private byte slotCount = 6;
    /**
     * -1 means no slot is recorded as playing.
     */
    int currentSlot = -1;
    int loops = 1;
    public int lastSlot = -1;
    /**
     * Per-slot age: 0 for the slot just requested, growing by one with each request for another
     * resource.
     */
    int[] priorities = new int[slotCount];
    String[] resourcePaths = new String[slotCount];
    Sound[] sounds = new Sound[slotCount];

    public SoundManager() {
        this.enabled = false;
        this.idle = true;
        this.preloadSounds();
    }

    public final void play(String resource) {
        if (this.enabled) {
            try {
                this.playResource(resource, 1);
            } catch (Exception e) {
                // A failed play only triggers a garbage collection; the error is not reported.
                System.gc();
            }
        }
    }

    public final void playLooped(String resource) {
        if (this.enabled) {
            try {
                this.playResource(resource, 0);
            } catch (Exception e) {
                System.gc();
            }
        }
    }

    public final void stop() {
        try {
            this.stopPlayback();
        } catch (Exception e) {
        }
    }

    /**
     * Marks the player idle again (not suspended); a screen calls it while it draws.
     */
    public final void update() {
        this.idle = true;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean flag) {
        this.enabled = flag;
        if (!this.enabled) {
            // Disabling also stops whatever is playing.
            this.stop();
        }
    }

    private void preloadSounds() {
        for (int j = 0; j < this.slotCount; j++) {
            // Equal ages and empty paths make allocateSlot fill the slots in order: after the
            // first load the ages are 0,2,2,2,2,2, so the next resource goes to slot 1, and so on.
            this.priorities[j] = 1;
            this.resourcePaths[j] = "";
            this.sounds[j] = null;
        }
        this.currentSlot = -1;
        this.loops = 1;
        try {
            this.allocateSlot("/background_01.ott");
            this.allocateSlot("/space_ship.ott");
            this.allocateSlot("/level_up.ott");
            this.allocateSlot("/stitch_menu.ott");
            this.allocateSlot("/hounddog.ott");
            this.allocateSlot("/stitch_theme.ott");
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the Sound for a slot from its stored path, stopping the old one first; a negative
     * index does nothing.
     */
    public final void reloadSlot(int slotIndex) {
        if (slotIndex < 0) {
            return;
        }
        String path = this.resourcePaths[slotIndex];
        // Marks this slot as just used without aging the others.
        this.priorities[slotIndex] = 0;
        if (this.sounds[slotIndex] != null) {
            this.sounds[slotIndex].stop();
            this.sounds[slotIndex] = null;
        }
        byte[] data = null;
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(path);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            data = outputStream.toByteArray();
        } catch (Exception e) {
        }
        this.sounds[slotIndex] = new Sound(data, 1);
    }

    /**
     * Returns the slot for resource. A resource already cached is only made newest; otherwise the
     * oldest slot is loaded. Matching uses endsWith, so a stored path matches any request that it
     * ends with.
     */
    private int allocateSlot(String resource) {
        boolean found = false;
        int index = -1;
        for (int j = 0; j < this.slotCount; j++) {
            if (this.resourcePaths[j].endsWith(resource)) {
                found = true;
                index = j;
                this.priorities[j] = 0;
                break;
            }
        }
        // every other slot ages by one
        for (int j = 0; j < this.slotCount; j++) {
            if (j != index) {
                this.priorities[j]++;
            }
        }
        if (!found) {
            try {
                // reuse the slot that has gone unused the longest
                int max = 0;
                int maxIndex = 0;
                for (int j = 0; j < this.slotCount; ++j) {
                    // Strict > keeps the lowest index among equal ages; with ages 3,5,5 slot 1 is
                    // chosen.
                    if (this.priorities[j] > max) {
                        max = this.priorities[j];
                        maxIndex = j;
                    }
                }
                index = maxIndex;
                this.priorities[maxIndex] = 0;
                // The path is stored before loading, so the slot keeps this path even if reading
                // the resource fails.
                this.resourcePaths[maxIndex] = resource;
                if (this.sounds[maxIndex] != null) {
                    this.sounds[maxIndex].stop();
                    this.sounds[maxIndex] = null;
                }
                byte[] data = null;
                try {
                    InputStream inputStream = this.getClass().getResourceAsStream(resource);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[256];
                    int bytesRead = 0;
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    data = outputStream.toByteArray();
                } catch (Exception e) {
                }
                this.sounds[maxIndex] = new Sound(data, 1);
            } catch (Exception e) {
            }
        }
        return index;
    }

    private void playResource(String resource, int loops) {
        int slotIndex = -1;
        for (int j = 0; j < this.slotCount; j++) {
            if (this.resourcePaths[j].endsWith(resource)) {
                slotIndex = j;
                break;
            }
        }
        if (slotIndex < 0) {
            slotIndex = this.allocateSlot(resource);
            // The new resource may have replaced the Sound that was current, which was stopped
            // during loading, so the playing state is cleared.
            if (slotIndex == this.currentSlot) {
                this.currentSlot = -1;
                this.loops = 1;
            }
        } else {
            // A cached sound is requested too, so its age starts again.
            this.allocateSlot(resource);
        }
        if (slotIndex >= 0) {
            this.playSlot((byte) slotIndex, loops);
        }
    }

    private void playSlot(byte slot, int loops) {
        if (slot >= this.slotCount) {
            return;
        }
        // Asking again for the current slot while its Sound reports state 0, or while loops is -1,
        // does nothing, so the tune is not restarted.
        if (slot == this.currentSlot && this.sounds[slot] != null && (this.sounds[slot].getState() == 0 || this.loops == -1)) {
            return;
        }
        if (this.isEnabled()) {
            try {
                // stopPlayback clears currentSlot and loops, so the new values are set only after
                // it.
                this.stopPlayback();
                this.currentSlot = slot;
                this.loops = loops;
                this.sounds[slot].play(loops);
                // Kept after stopPlayback clears currentSlot.
                this.lastSlot = slot;
            } catch (Exception e) {
            }
        }
    }

    public final void stopPlayback() {
        // With a current slot only its Sound is stopped; if stop throws, currentSlot and loops
        // stay as they were.
        if (this.currentSlot >= 0) {
            if (this.sounds[this.currentSlot] != null) {
                try {
                    if (this.sounds[this.currentSlot].getState() == 0 || this.loops == -1) {
                        this.sounds[this.currentSlot].stop();
                        this.currentSlot = -1;
                        this.loops = 1;
                        return;
                    }
                    this.sounds[this.currentSlot].stop();
                    this.currentSlot = -1;
                    this.loops = 1;
                } catch (Exception e) {
                }
            }
        } else {
            // With no current slot recorded, every loaded Sound is stopped.
            for (int i = 0; i < this.slotCount; i++) {
                if (this.sounds[i] != null) {
                    this.sounds[i].stop();
                    this.currentSlot = -1;
                    this.loops = 1;
                }
            }
        }
    }
}
