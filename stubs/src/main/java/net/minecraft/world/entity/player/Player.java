// Stand-in for Minecraft's net.minecraft.world.entity.player.Player, holding only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = new EntityType<>((type, level) -> null, MobCategory.MISC, 0.6F, 1.8F);

    private final Inventory inventory = new Inventory(this);
    private ItemStack offhand = ItemStack.f_41583_;
    private boolean creative;
    private int containerCounter;
    @Nullable
    public AbstractContainerMenu f_36096_;
    /** The messages the player was shown, in order. */
    public final List<Component> messages = new ArrayList<>();

    protected Player(Level level, UUID id) {
        super(TYPE, level);
        m_20084_(id);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : offhand;
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.f_35974_.set(inventory.f_35977_, stack);
        else offhand = stack;
    }

    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    public boolean m_36356_(ItemStack stack) {
        return inventory.m_36054_(stack);
    }

    public boolean m_7500_() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    /**
     * The actionBar flag is ignored and the message is only recorded, while Minecraft's base
     * Player does nothing here.
     */
    public void m_5661_(Component message, boolean actionBar) {
        messages.add(message);
    }

    /** Opens the provider's menu and returns its id. */
    public OptionalInt m_5893_(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        // Minecraft's base Player opens nothing and returns empty; its server player also closes
        // any open menu first and sends the screen to the client.
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        return OptionalInt.of(containerCounter);
    }
}
