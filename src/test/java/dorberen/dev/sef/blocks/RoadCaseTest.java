/*
 * Places a named road case, opens it, fills its first and last slots and breaks it in creative
 * mode. The test then checks that one dropped stack keeps the name and contents. Placing that
 * stack again must rebuild the same container.
 */
package dorberen.dev.sef.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import dorberen.dev.sef.TestStage;
import dorberen.dev.sef.blocks.entities.other.RoadCaseBE;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.registry.RegisterItems;

/** Job 17: a road case opens a 27-slot container; broken in creative it drops itself holding its contents and name. */
class RoadCaseTest {

    /**
     * The stack may carry a name and contents, which go to the new block entity. The cast-checked
     * block entity is returned.
     */
    private static RoadCaseBE place(Main host, BlockPos pos, ItemStack stack) {
        TestStage.place(host, stack, pos);
        return assertInstanceOf(RoadCaseBE.class, host.level.m_7702_(pos));
    }

    @Test
    void roadCaseOpensAndKeepsItsContentsWhenBrokenInCreative() {
        Main host = Main.start(new File("."));
        BlockPos pos = new BlockPos(0, 64, 0);
        // The stack is renamed "Gear" before it is placed, so the block entity can show whether it
        // received the name.
        RoadCaseBE box = place(host, pos, new ItemStack(RegisterBlocks.ROAD_CASE.get()).m_41714_(Component.m_237113_("Gear")));
        assertEquals("Gear", box.m_5446_().getString());

        // An empty hand makes the click open the case instead of placing something.
        host.hold(ItemStack.f_41583_);
        host.rightClick(pos, Direction.NORTH);
        ShulkerBoxMenu menu = assertInstanceOf(ShulkerBoxMenu.class, host.player.f_36096_);
        // The open menu works on the block entity itself, not on a copy of it.
        assertSame(box, menu.getContainer());
        assertEquals(27, box.m_6643_());
        // Filling slot 0 and slot 26 covers both ends of the 27 slots.
        box.m_6836_(0, new ItemStack(RegisterItems.WIRELESS_MICROPHONE.get()));
        box.m_6836_(26, new ItemStack(RegisterItems.TA7_16_MODULE.get(), 3));

        // Creative is set on both the server and the client player, because the break runs on both
        // sides.
        host.player.setCreative(true);
        host.localPlayer.setCreative(true);
        try {
            host.breakBlock(pos);
        } finally {
            host.player.setCreative(false);
            host.localPlayer.setCreative(false);
        }
        assertTrue(host.level.m_8055_(pos).m_60795_());
        List<ItemEntity> drops = host.level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1));
        // Exactly one drop, so the contents stay inside the case's stack instead of spilling out.
        assertEquals(1, drops.size());
        ItemStack dropped = drops.get(0).m_32055_();
        assertTrue(dropped.m_150930_(RegisterBlocks.ROAD_CASE.get().m_5456_()));
        assertEquals("Gear", dropped.m_41786_().getString());

        // placed again, it holds the same things under the same name
        RoadCaseBE again = place(host, new BlockPos(3, 64, 0), dropped);
        assertTrue(again.m_8020_(0).m_150930_(RegisterItems.WIRELESS_MICROPHONE.get()));
        assertTrue(again.m_8020_(26).m_150930_(RegisterItems.TA7_16_MODULE.get()));
        // The slot-26 stack keeps its count of 3.
        assertEquals(3, again.m_8020_(26).m_41613_());
        assertEquals("Gear", again.m_5446_().getString());
    }
}
