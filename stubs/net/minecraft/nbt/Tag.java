// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Ids: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[], 12 long[]. toString() is SNBT. */
public interface Tag {
    /** getId */
    byte m_7060_();
    /** copy */
    Tag m_6426_();
    /** write: the payload only (no type byte, no name) */
    void m_6434_(DataOutput out) throws IOException;
}
