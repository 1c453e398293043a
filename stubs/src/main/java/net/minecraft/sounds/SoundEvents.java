// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents, holding only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent f_11745_ = event("block.chain.place");
    public static final SoundEvent f_11871_ = event("block.iron_trapdoor.close");
    public static final SoundEvent f_12491_ = event("ui.button.click");
    /**
     * These holders are built directly here, while the game's come from the sound registry.
     */
    public static final Holder.Reference<SoundEvent> f_12209_ = new Holder.Reference<>(event("block.note_block.bass"));
    public static final Holder.Reference<SoundEvent> f_12216_ = new Holder.Reference<>(event("block.note_block.chime"));
    public static final Holder.Reference<SoundEvent> f_12490_ = new Holder.Reference<>(event("ui.button.click"));

    private static SoundEvent event(String name) {
        return SoundEvent.m_262824_(new ResourceLocation(name));
    }
}
