// Stand-in for the chat screen: the input bar over the chat; Enter sends the line to the server and closes.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Only Enter is handled beyond the base screen's keys: unlike Minecraft's chat screen there is no
 * sent-message history, no command suggestions, no chat scrolling, and clicks on chat text do
 * nothing.
 */
public class ChatScreen extends Screen {
    protected EditBox input;
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setValue(initial);
        addRenderableWidget(input);
        setInitialFocus(input);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The input bar's background.
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != 257) {
            return super.keyPressed(event);
        }
        String line = input.getValue().trim();
        if (!line.isEmpty() && minecraft.player != null) {
            if (line.startsWith("/")) {
                minecraft.player.connection.sendCommand(line.substring(1));
            } else {
                minecraft.player.connection.sendChat(line);
            }
        }
        minecraft.setScreenAndShow(null);
        return true;
    }

    @Override
    public void removed() {
        minecraft.gui.hud.getChat().resetChatScroll();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
