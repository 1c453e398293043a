/*
 * Item for a rack module that carries a fixed ModuleSize chosen at construction. It adds one hint
 * line to its tooltip after the parent's lines, and isBig and getSize expose the size to callers.
 */
package dorberen.dev.sef.items;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import dorberen.dev.sef.blocks.types.ModuleSize;

public class RackModule extends Item {

    private final ModuleSize size;

    public RackModule(Properties properties, ModuleSize size) {
        super(properties);
        this.size = size;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237113_("§7- Insert this module inside the Rack Block -"));
    }

    /**
     * True only for ModuleSize.BIG; every other size, including a null size, gives false.
     */
    public boolean isBig() {
        return this.size == ModuleSize.BIG;
    }

    public ModuleSize getSize() {
        return this.size;
    }
}
