// Stand-in for the tag shown beside a chat HUD message.
package net.minecraft.client.multiplayer.chat;

public record GuiMessageTag(int indicatorColor, String logTag) {
}
