// Stand-in for Minecraft's net.minecraft.world.InteractionResultHolder, holding only the members this mod calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    public static <T> InteractionResultHolder<T> m_19090_(T object) {
        return new InteractionResultHolder<>(InteractionResult.SUCCESS, object);
    }

    public static <T> InteractionResultHolder<T> m_19098_(T object) {
        return new InteractionResultHolder<>(InteractionResult.PASS, object);
    }

    public InteractionResult m_19089_() { return result; }
}
