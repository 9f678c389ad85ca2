// Stand-in for the chat HUD: stores messages, wraps them into lines (newest first) and draws them.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

/**
 * Keeps all messages without limit, where Minecraft drops those beyond the newest hundred.
 */
public class ChatComponent {
    private final Minecraft minecraft;
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        int now = minecraft.gui.getGuiTicks();
        GuiMessage entry = new GuiMessage(now, message, signature, source, tag);
        allMessages.add(0, entry);
        List<String> wrapped = minecraft.font.split(message.getString(), getWidth(minecraft.options.chatWidth().get()) - 4);
        for (int i = 0; i < wrapped.size(); i++) {
            trimmedMessages.add(0, new GuiMessage.Line(now, entry, wrapped.get(i), i == wrapped.size() - 1));
        }
        System.out.println("[chat] " + message.getString());
    }

    public void resetChatScroll() {
        chatScrollbarPos = 0;
    }

    public int getLinesPerPage() {
        return getHeight(minecraft.options.chatHeightFocused().get()) / 9;
    }

    public static int getWidth(double ratio) {
        return (int) Math.floor(ratio * 280.0 + 40.0);
    }

    public static int getHeight(double ratio) {
        return (int) Math.floor(ratio * 160.0 + 20.0);
    }

    /** Lines upward from 40 px above the bottom edge, each on its background, from the scroll position. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, int tick, int mouseX, int mouseY, DisplayMode displayMode, boolean chatFocused) {
        // Tick, focus and display mode are ignored, so each line in the page is drawn in full;
        // Minecraft fades lines and hides old ones while chat is closed.
        int width = getWidth(minecraft.options.chatWidth().get());
        int bottom = graphics.guiHeight() - 40;
        int perPage = getLinesPerPage();
        for (int row = 0; row < perPage && row + chatScrollbarPos < trimmedMessages.size(); row++) {
            int top = bottom - (row + 1) * font.lineHeight;
            graphics.fill(2, top, 2 + width, top + font.lineHeight, 0x80000000);
            graphics.text(font, trimmedMessages.get(row + chatScrollbarPos).text(), 4, top + 1, 0xFFFFFFFF);
        }
    }

    public enum DisplayMode { BACKGROUND, FOREGROUND }
}
