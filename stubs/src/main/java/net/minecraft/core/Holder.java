// Stand-in for Minecraft's net.minecraft.core.Holder, holding only the members this mod calls.
package net.minecraft.core;

import java.util.function.Supplier;

public interface Holder<T> extends Supplier<T> {
    T m_203334_();

    @Override
    default T get() {
        return m_203334_();
    }

    record Reference<T>(T m_203334_) implements Holder<T> {
    }
}
