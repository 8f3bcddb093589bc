// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private LongTag(long v) { super(4, v); }
    /** valueOf */
    public static LongTag m_128882_(long v) { return new LongTag(v); }
}
