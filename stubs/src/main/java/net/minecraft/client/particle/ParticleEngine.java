// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine, holding only the members this mod calls: it makes, keeps and ticks particles, and draws none.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    /** Sets the provider of the type, made from the type's sprites. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.m_107419_(new MutableSpriteSet()));
    }

    /** Makes a particle in the client's level through the provider of the options' type, and keeps it; null if none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.m_6012_());
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft == null ? null : minecraft.f_91073_;
        if (provider == null || level == null) return null;
        Particle particle = provider.m_6966_(options, level, x, y, z, dx, dy, dz);
        // Kept at once in this stub, unlike the game, which queues a new particle and adds it on
        // its next tick.
        if (particle != null) particles.add(particle);
        return particle;
    }

    /** Ticks every particle, then drops the ones that ended. */
    public void m_107388_() {
        for (Particle particle : new ArrayList<>(particles)) particle.m_5989_();
        particles.removeIf(particle -> !particle.isAlive());
    }

    /** The live particles. */
    /** Drops every particle, as a change of level does. */
    public void clear() {
        particles.clear();
    }

    /** How many particle types have a provider. */
    public int providerCount() {
        return providers.size();
    }

    public List<Particle> particles() {
        return Collections.unmodifiableList(particles);
    }

    /** Makes a type's provider from its sprites. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }

    /** The sprites of a type; no texture is loaded, so it holds one blank sprite. */
    private static final class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = List.of(new TextureAtlasSprite());

        @Override
        public TextureAtlasSprite m_5819_(int age, int lifetime) {
            int last = sprites.size() - 1;
            // A lifetime of 0 or less gives the last sprite in this stub; the game's set divides
            // by the lifetime unguarded.
            return sprites.get(lifetime <= 0 ? last : Math.min(last, age * last / lifetime));
        }

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) {
            return sprites.get(random.m_188503_(sprites.size()));
        }
    }
}
