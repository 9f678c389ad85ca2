// Stand-in for the in-game HUD: the chat component and the chat listener.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.ChatListener;

public class Gui {
    public final Hud hud;
    private final ChatListener chatListener;
    private int tickCount;

    public Gui(Minecraft minecraft) {
        this.hud = new Hud(new ChatComponent(minecraft));
        this.chatListener = new ChatListener(minecraft);
    }

    public ChatListener chatListener() {
        return chatListener;
    }

    public int getGuiTicks() {
        return tickCount;
    }

    /**
     * Only the tick count moves here, while the game's own Gui tick also updates the rest of its
     * HUD state.
     */
    public void tick() {
        tickCount++;
    }

    public record Hud(ChatComponent getChat) {
    }
}
