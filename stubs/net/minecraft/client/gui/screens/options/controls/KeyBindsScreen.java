// Stand-in for the key binds screen: lists the key mappings; a clicked one takes the next key pressed.
package net.minecraft.client.gui.screens.options.controls;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class KeyBindsScreen extends Screen {
    private final Screen parent;
    private final Options options;
    private KeyMapping selected;

    public KeyBindsScreen(Screen parent, Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.parent = parent;
        this.options = options;
    }

    @Override
    protected void init() {
        int y = 30;
        for (KeyMapping mapping : options.keyMappings) {
            String key = mapping == selected ? "> ? <" : keyName(mapping.getKey().getValue());
            addRenderableWidget(Button.builder(Component.literal(Component.translatable(mapping.getName()).getString() + ": " + key), b -> {
                selected = mapping;
                init(minecraft, width, height);
            }).bounds(width / 2 - 120, y, 240, 20).build());
            y += 22;
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose()).bounds(width / 2 - 50, height - 26, 100, 20).build());
    }

    /**
     * Key names here are raw: a printable ASCII key shows as its character and any other key as
     * "key" and its code, where Minecraft shows each key's localized display name.
     */
    private static String keyName(int key) {
        return key < 0 ? "none" : key > 32 && key < 127 ? String.valueOf((char) key) : "key " + key;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (selected == null) {
            return super.keyPressed(event);
        }
        selected.setKey(event.isEscape() ? InputConstants.UNKNOWN : new InputConstants.Key(InputConstants.Type.KEYSYM, event.key()));
        selected = null;
        init(minecraft, width, height);
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
