/*
 * Two module sizes, NORMAL and BIG, with no other data.
 */
package dorberen.dev.sef.blocks.types;

public enum ModuleSize {
    NORMAL, BIG
}
