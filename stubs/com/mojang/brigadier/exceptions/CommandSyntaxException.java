// Stand-in for the Minecraft host API (not the real library): a small working brigadier replacement.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import java.util.Arrays;
import java.util.function.BiFunction;

public class CommandSyntaxException extends Exception {
    /** Stand-in: makes the message of a built-in error from a translation key and args (Commands sets it to translatable Components). */
    public static BiFunction<String, Object[], Message> messages = (key, args) -> () -> args.length == 0 ? key : key + Arrays.toString(args);
    private final Message message;

    public CommandSyntaxException(Message message) { super(message.getString(), null, false, false); this.message = message; }
    public static CommandSyntaxException of(String key, Object... args) { return new CommandSyntaxException(messages.apply(key, args)); }
    public Message getRawMessage() { return message; }
    @Override public String getMessage() { return message.getString(); }
}
