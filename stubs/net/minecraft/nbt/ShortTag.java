// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private ShortTag(short v) { super(2, v); }
    /** valueOf */
    public static ShortTag m_129258_(short v) { return new ShortTag(v); }
}
