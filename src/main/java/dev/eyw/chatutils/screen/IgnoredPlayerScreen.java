/*
 * Configures the shared string-list screen for ignored players. entries hands back the config's
 * own list object rather than a copy, and onChanged saves the config. The remaining overrides only
 * supply the hint, empty-state and footer texts.
 */
package dev.eyw.chatutils.screen;

import dev.eyw.chatutils.ChatUtilsConfig;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class IgnoredPlayerScreen extends StringListScreen {
    public IgnoredPlayerScreen(Screen parent) {
        super(Component.translatable("chatutils.ignored.title"), parent);
    }

    @Override
    protected List<String> entries() {
        return ChatUtilsConfig.get().ignoredPlayers;
    }

    @Override
    protected void onChanged() {
        ChatUtilsConfig.save();
    }

    @Override
    protected Component inputHint() {
        return Component.translatable("chatutils.ignored.hint");
    }

    @Override
    protected Component emptyText() {
        return Component.translatable("chatutils.ignored.empty");
    }

    @Override
    protected Component footerText() {
        return Component.translatable("chatutils.ignored.footer");
    }
}
