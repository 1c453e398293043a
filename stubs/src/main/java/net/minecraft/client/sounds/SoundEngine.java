// Stand-in for Minecraft's net.minecraft.client.sounds.SoundEngine: opens the OpenAL device and context (with EFX) through LWJGL, as the game does.
package net.minecraft.client.sounds;

import java.nio.IntBuffer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.EXTEfx;
import org.lwjgl.system.MemoryStack;

public class SoundEngine {
    private long device;
    private long context;

    /** Opens the default output device and makes a context current on it, with four auxiliary sends for EFX. */
    public void loadLibrary() {
        if (context != 0L) return;
        device = ALC10.alcOpenDevice((CharSequence) null);
        if (device == 0L) throw new IllegalStateException("Failed to open OpenAL device");
        ALCCapabilities caps = ALC.createCapabilities(device);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer attributes = caps.ALC_EXT_EFX ? stack.ints(EXTEfx.ALC_MAX_AUXILIARY_SENDS, 4, 0) : null;
            context = ALC10.alcCreateContext(device, attributes);
        }
        if (context == 0L || !ALC10.alcMakeContextCurrent(context)) throw new IllegalStateException("Failed to make an OpenAL context current");
        AL.createCapabilities(caps);
    }

    public boolean isLoaded() {
        return context != 0L;
    }

    /** Moves the listener to the camera: the entity's eyes, looking along its yaw and pitch, its up turned with them. */
    public void moveListener(Entity camera) {
        if (context == 0L) return;
        Vec3 eyes = camera.m_146892_();
        double yaw = Math.toRadians(camera.m_146908_());
        double pitch = Math.toRadians(camera.m_146909_());
        float sinYaw = (float) Math.sin(yaw), cosYaw = (float) Math.cos(yaw);
        float sinPitch = (float) Math.sin(pitch), cosPitch = (float) Math.cos(pitch);
        AL10.alListener3f(AL10.AL_POSITION, (float) eyes.f_82479_, (float) eyes.f_82480_, (float) eyes.f_82481_);
        AL10.alListenerfv(AL10.AL_ORIENTATION, new float[] {
                -sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch, -sinYaw * sinPitch, cosPitch, cosYaw * sinPitch});
    }

    /** Closes the context and the device. */
    public void destroy() {
        if (context == 0L) return;
        ALC10.alcMakeContextCurrent(0L);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
        context = 0L;
        device = 0L;
    }
}
