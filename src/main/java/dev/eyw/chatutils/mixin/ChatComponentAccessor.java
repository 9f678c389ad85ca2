/*
 * Exposes ChatComponent's private list of wrapped chat lines and its scrollbar position through
 * Mixin-generated getters, so other client code can read which chat lines are on screen.
 */
package dev.eyw.chatutils.mixin;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {

	@Accessor("trimmedMessages")
	List<GuiMessage.Line> chatutils$trimmedMessages();

	@Accessor("chatScrollbarPos")
	int chatutils$scrollPos();
}
