// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText, holding only the members this mod calls.
package net.minecraft.network.chat;

public interface FormattedText {
    /** The plain text, without styles. */
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
