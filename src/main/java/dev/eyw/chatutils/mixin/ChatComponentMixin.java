/*
 * Rewrites each chat message at the start of ChatComponent.addMessage, putting a grey timestamp, a
 * coloured ping marker, or both in front of the original text, as the current config asks.
 */
package dev.eyw.chatutils.mixin;

import dev.eyw.chatutils.ChatUtilsClient;
import dev.eyw.chatutils.ChatUtilsConfig;
import dev.eyw.chatutils.PingDetector;

import java.time.ZonedDateTime;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ChatComponent.class)
public class ChatComponentMixin {

	@ModifyVariable(
		method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/client/multiplayer/chat/GuiMessageSource;Lnet/minecraft/client/multiplayer/chat/GuiMessageTag;)V",
		at = @At("HEAD"),
		argsOnly = true,
		index = 1)
	private Component chatutils$decorate(Component message) {
		ChatUtilsConfig config = ChatUtilsConfig.get();

		// The ping check runs only when both ping options are on, and it tests the message's plain
		// string.
		boolean ping = config.pingEnabled && config.pingHighlight
			&& PingDetector.isPing(message.getString(), null);
		boolean stamp = config.chatTimestamps;
		// When neither prefix is wanted, the original component is returned as is and no wrapper
		// is built.
		if (!ping && !stamp) {
			return message;
		}

		// Parts are appended in a fixed order: timestamp first, then the marker, then the message
		// itself.
		MutableComponent out = Component.empty();
		if (stamp) {
			String time = ChatUtilsClient.timeFormatter().format(ZonedDateTime.now());
			out.append(Component.literal(time + " ").withStyle(s -> s.withColor(0x7F7F7F)));
		}
		if (ping) {
			// Masking off the top byte keeps only the RGB part of the ARGB setting, so 0xFFFF5555
			// becomes 0xFF5555 as a text colour.
			int color = config.pingColorArgb() & 0x00FFFFFF;
			out.append(Component.literal("» ").withStyle(s -> s.withColor(color)));
		}
		out.append(message);
		return out;
	}
}
