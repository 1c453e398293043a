// Stand-in for Minecraft's net.minecraft.client.renderer.ItemBlockRenderTypes, holding only the members this mod calls: it keeps each block's layer.
package net.minecraft.client.renderer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;

public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> LAYERS = new LinkedHashMap<>();

    public static void setRenderLayer(Block block, RenderType type) {
        LAYERS.put(block, type);
    }

    /** The layers set so far, by block. */
    public static Map<Block, RenderType> renderLayers() {
        return Collections.unmodifiableMap(LAYERS);
    }
}
