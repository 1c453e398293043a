// Stand-in for Minecraft's net.minecraft.client.sounds.SoundEngine: opens the OpenAL device and context (with EFX) through LWJGL, as the game does.
package net.minecraft.client.sounds;

import java.nio.IntBuffer;

import org.lwjgl.openal.AL;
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
