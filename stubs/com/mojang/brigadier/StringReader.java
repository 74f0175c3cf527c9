// Stand-in for Mojang Brigadier's StringReader, written for this mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isUnquoted(peek())) {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    // A double-quoted string (escapes \" and \\) or else an unquoted word.
    public String readString() throws CommandSyntaxException {
        // Only a double quote opens a quoted string here, whereas Brigadier's StringReader also
        // accepts a single quote.
        if (!canRead() || peek() != '"') {
            return readUnquotedString();
        }
        StringBuilder result = new StringBuilder();
        for (cursor++; canRead(); cursor++) {
            char c = peek();
            if (c == '"') {
                cursor++;
                return result.toString();
            }
            if (c == '\\' && ++cursor < string.length()) {
                c = peek();
                if (c != '"' && c != '\\') {
                    throw new CommandSyntaxException("Invalid escape sequence '\\" + c + "' in quoted string");
                }
            }
            result.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }

    private static boolean isUnquoted(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || "_-.+".indexOf(c) >= 0;
    }
}
