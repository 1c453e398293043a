package dorberen.dev.sef.blocks.parts;

/**
 * Interface marker per identificare controller multiblock.
 */
public interface IMultiBlockController {
    // Marker only
}
