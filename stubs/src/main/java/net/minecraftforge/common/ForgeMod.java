// Stand-in for Forge's net.minecraftforge.common.ForgeMod, holding only the members this mod calls.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

public final class ForgeMod {
    private ForgeMod() {}

    /** How far a player reaches to blocks, in blocks. */
    public static final RegistryObject<Attribute> BLOCK_REACH =
            RegistryObject.bound(new ResourceLocation("forge", "block_reach"), new Attribute("forge.block_reach", 4.5));
}
