// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab, holding only the members this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final ResourceLocation backgroundLocation;
    private final boolean hasSearchBar;
    private final ResourceLocation tabsImage;
    private final int labelColor;
    private final List<ItemStack> displayItems = new ArrayList<>();

    private CreativeModeTab(Builder b) {
        this.displayName = b.displayName;
        this.iconGenerator = b.iconGenerator;
        this.displayItemsGenerator = b.displayItemsGenerator;
        this.backgroundLocation = b.backgroundLocation;
        this.hasSearchBar = b.hasSearchBar;
        this.tabsImage = b.tabsImage;
        this.labelColor = b.labelColor;
    }

    /** Forge: a builder for a mod's tab. */
    public static Builder builder() {
        return new Builder();
    }

    /** Runs the display-items generator, as opening the creative inventory does. */
    public void m_269498_(ItemDisplayParameters parameters) {
        displayItems.clear();
        // Stacks are added as given and their visibility is ignored, whereas Minecraft throws on a
        // stack added twice or with a count other than 1, and also fills the search tab.
        displayItemsGenerator.m_257865_(parameters, (stack, visibility) -> displayItems.add(stack));
    }

    public Collection<ItemStack> m_261235_() {
        return displayItems;
    }

    public record ItemDisplayParameters(FeatureFlagSet f_268709_, boolean f_268429_) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS
    }

    @FunctionalInterface
    public interface Output {
        void m_246267_(ItemStack stack, TabVisibility visibility);

        default void m_246326_(ItemLike item) {
            m_246267_(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {};
        private ResourceLocation backgroundLocation;
        private boolean hasSearchBar;
        private ResourceLocation tabsImage;
        private int labelColor = 0x404040;

        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder m_257941_(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public Builder withBackgroundLocation(ResourceLocation location) {
            this.backgroundLocation = location;
            return this;
        }

        public Builder withSearchBar() {
            this.hasSearchBar = true;
            return this;
        }

        public Builder withTabsImage(ResourceLocation location) {
            this.tabsImage = location;
            return this;
        }

        public Builder withLabelColor(int color) {
            this.labelColor = color;
            return this;
        }

        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }
}
