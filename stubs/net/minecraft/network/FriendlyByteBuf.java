// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
// Wraps a netty ByteBuf (the real class extends it; the mod only uses the ByteBuf methods below).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public boolean readBoolean() { return source.readBoolean(); }
    public double readDouble() { return source.readDouble(); }
    public float readFloat() { return source.readFloat(); }
    public int readInt() { return source.readInt(); }
    public long readLong() { return source.readLong(); }
    public ByteBuf writeBoolean(boolean v) { return source.writeBoolean(v); }
    public ByteBuf writeDouble(double v) { return source.writeDouble(v); }
    public ByteBuf writeFloat(float v) { return source.writeFloat(v); }
    public ByteBuf writeInt(int v) { return source.writeInt(v); }
    public ByteBuf writeLong(long v) { return source.writeLong(v); }

    /** writeVarInt: 7 bits a byte, high bit = more */
    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) { source.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        source.writeByte(v);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int v = 0, shift = 0;
        byte b;
        do {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            b = source.readByte();
            v |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return v;
    }

    /** writeUtf(s), max 32767 chars */
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, 32767); }

    /** writeUtf(s, maxLen): VarInt byte length, then UTF-8 */
    public FriendlyByteBuf m_130072_(String s, int maxLen) {
        // This throws IllegalArgumentException where the real class throws EncoderException, and
        // it skips the real check that the UTF-8 bytes fit in three times maxLen.
        if (s.length() > maxLen) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLen + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(b.length);
        source.writeBytes(b);
        return this;
    }

    /** readUtf() */
    public String m_130277_() { return m_130136_(32767); }

    /** readUtf(maxLen) */
    public String m_130136_(int maxLen) {
        int n = m_130242_();
        if (n > maxLen * 3 || n < 0) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLen * 3 + ")");
        String s = source.readCharSequence(n, StandardCharsets.UTF_8).toString();
        if (s.length() > maxLen) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLen + ")");
        return s;
    }

    /** writeUUID: two longs */
    public FriendlyByteBuf m_130077_(UUID id) { source.writeLong(id.getMostSignificantBits()); source.writeLong(id.getLeastSignificantBits()); return this; }
    /** readUUID */
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }

    /** writeBlockPos: packed long */
    public FriendlyByteBuf m_130064_(BlockPos p) { source.writeLong(p.asLong()); return this; }
    /** readBlockPos */
    public BlockPos m_130135_() { return BlockPos.of(source.readLong()); }

    /** writeEnum: VarInt ordinal */
    public FriendlyByteBuf m_130068_(Enum<?> e) { return m_130130_(e.ordinal()); }
    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> cls) { return cls.getEnumConstants()[m_130242_()]; }

    /** writeComponent: its JSON */
    public FriendlyByteBuf m_130083_(Component c) { return m_130072_(Component.Serializer.m_130703_(c), 262144); }
    /** readComponent */
    public Component m_130238_() { return Component.Serializer.m_130701_(m_130136_(262144)); }

    /** writeNbt: binary NBT, or a single 0 byte for null */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        try {
            if (tag == null) source.writeByte(0);
            else NbtIo.m_128941_(tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** readNbt (null when a 0 byte was written) */
    public CompoundTag m_130260_() {
        int start = source.readerIndex();
        if (source.readByte() == 0) return null;
        source.readerIndex(start);
        try {
            // No size quota applies here; the real readNbt caps a compound at 2 MiB through an
            // NbtAccounter and wraps read errors in EncoderException rather than
            // UncheckedIOException.
            return NbtIo.m_128928_(new ByteBufInputStream(source));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** writeItem: the stack's NBT (serializeNBT) */
    public FriendlyByteBuf m_130055_(ItemStack s) { return m_130079_(s.serializeNBT()); }
    /** readItem */
    public ItemStack m_130267_() {
        // The real item codec sends a presence boolean, a VarInt item id, a count byte and the
        // share tag; this stub sends the whole saved compound, so its bytes differ from real
        // packets.
        CompoundTag tag = m_130260_();
        return tag == null ? ItemStack.f_41583_ : ItemStack.m_41712_(tag);
    }

    /** writeCollection: VarInt size, then each element */
    public <T> void m_236828_(Collection<T> c, Writer<T> w) {
        m_130130_(c.size());
        for (T t : c) w.accept(this, t);
    }

    /** readCollection */
    public <T, C extends Collection<T>> C m_236838_(IntFunction<C> factory, Reader<T> r) {
        int n = m_130242_();
        C c = factory.apply(n);
        for (int i = 0; i < n; i++) c.add(r.apply(this));
        return c;
    }

    @FunctionalInterface
    public interface Writer<T> extends BiConsumer<FriendlyByteBuf, T> {}

    @FunctionalInterface
    public interface Reader<T> extends Function<FriendlyByteBuf, T> {}
}
