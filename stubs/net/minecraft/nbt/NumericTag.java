// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public abstract class NumericTag implements Tag {
    private final byte id;
    final Number value;

    NumericTag(int id, Number value) { this.id = (byte) id; this.value = value; }
    @Override public byte m_7060_() { return id; }
    @Override public Tag m_6426_() { return this; }

    @Override public void m_6434_(DataOutput out) throws IOException {
        switch (id) {
            case 1 -> out.writeByte(value.byteValue());
            case 2 -> out.writeShort(value.shortValue());
            case 3 -> out.writeInt(value.intValue());
            case 4 -> out.writeLong(value.longValue());
            case 5 -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override public String toString() { return value + (id == 1 ? "b" : id == 2 ? "s" : id == 4 ? "L" : id == 5 ? "f" : id == 6 ? "d" : ""); }
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.id == id && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
}
