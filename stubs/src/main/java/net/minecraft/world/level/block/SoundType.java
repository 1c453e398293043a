// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType, holding only the members this mod calls.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56742_ = new SoundType("stone");
    public static final SoundType f_56743_ = new SoundType("metal");
    public static final SoundType f_56736_ = new SoundType("wood");

    private final String name;

    SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
