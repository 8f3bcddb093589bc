// Stand-in for the Minecraft host API (not the real library): a small working brigadier replacement.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }
    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        // Errors thrown from this stub carry only a translation key and its args, not the reader's
        // text or cursor, unlike brigadier, which attaches both to each syntax error through
        // createWithContext.
        if (quote != '"' && quote != '\'') throw CommandSyntaxException.of("parsing.quote.expected.start");
        skip();
        StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = string.charAt(cursor++);
            if (escaped) {
                if (c != quote && c != '\\') { cursor--; throw CommandSyntaxException.of("parsing.quote.escape", String.valueOf(c)); }
                sb.append(c);
                escaped = false;
            } else if (c == '\\') escaped = true;
            else if (c == quote) return sb.toString();
            else sb.append(c);
        }
        throw CommandSyntaxException.of("parsing.quote.expected.end");
    }

    public String readString() throws CommandSyntaxException {
        if (canRead() && (peek() == '"' || peek() == '\'')) return readQuotedString();
        return readUnquotedString();
    }

    private String readNumber() {
        int start = cursor;
        while (canRead() && (peek() >= '0' && peek() <= '9' || peek() == '.' || peek() == '-')) cursor++;
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String s = readNumber();
        if (s.isEmpty()) throw CommandSyntaxException.of("parsing.int.expected");
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { cursor = start; throw CommandSyntaxException.of("parsing.int.invalid", s); }
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String s = readNumber();
        if (s.isEmpty()) throw CommandSyntaxException.of("parsing.float.expected");
        try { return Float.parseFloat(s); } catch (NumberFormatException e) { cursor = start; throw CommandSyntaxException.of("parsing.float.invalid", s); }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String s = readString();
        if (s.isEmpty()) throw CommandSyntaxException.of("parsing.bool.expected");
        if (s.equals("true")) return true;
        if (s.equals("false")) return false;
        cursor = start;
        throw CommandSyntaxException.of("parsing.bool.invalid", s);
    }
}
