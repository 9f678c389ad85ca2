// Stand-in for Minecraft's player chat message as it arrives from a server.
package net.minecraft.network.chat;

public record PlayerChatMessage(MessageSignature signature, String body) {
}
