// Stand-in for Brigadier's StringReader: a cursor over the command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public boolean canRead() { return cursor < string.length(); }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(string.charAt(cursor))) cursor++;
    }

    /** The next word: letters, digits and the characters Brigadier allows unquoted. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(string.charAt(cursor))) cursor++;
        return string.substring(start, cursor);
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(string.charAt(cursor)) || string.charAt(cursor) == '.' || string.charAt(cursor) == '-')) cursor++;
        String number = string.substring(start, cursor);
        try {
            return Float.parseFloat(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid float '" + number + "'");
        }
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
