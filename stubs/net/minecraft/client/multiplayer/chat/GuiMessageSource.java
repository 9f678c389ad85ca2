// Stand-in for where a chat HUD message came from.
package net.minecraft.client.multiplayer.chat;

public enum GuiMessageSource { PLAYER, SYSTEM }
