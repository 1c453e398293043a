// Stand-in for Minecraft's net.minecraft.world.InteractionResult, holding only the members this mod calls.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    /** Whether the click was used up (it is not handed on). */
    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME;
    }
}
