// Stand-in for Minecraft's net.minecraft.world.level.block.Block, holding only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour implements ItemLike {
    /** The members of each block tag, as the data packs would bind them. */
    private static final Map<TagKey<Block>, Set<Block>> TAGS = new HashMap<>();

    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** A box given in pixels (sixteenths of a block). */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** The block an item places, or air. */
    public static Block m_49814_(Item item) {
        return item instanceof BlockItem blockItem ? blockItem.m_40614_() : Blocks.f_50016_;
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    /** Called on the server before a player breaks the block. */
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
    }

    /** Called after a block is placed by an entity holding the item stack. */
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    @Override
    public Item m_5456_() {
        Item item = BlockItem.BY_BLOCK.get(this);
        return item != null ? item : Items.f_41852_;
    }

    public String m_7705_() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_();
    }

    public MutableComponent m_49954_() {
        return Component.m_237115_(m_7705_());
    }

    /** Forge: the light the block gives off. */
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    /** Forge: whether redstone dust would connect to the block. */
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction direction) {
        return state.m_60734_().m_7899_(state) && direction != null;
    }

    public boolean isAir() {
        return false;
    }

    public boolean isFullCube(BlockState state, BlockGetter level, BlockPos pos) {
        VoxelShape shape = m_5940_(state, level, pos, CollisionContext.m_82749_());
        return !shape.m_83281_() && shape.m_83215_().equals(new AABB(0, 0, 0, 1, 1, 1));
    }

    public boolean isIn(TagKey<Block> tag) {
        return TAGS.getOrDefault(tag, Set.of()).contains(this);
    }

    /** Binds the members of a block tag, as loading the data packs does. */
    public static void bindTag(TagKey<Block> tag, Set<Block> members) {
        TAGS.put(tag, new HashSet<>(members));
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
