// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    final String value;

    private StringTag(String value) { this.value = value; }
    /** valueOf */
    public static StringTag m_129297_(String v) { return new StringTag(v); }
    @Override public byte m_7060_() { return 8; }
    @Override public Tag m_6426_() { return this; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeUTF(value); }

    static String quote(String s) { return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
    @Override public String toString() { return quote(value); }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
}
