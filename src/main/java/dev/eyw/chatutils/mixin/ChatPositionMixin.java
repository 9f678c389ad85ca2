/*
 * Moves the whole chat by the configured X/Y offset while it renders. A push of the pose matrix at
 * the head of extractRenderState pairs with a pop at its return, so the translation does not carry
 * over into later drawing.
 */
package dev.eyw.chatutils.mixin;

import dev.eyw.chatutils.ChatUtilsConfig;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public class ChatPositionMixin {

	@Inject(method = "extractRenderState", at = @At("HEAD"))
	private void chatutils$shift(GuiGraphicsExtractor graphics, Font font, int tick, int mouseX,
			int mouseY, ChatComponent.DisplayMode displayMode, boolean chatFocused,
			CallbackInfo ci) {
		var pose = graphics.pose();
		// The push happens even when both offsets are zero, so the pop at RETURN always has a push
		// to match.
		pose.pushMatrix();
		ChatUtilsConfig config = ChatUtilsConfig.get();
		if (config.chatOffsetX != 0 || config.chatOffsetY != 0) {
			pose.translate(config.chatOffsetX, config.chatOffsetY);
		}
	}

	@Inject(method = "extractRenderState", at = @At("RETURN"))
	private void chatutils$restore(GuiGraphicsExtractor graphics, Font font, int tick, int mouseX,
			int mouseY, ChatComponent.DisplayMode displayMode, boolean chatFocused,
			CallbackInfo ci) {
		graphics.pose().popMatrix();
	}
}
