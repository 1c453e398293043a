// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer, holding only the members this mod calls: nothing is drawn.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** The packed light at the position. The stand-in has no light engine: every place gets full sky light and no block light. */
    public static int m_109541_(BlockGetter level, BlockPos pos) {
        return LightTexture.m_109885_(0, 15);
    }
}
