// Stand-in for the Minecraft host API (not the real library): a small working brigadier replacement.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float min, max;

    private FloatArgumentType(float min, float max) { this.min = min; this.max = max; }
    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }
    public static float getFloat(CommandContext<?> ctx, String name) { return ctx.getArgument(name, Float.class); }

    @Override public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float v = reader.readFloat();
        if (v < min || v > max) {
            reader.setCursor(start);
            // Brigadier builds this error with the reader's input and cursor; here it carries only
            // the message.
            throw CommandSyntaxException.of(v < min ? "argument.float.low" : "argument.float.big", v < min ? min : max, v);
        }
        return v;
    }
}
