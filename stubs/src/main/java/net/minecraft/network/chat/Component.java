// Stand-in for Minecraft's net.minecraft.network.chat.Component, holding only the members this mod calls.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    /** A component that shows the given text as it is. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null);
    }

    /** A component shown through the language file; with no language loaded here, it reads as its key. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key);
    }

    static MutableComponent m_237119_() {
        return new MutableComponent("", null);
    }
}
