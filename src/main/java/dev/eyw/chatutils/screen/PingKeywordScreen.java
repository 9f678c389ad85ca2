/*
 * Edits the ping keyword list through StringListScreen. entries() hands over the list object held
 * in the loaded config, and every change saves the config and then calls PingDetector.invalidate.
 */
package dev.eyw.chatutils.screen;

import dev.eyw.chatutils.ChatUtilsConfig;
import dev.eyw.chatutils.PingDetector;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PingKeywordScreen extends StringListScreen {
	public PingKeywordScreen(Screen parent) {
		super(Component.translatable("chatutils.keywords.title"), parent);
	}

	@Override protected List<String> entries() { return ChatUtilsConfig.get().pingKeywords; }
	@Override protected void onChanged() { ChatUtilsConfig.save(); PingDetector.invalidate(); }
	@Override protected Component inputHint() { return Component.translatable("chatutils.keywords.hint"); }
	@Override protected Component emptyText() { return Component.translatable("chatutils.keywords.empty"); }
	@Override protected Component footerText() { return Component.translatable("chatutils.keywords.footer"); }
}
