// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private IntTag(int v) { super(3, v); }
    /** valueOf */
    public static IntTag m_128679_(int v) { return new IntTag(v); }
}
