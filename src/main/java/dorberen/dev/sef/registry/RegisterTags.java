/*
 * Defines block tag keys under the sef namespace inside a nested Blocks class, and a register
 * method that forces that class to initialize.
 */
package dorberen.dev.sef.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegisterTags {
    public static class Blocks{
        /**
         * The tag id path is no_phys_occlusion, not the field name, so tag data must use that
         * path.
         */
        public static final TagKey<Block> NO_AUDIO_OCCLUSION = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("sef", "no_phys_occlusion"));
        public static final TagKey<Block> JOINT_CONNECTABLE = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("sef", "joint_connectable"));
    }

    /**
     * The bus goes unused; reading f_203867_ from one key initializes Blocks, which creates both
     * keys.
     */
    public static void register(IEventBus eventBus){
        //hack for classloading
        Blocks.NO_AUDIO_OCCLUSION.f_203867_();
    }
}
