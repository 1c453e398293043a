/*
 * Exercises the mod's multi-block stage pieces in a started game world: a 3x3 floor whose centre
 * block fills the ring around it with collision parts and is broken whole from any part, a 3x3
 * sustain that refuses a square that isn't free, and barriers whose corner type follows the
 * barriers beside them. setUp gives each test the level and player of the host it starts. Every
 * placement goes through place, which uses the item as a player would, so the block's own
 * placement logic runs. countAround then tallies the 3x3 square at the centre's height.
 */
package dorberen.dev.sef.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dorberen.dev.sef.blocks.parts.StructurePartBlock;
import dorberen.dev.sef.blocks.types.BarrierType;
import dorberen.dev.sef.registry.RegisterBlocks;

class StageBlocksTest {
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        // setUp runs before each test, so level and player always come from the host started for
        // that test.
        Main host = Main.start(new File("."));
        level = host.level;
        player = host.player;
    }

    /** The player, looking along the yaw, right-clicks the top of a stone under pos with the block's item. */
    private InteractionResult place(Block block, BlockPos pos, float yaw) {
        // The supporting stone is set only when the check on the spot below pos passes, so a
        // support the caller already laid, as the floor test does, is left as it is.
        if (level.m_8055_(pos.m_7495_()).m_60795_()) level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        player.m_146922_(yaw);
        // A fresh stack of 16 goes into the main hand on each call, so the sustain test can check
        // that a refused placement still leaves all 16.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(block, 16));
        // The hit point is the middle of the top face of the block below: x + 0.5, y, z + 0.5. For
        // (0, 64, 0) that gives (0.5, 64, 0.5), and with UP as the clicked face the new block
        // lands at pos.
        Vec3 hit = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        return player.m_21205_().m_41720_().m_6225_(
                new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(hit, Direction.UP, pos.m_7495_(), false)));
    }

    /**
     * Counts, over the nine cells of the 3x3 square at the centre's height (the centre included),
     * those holding the given block.
     */
    private int countAround(BlockPos centre, Block block) {
        int n = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                if (level.m_8055_(centre.m_7918_(dx, 0, dz)).m_60713_(block)) n++;
        return n;
    }

    @Test
    void floorFillsItsSquareWithPartsAndBreaksWholeFromAPart() {
        Block floor = RegisterBlocks.STAGE_3x3_FLOOR.get();
        Block part = RegisterBlocks.COLLISION_PART.get();
        BlockPos centre = new BlockPos(0, 64, 0);
        // Stone is laid under all nine cells, not just the centre, before the floor is placed.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                level.m_7731_(centre.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 3);

        assertEquals(InteractionResult.SUCCESS, place(floor, centre, 0));
        assertTrue(level.m_8055_(centre).m_60713_(floor));
        // Eight, not nine, because the centre cell holds the floor controller rather than a part.
        assertEquals(8, countAround(centre, part));
        // At the corner dx +1, dz -1 the part is expected to store offset x 2, offset z 0 and size
        // 3. The offsets count from the square's low-x, low-z corner, so dx +1 gives 2 and dz -1
        // gives 0.
        BlockState corner = level.m_8055_(centre.m_7918_(1, 0, -1));
        assertEquals(2, corner.m_61143_(StructurePartBlock.OFFSET_X));
        assertEquals(0, corner.m_61143_(StructurePartBlock.OFFSET_Z));
        assertEquals(3, corner.m_61143_(StructurePartBlock.SIZE));

        // breaking one part breaks the controller, which clears the other parts and drops itself
        level.m_46961_(centre.m_7918_(1, 0, -1), true);
        assertTrue(level.m_8055_(centre).m_60795_());
        assertEquals(0, countAround(centre, part));
        // The drops are gathered in the area around the centre cell. Exactly one item, the floor's
        // own, must be there, so the parts add no drops of their own.
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(centre).m_82400_(1));
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).m_32055_().m_150930_(floor.m_5456_()));

        // placed again and broken at the controller, the parts go too
        place(floor, centre, 0);
        // This time the controller itself is broken, and only the ring of parts is checked.
        level.m_46961_(centre, false);
        assertEquals(0, countAround(centre, part));
    }

    @Test
    void sustainRefusesASquareThatIsNotFree() {
        Block sustain = RegisterBlocks.STAGE_3x3_SUSTAIN.get();
        BlockPos centre = new BlockPos(10, 64, 10);
        // A single stone at one corner of the square is enough to make the square not free.
        level.m_7731_(centre.m_7918_(-1, 0, 1), Blocks.f_50069_.m_49966_(), 3);

        // A FAIL must leave no controller and no parts behind, and must take no item from the 16
        // that place put in the hand.
        assertEquals(InteractionResult.FAIL, place(sustain, centre, 0));
        assertTrue(level.m_8055_(centre).m_60795_());
        assertEquals(0, countAround(centre, RegisterBlocks.COLLISION_PART.get()));
        assertEquals(16, player.m_21205_().m_41613_());
    }

    @Test
    void barrierTakesItsCornerTypeFromItsNeighbours() {
        Block barrier = RegisterBlocks.STAGE_BARRIER.get();
        // The two barrier groups sit 10 blocks apart along x, so each corner case sees only its
        // own neighbours.
        BlockPos a = new BlockPos(0, 64, 20);

        place(barrier, a, 0); // looking south: faces north
        assertEquals(Direction.NORTH, level.m_8055_(a).m_61143_(StructBarrierBlock.f_54117_));
        assertEquals(BarrierType.NORMAL, level.m_8055_(a).m_61143_(StructBarrierBlock.TYPE));

        // a barrier facing west in front of it turns it into an inner corner
        place(barrier, a.m_122012_(), 270); // looking east: faces west
        assertEquals(BarrierType.INNER_LEFT, level.m_8055_(a).m_61143_(StructBarrierBlock.TYPE));
        // Only a's type changes; the barrier just placed stays NORMAL.
        assertEquals(BarrierType.NORMAL, level.m_8055_(a.m_122012_()).m_61143_(StructBarrierBlock.TYPE));

        // one facing east behind a new barrier makes it an outer corner as it is placed
        BlockPos b = new BlockPos(10, 64, 20);
        place(barrier, b.m_122019_(), 90); // looking west: faces east
        place(barrier, b, 0);
        assertEquals(BarrierType.OUTER_RIGHT, level.m_8055_(b).m_61143_(StructBarrierBlock.TYPE));
    }
}
