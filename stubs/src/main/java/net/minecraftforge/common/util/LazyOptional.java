// Stand-in for Forge's net.minecraftforge.common.util.LazyOptional, holding only the members this mod calls.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public class LazyOptional<T> {
    private static final LazyOptional<Object> EMPTY = new LazyOptional<>(null);

    @Nullable
    private final Supplier<T> supplier;
    @Nullable
    private T value;
    private boolean valid = true;

    private LazyOptional(@Nullable Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    public boolean isPresent() {
        return valid && supplier != null;
    }

    /** The value, made on first use; empty once invalidated. */
    public Optional<T> resolve() {
        if (!isPresent()) return Optional.empty();
        // A supplier giving null yields empty here and is asked again on the next call, where
        // Forge throws IllegalStateException.
        if (value == null) value = supplier.get();
        return Optional.ofNullable(value);
    }

    public void invalidate() {
        valid = false;
    }
}
