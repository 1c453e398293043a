// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: keeps what it is asked to play and stop (the game's own sounds are not played here).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** Every sound asked to play, in order. */
    public final List<SoundInstance> played = new ArrayList<>();
    /** Every sound asked to stop, in order. */
    public final List<SoundInstance> stopped = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();
    private final SoundEngine soundEngine = new SoundEngine();

    public SoundEngine engine() {
        return soundEngine;
    }

    public void m_120367_(SoundInstance sound) {
        played.add(sound);
        active.add(sound);
    }

    public void m_120399_(SoundInstance sound) {
        stopped.add(sound);
        active.remove(sound);
    }

    /** The sounds playing: looping ones until stopped, others until the next tick. */
    public List<SoundInstance> active() {
        return active;
    }

    public void tick() {
        active.removeIf(s -> !s.m_7775_());
    }
}
