// Stand-in for Minecraft's net.minecraft.util.StringRepresentable, holding only the members this mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    /** The name this value is written under in block states and data. */
    String m_7912_();
}
