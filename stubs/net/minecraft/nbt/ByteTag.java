// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private ByteTag(byte v) { super(1, v); }
    /** valueOf */
    public static ByteTag m_128266_(byte v) { return new ByteTag(v); }
}
