// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance, holding only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final boolean looping;
    private final double x;
    private final double y;
    private final double z;

    /** A sound at a place, played once. */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, double x, double y, double z) {
        this(sound.m_11660_(), source, volume, pitch, random, false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false);
    }

    /**
     * The random source picks among a sound's variants; the attenuation, delay and relative flag shape how it is
     * heard. The stand-in plays nothing, so it keeps none of them.
     */
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random, boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A sound of the interface, heard the same everywhere. */
    public static SimpleSoundInstance m_119752_(SoundEvent sound, float pitch) {
        return m_119755_(sound, pitch, 0.25F);
    }

    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.m_11660_(), SoundSource.MASTER, volume, pitch, SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
    }

    @Override public ResourceLocation m_7904_() { return location; }
    @Override public SoundSource m_8070_() { return source; }
    @Override public double m_7772_() { return x; }
    @Override public double m_7780_() { return y; }
    @Override public double m_7778_() { return z; }
    @Override public float m_7769_() { return volume; }
    @Override public float m_7783_() { return pitch; }
    @Override public boolean m_7775_() { return looping; }

    @Override
    public String toString() {
        return location + "@(" + x + ", " + y + ", " + z + ")";
    }
}
