/*
 * Draws the items held in a rack block entity as a vertical column of slots centered on the block.
 * The pose is moved to the block center, scaled and turned by the facing, then each non-empty,
 * unblocked slot gets its own pushed pose with its height offset before the item is drawn. Each
 * push is matched by a pop, so the caller's pose stack is left as it was.
 */
package dorberen.dev.sef.blocks.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import dorberen.dev.sef.blocks.RackBlock;
import dorberen.dev.sef.blocks.entities.other.RackBE;
import dorberen.dev.sef.items.RackModule;
import dorberen.dev.sef.utils.BlockRenderHelper;

public class RackRenderer implements BlockEntityRenderer<RackBE> {
    private final BlockRenderHelper rendererHelper;

    // Posizione degli item relativa al centro del modulo
        private static final float SLOT_X = 0.00f;
    private static final float SLOT_Y = 0.29f;

    private static final float SLOT_Z = -0.07f;

    private static final float ITEM_SCALE = 1.0f;
    private static final float SLOT_SPACING = 0.18f;


    public RackRenderer(BlockEntityRendererProvider.Context context) {
        this.rendererHelper = new BlockRenderHelper(context.m_173584_());
    }
    // ---------------- HOOKS ----------------

    public int m_142163_() {
        // The product is truncated: a value of 13 gives 32.5, returned as 32.
        return (int)(Minecraft.m_91087_().f_91066_.m_193772_() * 2.5f);
    }

    public boolean m_5932_(RackBE blockEntity) {
        return false;
    }

    public void m_6922_(RackBE be, float pPartialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight, int packedOverlay) {

        BlockState state = be.m_58900_();
        // This return comes before the first push, so no pop is needed on this path.
        if (!(state.m_60734_() instanceof RackBlock)) return;

        // luce dinamica dal blocco
        int light = LevelRenderer.m_109541_(be.m_58904_(), be.m_58899_());

        Direction facing = state.m_61143_(RackBlock.FACING);
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        poseStack.m_85836_();

        poseStack.m_85837_(0.5, 0.5, 0.5);
        poseStack.m_85841_(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);

        // Only the four horizontal directions turn the items; any other facing leaves them
        // unrotated.
        float yRot = switch (facing) {
            case NORTH -> 0f;
            case SOUTH -> 180f;
            case EAST  -> -90f;
            case WEST  -> 90f;
            default    -> 0f;
        };
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yRot));

        int slots = be.getSlots();
        // Slots are centered on the middle: with 4 slots the height is 0.54 and startY is -0.27,
        // giving centers -0.27, -0.09, 0.09 and 0.27, each then raised by SLOT_Y to 0.02, 0.20,
        // 0.38 and 0.56.
        float totalHeight = (slots - 1) * SLOT_SPACING;
        float startY = -(totalHeight / 2f);

        for (int i = 0; i < slots; i++) {
            // Blocked and empty slots are skipped but keep their index, so the remaining items
            // stay at their own heights.
            if (be.isBlocked(i)) continue;
            ItemStack item = be.getItem(i);
            if (item.m_41619_()) continue;

            boolean isBig = item.m_41720_() instanceof RackModule m && m.isBig();
            float centerY = startY + i * SLOT_SPACING;

            // A per-slot push keeps each translation from adding to the next slot's.
            poseStack.m_85836_();
            poseStack.m_252880_(SLOT_X, centerY + SLOT_Y, SLOT_Z);

            itemRenderer.m_269128_(
                    item,
                    ItemDisplayContext.NONE, // muntato → fronte
                    light,
                    packedOverlay,
                    poseStack,
                    bufferSource,
                    be.m_58904_(),
                    1
            );

            poseStack.m_85849_();
        }

        poseStack.m_85849_();
    }

}
