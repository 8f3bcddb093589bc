// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) { this.result = result; this.object = object; }
    public InteractionResult m_19089_() { return result; }
    public T m_19095_() { return object; }
    public static <T> InteractionResultHolder<T> m_19098_(T obj) { return new InteractionResultHolder<>(InteractionResult.PASS, obj); }
    public static <T> InteractionResultHolder<T> m_19092_(T obj, boolean isClientSide) {
        return new InteractionResultHolder<>(isClientSide ? InteractionResult.SUCCESS : InteractionResult.CONSUME, obj);
    }
}
