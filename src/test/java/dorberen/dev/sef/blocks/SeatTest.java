package dorberen.dev.sef.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import dorberen.dev.sef.entities.GenericMountingEntity;
import dorberen.dev.sef.registry.RegisterBlocks;

/** Job 4: a theatre seat is ridden through a seat entity, refuses a second rider, and the entity goes when left. */
class SeatTest {

    /**
     * The player stands two blocks south of the seat with yaw 180, facing north towards it, so the
     * click lands on the seat's top.
     */
    @Test
    void theSeatCarriesOneRiderAndGoesWhenLeft() {
        Main host = Main.start(new File("."));
        BlockPos pos = new BlockPos(5, 64, 5);
        host.level.m_7731_(pos, RegisterBlocks.THEATRE_SEAT_RED.get().m_49966_(), 3);
        host.moveTo(5.5, 64, 7.5, 180, 30);
        host.hold(ItemStack.f_41583_);

        host.rightClick(pos, Direction.UP);
        GenericMountingEntity seat = assertInstanceOf(GenericMountingEntity.class, host.player.m_20202_());
        // Expected 0.15 above the block's base at 64 and centred at 5.5; the tolerance covers
        // rounding in 64 + 0.15, while 5.5 is exact.
        assertEquals(64.15, seat.m_20186_(), 1e-6);
        assertEquals(5.5, seat.m_20185_());
        // Exactly one seat entity in the block's box, so the click made no duplicate.
        assertEquals(List.of(seat), host.level.m_45976_(GenericMountingEntity.class, new AABB(pos)));

        // the seat is taken: another player is refused, and so is a second click of the rider
        ServerPlayer other = host.addPlayer(5.5, 64, 3.5);
        // A hit at the centre of the seat's top face, as a click on the block from above gives it.
        BlockHitResult hit = new BlockHitResult(new Vec3(5.5, 65, 5.5), Direction.UP, pos, false);
        // A taken seat still consumes the click rather than passing it on, yet nobody else is
        // seated.
        assertEquals(InteractionResult.CONSUME, other.gameMode.m_7179_(other, host.level, other.m_21205_(), InteractionHand.MAIN_HAND, hit));
        assertFalse(other.m_20159_());
        // The rider's second click must keep the same entity and add no second one.
        host.rightClick(pos, Direction.UP);
        assertEquals(seat, host.player.m_20202_());
        assertEquals(List.of(seat), host.level.m_45976_(GenericMountingEntity.class, new AABB(pos)));

        // sneaking gets the rider off; the empty seat entity is gone at its next tick
        host.sneak(true);
        // Two ticks: one for the dismount, one more for the empty seat entity's own tick that
        // removes it.
        host.tick(2);
        host.sneak(false);
        assertFalse(host.player.m_20159_());
        assertTrue(seat.m_213877_());
        assertTrue(host.level.m_45976_(GenericMountingEntity.class, new AABB(pos)).isEmpty());
    }
}
