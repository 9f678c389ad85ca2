/*
 * Edits the quick message list through StringListScreen and sends an entry when it is activated.
 * entries() hands over the list object held in the config, each change saves it, number keys may
 * activate entries, and entries starting with "/" get their own colour.
 */
package dev.eyw.chatutils.screen;

import dev.eyw.chatutils.ChatUtilsClient;
import dev.eyw.chatutils.ChatUtilsConfig;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class QuickMessageScreen extends StringListScreen {
	public QuickMessageScreen() {
		// Builds the screen with a null parent.
		this(null);
	}

	public QuickMessageScreen(Screen parent) {
		super(Component.translatable("chatutils.quick.title"), parent);
	}

	@Override protected List<String> entries() { return ChatUtilsConfig.get().quickMessages; }
	@Override protected void onChanged() { ChatUtilsConfig.save(); }
	@Override protected Component inputHint() { return Component.translatable("chatutils.quick.hint"); }
	@Override protected Component emptyText() { return Component.translatable("chatutils.quick.empty"); }
	@Override protected Component footerText() { return Component.translatable("chatutils.quick.footer"); }
	@Override protected boolean numberKeysActivate() { return true; }
	/**
	 * The "/" colour is the same value LogBrowserScreen uses for source labels.
	 */
	@Override protected int colorFor(String value) { return value.startsWith("/") ? 0xFFE8D28C : 0xFFE8E8E8; }

	@Override
	protected void onActivate(String value) {
		// The screen is closed before the message is handed to ChatUtilsClient.sendQuickMessage.
		onClose();
		ChatUtilsClient.sendQuickMessage(this.minecraft, value);
	}
}
