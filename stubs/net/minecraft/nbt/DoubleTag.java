// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private DoubleTag(double v) { super(6, v); }
    /** valueOf */
    public static DoubleTag m_128500_(double v) { return new DoubleTag(v); }
}
