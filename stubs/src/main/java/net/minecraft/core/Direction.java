// Stand-in for Minecraft's net.minecraft.core.Direction, holding only the members this mod calls.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN("down", Axis.Y, new Vec3i(0, -1, 0), -1),
    UP("up", Axis.Y, new Vec3i(0, 1, 0), -1),
    NORTH("north", Axis.Z, new Vec3i(0, 0, -1), 2),
    SOUTH("south", Axis.Z, new Vec3i(0, 0, 1), 0),
    WEST("west", Axis.X, new Vec3i(-1, 0, 0), 1),
    EAST("east", Axis.X, new Vec3i(1, 0, 0), 3);

    private final String name;
    private final Axis axis;
    private final Vec3i normal;
    private final int horizontalIndex;

    Direction(String name, Axis axis, Vec3i normal, int horizontalIndex) {
        this.name = name;
        this.axis = axis;
        this.normal = normal;
        this.horizontalIndex = horizontalIndex;
    }

    /** The unit vector this direction points along. */
    public Vec3i m_122436_() { return normal; }
    public int m_122429_() { return normal.m_123341_(); }
    public int m_122430_() { return normal.m_123342_(); }
    public int m_122431_() { return normal.m_123343_(); }
    public Axis m_122434_() { return axis; }

    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** The horizontal direction a quarter turn clockwise seen from above. */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction m_122428_() {
        return m_122427_().m_122424_();
    }

    /** The yaw in degrees this horizontal direction looks along: south 0, west 90, north 180, east 270. */
    public float m_122435_() {
        return (horizontalIndex & 3) * 90f;
    }

    /** The horizontal direction nearest to the given yaw in degrees. */
    public static Direction m_122364_(double yaw) {
        int index = (int) Math.floor(yaw / 90.0 + 0.5) & 3;
        for (Direction d : values()) if (d.horizontalIndex == index) return d;
        throw new IllegalStateException();
    }

    @Override
    public String m_7912_() { return name; }

    public enum Axis implements StringRepresentable {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public boolean m_122479_() { return this != Y; }

        @Override
        public String m_7912_() { return name; }
    }
}
