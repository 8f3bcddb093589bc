// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import net.minecraft.ChatFormatting;

/** A literal (text) or a translatable (key + args), with a style and siblings. */
public class MutableComponent implements Component {
    final String text, key;
    final Object[] args;
    private Style style = Style.f_131099_;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

    private static String argString(Object a) { return a instanceof Component c ? c.getString() : String.valueOf(a); }

    @Override public String getString() {
        // Minecraft's getString gives the translated text with the args put in place; this stub
        // gives the raw key, then the args in brackets, so key "a.b" with args 1 and 2 gives
        // "a.b[1, 2]".
        StringBuilder sb = new StringBuilder(key == null ? text : key);
        if (key != null && args.length > 0) sb.append(Arrays.stream(args).map(MutableComponent::argString).collect(Collectors.joining(", ", "[", "]")));
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override public Style m_7383_() { return style; }
    @Override public List<Component> m_7360_() { return siblings; }

    @Override public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    /** append(Component) */
    public MutableComponent m_7220_(Component c) { siblings.add(c); return this; }
    /** append(String) */
    public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }
    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting f) { style = style.m_131140_(f); return this; }
    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(ChatFormatting... fs) { for (ChatFormatting f : fs) m_130940_(f); return this; }
    /** setStyle */
    public MutableComponent m_130948_(Style s) { style = s; return this; }
    /** withStyle(UnaryOperator<Style>) */
    public MutableComponent m_130938_(UnaryOperator<Style> op) { style = op.apply(style); return this; }

    @Override public boolean equals(Object o) {
        // Translatable args are compared by their string form here, unlike Minecraft, which
        // compares the args themselves.
        return o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key) && style.equals(m.style) && siblings.equals(m.siblings)
                && (key == null || Arrays.stream(args).map(MutableComponent::argString).toList().equals(Arrays.stream(m.args).map(MutableComponent::argString).toList()));
    }

    @Override public int hashCode() { return Objects.hash(text, key, style, siblings); }
    @Override public String toString() { return getString(); }
}
