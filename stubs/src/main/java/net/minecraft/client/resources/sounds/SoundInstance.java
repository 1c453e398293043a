// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance, holding only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource m_235150_() {
        return RandomSource.m_216327_();
    }

    ResourceLocation m_7904_();

    SoundSource m_8070_();

    double m_7772_();

    double m_7780_();

    double m_7778_();

    float m_7769_();

    float m_7783_();

    boolean m_7775_();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
