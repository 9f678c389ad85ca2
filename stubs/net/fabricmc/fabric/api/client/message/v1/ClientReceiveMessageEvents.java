// Stand-in for Fabric API's message events: every listener must allow a message for it to be shown.
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

public final class ClientReceiveMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(listeners -> (message, signed, sender, params, time) ->
            listeners.stream().allMatch(l -> l.allowReceiveChatMessage(message, signed, sender, params, time)));
    public static final Event<AllowGame> ALLOW_GAME = new Event<>(listeners -> (message, overlay) ->
            listeners.stream().allMatch(l -> l.allowReceiveGameMessage(message, overlay)));

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowChat {
        boolean allowReceiveChatMessage(Component message, PlayerChatMessage signedMessage, GameProfile sender, ChatType.Bound params, Instant receptionTimestamp);
    }

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(Component message, boolean overlay);
    }
}
