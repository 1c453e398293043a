package dorberen.dev.sef.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.IntStream;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import dorberen.dev.sef.blocks.entities.other.RackBE;
import dorberen.dev.sef.blocks.renderer.RackRenderer;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.registry.RegisterItems;
import dorberen.dev.sef.registry.RegisterSounds;

/** Job 16: modules go into the slot under the hit point and come back out; breaking drops them; the renderer places them. */
class RackTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    /** Right-clicks the front (east face) of the rack at the height of slot i, holding the stack. */
    private static void click(Main host, int slot, ItemStack held) {
        host.hold(held);
        // The hit is on the east face (x 1.0), at height 64.5 - 0.37 + 0.18 × slot. That puts slot
        // 0 at 64.13 and slot 4 at 64.85, both inside the block.
        host.rightClick(new BlockHitResult(new Vec3(1.0, 64.5 - 0.37 + slot * 0.18, 0.5), Direction.EAST, POS, false));
    }

    private static List<Item> slots(RackBE rack) {
        return IntStream.range(0, rack.getSlots()).mapToObj(i -> rack.getItem(i).m_41720_()).toList();
    }

    @Test
    void modulesGoInAndOutAndAreDrawnAndDropped() {
        Main host = Main.start(new File("."));
        host.level.m_7731_(POS, RegisterBlocks.RACK.get().m_49966_().m_61124_(RackBlock.FACING, Direction.EAST), 3);
        RackBE rack = (RackBE) host.level.m_7702_(POS);
        Item empty = ItemStack.f_41583_.m_41720_();
        Item ta7 = RegisterItems.TA7_16_MODULE.get(), big = RegisterItems.POWER_MODULE_2.get(), xps = RegisterItems.XPS_16K_MODULE.get();
        var played = host.client.m_91106_().played;
        played.clear();

        click(host, 0, new ItemStack(ta7, 2));
        click(host, 1, new ItemStack(big));
        assertEquals(List.of(ta7, big, empty, empty, empty), slots(rack));
        // Slot 2 is blocked because the big module sits in slot 1 below it.
        assertTrue(rack.isBlocked(2));
        ResourceLocation insert = RegisterSounds.BLOCK_RACK_BLOCK_MODULE_INSERT.get().m_11660_();
        // Each accepted module plays one insert sound.
        assertEquals(2, played.stream().filter(s -> s.m_7904_().equals(insert)).count());

        // refused: the slot the big module blocks, a full slot, a big module with no slot above it
        click(host, 2, new ItemStack(xps));
        click(host, 0, new ItemStack(xps));
        click(host, 4, new ItemStack(big));
        assertEquals(List.of(ta7, big, empty, empty, empty), slots(rack));
        // The refused big module is still in hand with its count unchanged, and no further insert
        // sound played.
        assertEquals(1, host.player.m_21205_().m_41613_());
        assertEquals(2, played.stream().filter(s -> s.m_7904_().equals(insert)).count());

        // an empty hand takes the big module back, which frees the slot above it
        click(host, 1, ItemStack.f_41583_);
        assertTrue(host.player.m_21205_().m_150930_(big));
        assertEquals(RegisterSounds.BLOCK_RACK_BLOCK_MODULE_REMOVE.get().m_11660_(), played.get(played.size() - 1).m_7904_());
        click(host, 2, new ItemStack(xps));
        assertEquals(List.of(ta7, empty, xps, empty, empty), slots(rack));

        // the client's copy is drawn: each module's item in front of its slot, turned with the rack
        RackBE copy = (RackBE) host.clientLevel.m_7702_(POS);
        assertEquals(List.of(ta7, empty, xps, empty, empty), slots(copy));
        ItemRenderer items = host.client.m_91291_();
        items.rendered().clear();
        new RackRenderer(new BlockEntityRendererProvider.Context(host.client.m_91289_()))
                .m_6922_(copy, 0, new PoseStack(), new MultiBufferSource() {}, 0, 0);
        assertEquals(List.of(ta7, xps), items.rendered().stream().map(r -> r.stack().m_41720_()).toList());
        // Drawn items sit 0.18 apart per slot, so slot 0 is at y 0.43 and slot 2 at 0.43 + 2 ×
        // 0.18 = 0.79. Both sit at x 0.57, just past the centre.
        assertPlaced(new Vector3f(0.57F, 0.43F, 0.5F), items.rendered().get(0));
        assertPlaced(new Vector3f(0.57F, 0.79F, 0.5F), items.rendered().get(1));

        // a hopper or pipe through the item handler keeps the same rules: modules only, one a slot, not in the slot a big one blocks
        IItemHandler handler = rack.getCapability(ForgeCapabilities.ITEM_HANDLER, null).resolve().orElseThrow();
        // insertItem returns what it refused: the one non-module, one of the two big modules (one
        // per slot), and the xps that slot 4 cannot take while big sits in 3.
        assertEquals(1, handler.insertItem(1, new ItemStack(RegisterBlocks.RACK.get()), false).m_41613_());
        assertEquals(1, handler.insertItem(3, new ItemStack(big, 2), false).m_41613_());
        assertEquals(1, handler.insertItem(4, new ItemStack(xps), false).m_41613_());
        assertEquals(List.of(ta7, empty, xps, big, empty), slots(rack));
        assertTrue(handler.extractItem(3, 1, false).m_150930_(big));
        // Taking the big module out of slot 3 frees slot 4.
        assertFalse(rack.isBlocked(4));

        // broken, the rack drops itself and its modules
        host.breakBlock(POS);
        List<Item> drops = host.level.m_45976_(ItemEntity.class, new AABB(POS).m_82400_(1)).stream()
                .map(e -> e.m_32055_().m_41720_()).toList();
        // After the extract the slots hold ta7 and xps, so there are three drops: the rack and two
        // modules.
        assertEquals(3, drops.size());
        assertTrue(drops.containsAll(List.of(ta7, xps, RegisterBlocks.RACK.get().m_5456_())));
    }

    private static void assertPlaced(Vector3f expected, ItemRenderer.Rendered rendered) {
        Vector3f at = rendered.pose().getTranslation(new Vector3f());
        assertTrue(at.distance(expected) < 1e-4, "placed at " + at);
    }
}
