/*
 * Draws a blinder block entity from extra variants of its own block state, and keeps a static
 * registry of blinder block entities with spot light ids. The render hook always draws the MODEL 1
 * variant, then either MODEL 3 or MODEL 2 depending on POWER, all with the same pitch rotation and
 * facing offset through one BlockRenderHelper. register and unregister share the two static
 * concurrent collections with every renderer instance and can be called without a renderer.
 */
package dorberen.dev.sef.blocks.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import dorberen.dev.sef.blocks.BlinderBlock;
import dorberen.dev.sef.blocks.entities.lights.BlinderBE;
import dorberen.dev.sef.utils.BlockRenderHelper;
import dorberen.dev.sef.utils.GenericUtils;

public class BlinderRenderer implements BlockEntityRenderer<BlinderBE> {
    /**
     * Maps each registered blinder to its spot light id, where -1 means no id has been assigned
     * yet.
     */
    private static final Map<BlinderBE,Integer> spotLightIds = new ConcurrentHashMap<>();
    /**
     * Ids of removed blinders that had an assigned id, collected here by unregister.
     */
    private static final Set<Integer> pendingRemoval = ConcurrentHashMap.newKeySet();
    private final BlockRenderHelper rendererHelper;

    public BlinderRenderer(BlockEntityRendererProvider.Context context) {
        this.rendererHelper = new BlockRenderHelper(context.m_173584_());
    }
    // ---------------- HOOKS ----------------

    public int m_142163_() {
        // Scaled by 16; the rack uses 2.5 and the flame thrower 1 on the same value.
        return Minecraft.m_91087_().f_91066_.m_193772_() * 16;
    }

    public boolean m_5932_(BlinderBE blockEntity) {
        return false;
    }

    public void m_6922_(BlinderBE blinderBE, float pPartialTick, PoseStack poseStack, MultiBufferSource pBufferSource, int pPackedLight, int pPackedOverlay) {

        BlockState state = blinderBE.m_58900_();
        // Light from the level at this block's position is used instead of pPackedLight.
        int light = LevelRenderer.m_109541_(blinderBE.m_58904_(),blinderBE.m_58899_());
        int lightMax = LightTexture.m_109885_(15, 15);
        // Pitch goes in the second component; the other two stay zero.
        Vec3 rot = new Vec3(0,blinderBE.getPitch(),0);
        Vec3 offset = GenericUtils.correctedOffset(state.m_61143_(BlinderBlock.FACING),Vec3.f_82478_);
        rendererHelper.render(state.m_61124_(BlinderBlock.MODEL,1),state.m_61143_(BlinderBlock.FACING),rot,offset,true,poseStack,pBufferSource,light,pPackedOverlay);
        // POWER picks the second part: MODEL 3 drawn with lightMax when true, MODEL 2 with the
        // sampled light when false.
        if (state.m_61143_(BlinderBlock.POWER)) {
            rendererHelper.render(state.m_61124_(BlinderBlock.MODEL,3),state.m_61143_(BlinderBlock.FACING),rot,offset,true,poseStack,pBufferSource,lightMax,pPackedOverlay);
        } else {
            rendererHelper.render(state.m_61124_(BlinderBlock.MODEL,2),state.m_61143_(BlinderBlock.FACING),rot,offset,true,poseStack,pBufferSource,light,pPackedOverlay);
        }


    }

    private static float facingToYaw(Direction facing) {
        return switch (facing) {
            case SOUTH -> 0f;
            case WEST -> 90f;
            case NORTH -> 180f;
            case EAST -> 270f;
            default -> 0f;
        };
    }

    //SPOT LIGHTS

    public static void register(BlinderBE be) {
        // putIfAbsent keeps an already assigned id when a blinder is registered twice.
        spotLightIds.putIfAbsent(be, -1);
    }

    public static void unregister(BlinderBE be) {
        Integer id = spotLightIds.remove(be);
        // Null means the blinder was never registered and -1 means no id was assigned, so neither
        // is queued.
        if (id != null && id != -1) {
            pendingRemoval.add(id);
        }
    }
}
