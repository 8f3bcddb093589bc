// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation op) { this.id = id; this.name = name; this.amount = amount; this.operation = op; }
    public UUID m_22209_() { return id; }
    public double m_22218_() { return amount; }
    public Operation m_22217_() { return operation; }
    public String toString() { return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + name + "', id=" + id + "}"; }

    public enum Operation { ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL }
}
