// Stand-in for Minecraft's net.minecraft.core.Direction, holding only the members this mod calls.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN("down", Axis.Y, new Vec3i(0, -1, 0)),
    UP("up", Axis.Y, new Vec3i(0, 1, 0)),
    NORTH("north", Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH("south", Axis.Z, new Vec3i(0, 0, 1)),
    WEST("west", Axis.X, new Vec3i(-1, 0, 0)),
    EAST("east", Axis.X, new Vec3i(1, 0, 0));

    private final String name;
    private final Axis axis;
    private final Vec3i normal;

    Direction(String name, Axis axis, Vec3i normal) {
        this.name = name;
        this.axis = axis;
        this.normal = normal;
    }

    /** The unit vector this direction points along. */
    public Vec3i m_122436_() { return normal; }

    @Override
    public String m_7912_() { return name; }

    public enum Axis implements StringRepresentable {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        @Override
        public String m_7912_() { return name; }
    }
}
