package dorberen.dev.sef.utils;

/**
 * Six doubles: two corners of a box in pixels, as {@code Block.box} takes them.
 */
public record Vec6(double x1, double y1, double z1, double x2, double y2, double z2) {
}
