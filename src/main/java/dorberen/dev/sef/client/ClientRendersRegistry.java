/*
 * Assigns client render layers and block entity renderers. Every block in seven block registries
 * gets the RenderType.m_110463_() layer, and five block entity types are bound to their renderer
 * factories. setup is a plain static method with no event annotation, so it runs only when client
 * setup code calls it.
 */
package dorberen.dev.sef.client;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;

import dorberen.dev.sef.blocks.renderer.BlinderRenderer;
import dorberen.dev.sef.blocks.renderer.FlameThrowerRenderer;
import dorberen.dev.sef.blocks.renderer.RackRenderer;
import dorberen.dev.sef.blocks.renderer.SpeakerBumpRenderer;
import dorberen.dev.sef.blocks.renderer.SpeakerRenderer;
import dorberen.dev.sef.registry.RegisterBlocks;

public class ClientRendersRegistry {

    public static void setup() {
        // get() resolves each registered block, so the registries must already have been populated
        // when this runs.
        RegisterBlocks.SEF_LIGHTS.getEntries().forEach((block) -> {
            ItemBlockRenderTypes.setRenderLayer(block.get(), RenderType.m_110463_());
        });
        RegisterBlocks.SEF_SPEAKERS.getEntries().forEach((block) -> {
            ItemBlockRenderTypes.setRenderLayer(block.get(), RenderType.m_110463_());
        });
        RegisterBlocks.SEF_BLOCKS.getEntries().forEach((block) -> {
            ItemBlockRenderTypes.setRenderLayer(block.get(), RenderType.m_110463_());
        });
        RegisterBlocks.SEF_BUMPS.getEntries().forEach((block) -> {
            ItemBlockRenderTypes.setRenderLayer(block.get(), RenderType.m_110463_());
        });
        RegisterBlocks.SEF_DEVICES.getEntries().forEach((block) -> {
            ItemBlockRenderTypes.setRenderLayer(block.get(), RenderType.m_110463_());
        });
        // SEF_MAHCINES is handled like the other six registries, with the same layer.
        RegisterBlocks.SEF_MAHCINES.getEntries().forEach((block) -> {
            ItemBlockRenderTypes.setRenderLayer(block.get(), RenderType.m_110463_());
        });
        RegisterBlocks.SEF_RACKS.getEntries().forEach((block) -> {
            ItemBlockRenderTypes.setRenderLayer(block.get(), RenderType.m_110463_());
        });
        // Block entity renderers are supplied as constructor references, built per renderer
        // context, not as shared instances.
        BlockEntityRenderers.m_173590_(
                RegisterBlocks.SPEAKER_BE.get(),
                SpeakerRenderer::new
        );
        BlockEntityRenderers.m_173590_(
                RegisterBlocks.LIGHTS_BE.get(),
                BlinderRenderer::new
        );
        BlockEntityRenderers.m_173590_(
                RegisterBlocks.FLAME_MACHINE_BE.get(),
                FlameThrowerRenderer::new
        );
        BlockEntityRenderers.m_173590_(
                RegisterBlocks.BUMPS_BE.get(),
                SpeakerBumpRenderer::new
        );

        // Rack block entities are the fifth and last type bound here.
        BlockEntityRenderers.m_173590_(
                RegisterBlocks.RACKS_BE.get(),
                RackRenderer::new
        );
    }
}
