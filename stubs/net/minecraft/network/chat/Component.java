// Stand-in for Minecraft's net.minecraft.network.chat.Component: plain text, colour codes kept.
package net.minecraft.network.chat;

public record Component(String getString) {
    public static Component literal(String text) {
        return new Component(text);
    }
}
