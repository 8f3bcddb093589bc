// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.ChatFormatting;

public interface Component extends Message, FormattedText {
    /** Literal text; a translatable shows its key (and its args' strings in [..]); siblings appended. */
    String getString();
    /** getStyle */
    Style m_7383_();
    /** getSiblings */
    List<Component> m_7360_();
    /** copy */
    MutableComponent m_6881_();

    /** literal */
    static MutableComponent m_237113_(String s) { return new MutableComponent(s, null, null); }
    /** translatable */
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }
    /** translatable with args */
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }
    /** empty */
    static MutableComponent m_237119_() { return m_237113_(""); }

    /** JSON form: {"text"|"translate"+"with", "color", "bold", ..., "clickEvent", "hoverEvent", "extra"}. */
    class Serializer {
        /** toJson */
        public static String m_130703_(Component c) { return tree(c).toString(); }

        /** fromJson */
        public static MutableComponent m_130701_(String json) { return parse(JsonParser.parseString(json)); }

        private static JsonObject tree(Component c) {
            MutableComponent m = (MutableComponent) c;
            JsonObject o = new JsonObject();
            if (m.key == null) o.addProperty("text", m.text);
            else {
                o.addProperty("translate", m.key);
                if (m.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : m.args)
                        with.add(a instanceof Component ac ? tree(ac) : a instanceof Number n ? new JsonPrimitive(n) : a instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(String.valueOf(a)));
                    o.add("with", with);
                }
            }
            Style s = m.m_7383_();
            if (s.color() != null) o.addProperty("color", s.color().name().toLowerCase());
            if (s.bold() != null) o.addProperty("bold", s.bold());
            if (s.italic() != null) o.addProperty("italic", s.italic());
            if (s.underlined() != null) o.addProperty("underlined", s.underlined());
            if (s.strikethrough() != null) o.addProperty("strikethrough", s.strikethrough());
            if (s.obfuscated() != null) o.addProperty("obfuscated", s.obfuscated());
            if (s.clickEvent() != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.clickEvent().action().name().toLowerCase());
                e.addProperty("value", s.clickEvent().value());
                o.add("clickEvent", e);
            }
            if (s.hoverEvent() != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.hoverEvent().getAction().getName());
                e.add("contents", tree((Component) s.hoverEvent().getValue()));
                o.add("hoverEvent", e);
            }
            if (!m.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : m.m_7360_()) extra.add(tree(sib));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent parse(JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement el : e.getAsJsonArray()) {
                    if (first == null) first = parse(el);
                    else first.m_7220_(parse(el));
                }
                // An empty array gives an empty literal here; the real deserializer throws
                // JsonParseException for it.
                return first == null ? m_237119_() : first;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent m;
            // The stub checks "translate" before "text" and turns an object with neither into an
            // empty literal; the real deserializer checks "text" first, also reads score,
            // selector, keybind and nbt contents, and throws otherwise.
            if (o.has("translate")) {
                JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement a = with.get(i);
                    args[i] = !a.isJsonPrimitive() ? parse(a) : a.getAsJsonPrimitive().isNumber() ? a.getAsNumber()
                            : a.getAsJsonPrimitive().isBoolean() ? (Object) a.getAsBoolean() : a.getAsString();
                }
                m = m_237110_(o.get("translate").getAsString(), args);
            } else m = m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            // The colour must be a ChatFormatting name, so a "#rrggbb" value throws here, while
            // the real style reader accepts hex colours; insertion and font keys are not read.
            Style s = new Style(o.has("color") ? ChatFormatting.valueOf(o.get("color").getAsString().toUpperCase()) : null,
                    bool(o, "bold"), bool(o, "italic"), bool(o, "underlined"), bool(o, "strikethrough"), bool(o, "obfuscated"), null, null);
            if (o.has("clickEvent")) {
                JsonObject c = o.getAsJsonObject("clickEvent");
                s = s.m_131142_(new ClickEvent(ClickEvent.Action.valueOf(c.get("action").getAsString().toUpperCase()), c.get("value").getAsString()));
            }
            // Every hoverEvent is read as show-text, ignoring its action name; the real reader
            // picks the action by name and also reads item and entity hovers.
            if (o.has("hoverEvent")) s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, parse(o.getAsJsonObject("hoverEvent").get("contents"))));
            m.m_130948_(s);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) m.m_7220_(parse(x));
            return m;
        }

        private static Boolean bool(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsBoolean() : null; }
    }
}
