package dev.eyw.chatutils.mixin;

import dev.eyw.chatutils.ChatBoxAnimation;
import dev.eyw.chatutils.ChatContextMenu;
import dev.eyw.chatutils.ChatDownloadButton;
import dev.eyw.chatutils.ChatLineSelection;
import dev.eyw.chatutils.ChatUtilsClient;
import dev.eyw.chatutils.ChatUtilsConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatScreen.class)
public abstract class ChatScreenMixin extends Screen {

	@Shadow
	protected EditBox input;

	/** Right edge of the chat-box background for the current frame, or -1 = full width. */
	@Unique
	private int chatutils$barRight = -1;

	/**
	 * Mixin constructors are never run; this one only satisfies Screen's constructor.
	 */
	protected ChatScreenMixin() {
		super(null);
	}

	@Inject(method = "init", at = @At("TAIL"))
	private void chatutils$resetAnimation(CallbackInfo ci) {
		// init also runs on resize, so resizing restarts the animation too.
		ChatBoxAnimation.reset();
	}

	@Inject(method = "extractRenderState", at = @At("HEAD"))
	private void chatutils$advance(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
			float partialTick, CallbackInfo ci) {
		if (ChatUtilsConfig.get().chatInputAnimation && input != null) {
			// Leaves a 2-pixel margin on each side, e.g. width 320 gives 316.
			int fullInner = this.width - 4;
			int contentWidth = this.font.width(input.getValue());
			// Grows with partialTick: 0.12 at 0, 0.72 at 1.
			float rawSpeed = partialTick * 0.6F + 0.12F;
			int bar = ChatBoxAnimation.advance(fullInner, contentWidth, rawSpeed);
			// Shifted by the 2-pixel left margin to get an absolute right edge.
			chatutils$barRight = 2 + bar;
			// The edit box stays 4 pixels inside the bar, but never narrower than 20.
			input.setWidth(Math.max(20, bar - 4));
		} else {
			// Animation off: leave the background at its full width.
			chatutils$barRight = -1;
		}
	}

	/** Draws the selection, the download button and the context menu over the chat. */
	@Inject(method = "extractRenderState", at = @At("RETURN"))
	private void chatutils$drawDownload(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
			float partialTick, CallbackInfo ci) {
		// A drag-selection live-updates while the button stays held.
		if (ChatLineSelection.isDragging()) {
			long window = this.minecraft.getWindow().handle();
			// The button is polled every frame, so the drag ends on the first frame the left
			// button is up.
			if (GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_RELEASE) {
				ChatLineSelection.release();
			} else {
				ChatLineSelection.drag(this.minecraft, this.height, mouseX, mouseY);
			}
		}
		// Highlight the selected chat lines and draw the open context menu above
		// everything else in the chat screen.
		ChatLineSelection.render(graphics, this.minecraft, this.height);
		if (ChatUtilsConfig.get().chatDownloadButton) {
			ChatDownloadButton.render(graphics, this.font, this.width, this.height, mouseX, mouseY);
		}
		ChatContextMenu.render(graphics, this.font, mouseX, mouseY);
	}

	/** Routes clicks to the context menu, the download button and the line selection. */
	@Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
	private void chatutils$clickDownload(MouseButtonEvent event, boolean consumed,
			CallbackInfoReturnable<Boolean> cir) {
		// An open context menu swallows every click.
		if (ChatContextMenu.isOpen()) {
			ChatContextMenu.click(event.x(), event.y());
			// Setting a return value cancels ChatScreen's own click handling.
			cir.setReturnValue(true);
			return;
		}
		if (ChatUtilsConfig.get().chatDownloadButton
			&& ChatDownloadButton.contains(this.width, this.height, event.x(), event.y())) {
			ChatDownloadButton.download(ChatUtilsClient.currentContext());
			cir.setReturnValue(true);
			return;
		}
		// Chat drag-selection (see ChatLineSelection): a left press on a chat line
		// starts a selection, passing along whether ctrl is held.
		if (!ChatUtilsConfig.get().chatDragSelect) {
			// With drag-select off, ChatScreen handles the click as usual.
			return;
		}
		// A right-click opens a context menu for an outstanding selection instead
		// of starting a drag.
		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && ChatLineSelection.hasSelection()) {
			ChatContextMenu.open(this.minecraft, this.font, this.width, this.height,
				(int) event.x(), (int) event.y());
			cir.setReturnValue(true);
			return;
		}
		// Only a left press on a chat line is taken; other clicks fall through to ChatScreen.
		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
			&& ChatLineSelection.lineAt(this.minecraft, this.height, event.x(), event.y()) >= 0) {
			ChatLineSelection.press(this.minecraft, this.height, event.x(), event.y(),
				event.hasControlDown());
			cir.setReturnValue(true);
		}
	}

	/** A selection never survives closing the chat — clear the highlight. */
	@Inject(method = "removed", at = @At("HEAD"))
	private void chatutils$clearSelection(CallbackInfo ci) {
		ChatLineSelection.clear();
		ChatContextMenu.close();
	}

	/** Clamps the right edge of the chat-box background to the animated width. */
	@ModifyArg(
		method = "extractRenderState",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V",
			ordinal = 0
		),
		index = 2
	)
	private int chatutils$narrowBar(int x2) {
		// Targets only the first fill in extractRenderState. -1 means no clamp; otherwise the
		// narrower edge wins, and the edge actually drawn is recorded.
		int x2eff = this.chatutils$barRight < 0 ? x2 : Math.min(x2, this.chatutils$barRight);
		ChatBoxAnimation.recordBarRight(x2eff);
		return x2eff;
	}

}
