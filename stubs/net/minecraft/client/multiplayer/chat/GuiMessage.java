// Stand-in for a chat message held by the chat HUD, and one wrapped display line of it.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

public record GuiMessage(int addedTime, Component content, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
    public record Line(int addedTime, GuiMessage parent, String text, boolean endOfEntry) {
    }
}
