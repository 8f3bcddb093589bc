// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private FloatTag(float v) { super(5, v); }
    /** valueOf */
    public static FloatTag m_128566_(float v) { return new FloatTag(v); }
}
