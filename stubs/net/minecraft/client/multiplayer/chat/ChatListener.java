// Stand-in for Minecraft's chat listener: messages pass Fabric API's ALLOW events before the chat HUD.
package net.minecraft.client.multiplayer.chat;

import com.mojang.authlib.GameProfile;

import java.time.Instant;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

public class ChatListener {
    private final Minecraft minecraft;

    public ChatListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleSystemMessage(Component message, boolean overlay) {
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) {
            return;
        }
        // Action bar text is printed here, where Minecraft shows it above the hotbar.
        if (overlay) {
            System.out.println("[actionbar] " + message.getString());
        } else {
            minecraft.gui.hud.getChat().addMessage(message, null, GuiMessageSource.SYSTEM, null);
        }
    }

    /** A player's chat line, shown as {@code <sender> body}. */
    public void handlePlayerChatMessage(GameProfile sender, String body) {
        Component message = Component.literal("<" + sender.name() + "> " + body);
        // The message carries a null signature, and Fabric API's later CHAT and GAME receive
        // events are never fired.
        PlayerChatMessage signed = new PlayerChatMessage(null, body);
        if (ClientReceiveMessageEvents.ALLOW_CHAT.invoker().allowReceiveChatMessage(
                message, signed, sender, new ChatType.Bound(Component.literal("chat")), Instant.now())) {
            minecraft.gui.hud.getChat().addMessage(message, null, GuiMessageSource.PLAYER, null);
        }
    }
}
