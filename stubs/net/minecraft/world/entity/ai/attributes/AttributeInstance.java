// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute) { this.attribute = attribute; this.baseValue = attribute.m_22082_(); }
    public Attribute m_22099_() { return attribute; }
    public void m_22100_(double v) { baseValue = v; }
    public double m_22115_() { return baseValue; }
    public void m_22120_(UUID id) { modifiers.remove(id); }
    /**
     * An existing id is replaced; Minecraft throws instead.
     */
    public void m_22125_(AttributeModifier m) { modifiers.put(m.m_22209_(), m); }
    public Collection<AttributeModifier> m_22122_() { return modifiers.values(); }
    /** Base plus additions, times (1 + multiply-base sum), times each (1 + multiply-total). */
    public double m_22135_() {
        double v = baseValue, mulBase = 0, total = 1;
        for (AttributeModifier m : modifiers.values()) {
            switch (m.m_22217_()) {
                case ADDITION -> v += m.m_22218_();
                case MULTIPLY_BASE -> mulBase += m.m_22218_();
                case MULTIPLY_TOTAL -> total *= 1 + m.m_22218_();
            }
        }
        // Unclamped, unlike Minecraft, which bounds the result to the attribute's range.
        return v * (1 + mulBase) * total;
    }
}
