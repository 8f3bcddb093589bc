// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Parses SNBT, the text CompoundTag.toString() gives. */
public class TagParser {
    private static final String INT = "[-+]?(?:0|[1-9][0-9]*)", DEC = "[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?";
    private static final Pattern BYTE = p(INT + "b"), SHORT = p(INT + "s"), INTEGER = p(INT), LONG = p(INT + "l"),
            FLOAT = p(DEC + "f"), DOUBLE = p(DEC + "d"), DOUBLE_NO_SUFFIX = p("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?");
    private final StringReader reader;

    private static Pattern p(String re) { return Pattern.compile(re, Pattern.CASE_INSENSITIVE); }
    private TagParser(StringReader reader) { this.reader = reader; }

    /** parseTag */
    public static CompoundTag m_129359_(String snbt) throws CommandSyntaxException {
        TagParser p = new TagParser(new StringReader(snbt));
        CompoundTag tag = p.readStruct();
        p.ws();
        if (p.reader.canRead()) throw CommandSyntaxException.of("argument.nbt.trailing");
        return tag;
    }

    private void ws() { while (reader.canRead() && Character.isWhitespace(reader.peek())) reader.skip(); }

    private void expect(char c) throws CommandSyntaxException {
        ws();
        if (!reader.canRead() || reader.peek() != c) throw CommandSyntaxException.of("parsing.expected", String.valueOf(c));
        reader.skip();
    }

    private boolean next(char c) {
        ws();
        if (reader.canRead() && reader.peek() == c) { reader.skip(); return true; }
        return false;
    }

    private Tag readValue() throws CommandSyntaxException {
        ws();
        if (!reader.canRead()) throw CommandSyntaxException.of("argument.nbt.expected.value");
        char c = reader.peek();
        if (c == '{') return readStruct();
        if (c == '[') return readList();
        if (c == '"' || c == '\'') return StringTag.m_129297_(reader.readQuotedString());
        String s = reader.readUnquotedString();
        if (s.isEmpty()) throw CommandSyntaxException.of("argument.nbt.expected.value");
        return type(s);
    }

    private static Tag type(String s) {
        try {
            String n = s.substring(0, s.length() - 1);
            if (FLOAT.matcher(s).matches()) return FloatTag.m_128566_(Float.parseFloat(n));
            if (BYTE.matcher(s).matches()) return ByteTag.m_128266_(Byte.parseByte(n));
            if (LONG.matcher(s).matches()) return LongTag.m_128882_(Long.parseLong(n));
            if (SHORT.matcher(s).matches()) return ShortTag.m_129258_(Short.parseShort(n));
            if (INTEGER.matcher(s).matches()) return IntTag.m_128679_(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(n));
            if (DOUBLE_NO_SUFFIX.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s));
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return ByteTag.m_128266_((byte) (s.equalsIgnoreCase("true") ? 1 : 0));
        } catch (NumberFormatException ignored) {
        }
        return StringTag.m_129297_(s);
    }

    private CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        ws();
        while (reader.canRead() && reader.peek() != '}') {
            ws();
            String key = reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'') ? reader.readQuotedString() : reader.readUnquotedString();
            if (key.isEmpty()) throw CommandSyntaxException.of("argument.nbt.expected.key");
            expect(':');
            tag.m_128365_(key, readValue());
            // After a comma with the input used up, the loop ends and expect('}') reports a
            // missing '}'. Minecraft's parser instead reports a missing key at that point.
            if (!next(',')) break;
            ws();
        }
        expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        expect('[');
        String s = reader.getRemaining();
        if (s.length() >= 2 && s.charAt(1) == ';' && "BIL".indexOf(s.charAt(0)) >= 0) {
            char kind = s.charAt(0);
            reader.setCursor(reader.getCursor() + 2);
            List<Number> vals = new ArrayList<>();
            ws();
            while (reader.canRead() && reader.peek() != ']') {
                Tag t = readValue();
                if (!(t instanceof NumericTag n) || n.m_7060_() != (kind == 'B' ? 1 : kind == 'I' ? 3 : 4))
                    throw CommandSyntaxException.of("argument.nbt.array.mixed", t, kind);
                vals.add(n.value);
                if (!next(',')) break;
                ws();
            }
            expect(']');
            if (kind == 'B') { byte[] a = new byte[vals.size()]; for (int i = 0; i < a.length; i++) a[i] = vals.get(i).byteValue(); return new ByteArrayTag(a); }
            if (kind == 'I') return new IntArrayTag(vals.stream().mapToInt(Number::intValue).toArray());
            return new LongArrayTag(vals.stream().mapToLong(Number::longValue).toArray());
        }
        ListTag list = new ListTag();
        ws();
        while (reader.canRead() && reader.peek() != ']') {
            Tag t = readValue();
            if (!list.isEmpty() && t.m_7060_() != list.m_7264_()) throw CommandSyntaxException.of("argument.nbt.list.mixed", t, list.m_7264_());
            list.add(t);
            if (!next(',')) break;
            ws();
        }
        expect(']');
        return list;
    }
}
