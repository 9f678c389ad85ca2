// Stand-in for Minecraft's chat type, with the bound parameters a chat message carries.
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {
    }

    public record Bound(Component name) {
    }
}
