// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput: widgets are handed it to narrate, and nothing is narrated here.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
