// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.ConstantValue: a fixed number in a loot table.
package net.minecraft.world.level.storage.loot.providers.number;

public final class ConstantValue {
    private final float value;

    private ConstantValue(float value) {
        this.value = value;
    }

    public static ConstantValue m_165692_(float value) {
        return new ConstantValue(value);
    }

    public String toJson() {
        return Float.toString(value);
    }
}
