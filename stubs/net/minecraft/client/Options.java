// Stand-in for the game options: chat size options and the key mappings (vanilla's chat key on T).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

public class Options {
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.Type.KEYSYM, InputConstants.KEY_T, KeyMapping.Category.MULTIPLAYER);
    /**
     * A growable list with only the chat key; Minecraft keeps its mappings in an array.
     */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyChat));
    private final OptionInstance<Double> chatWidth = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatHeightFocused = new OptionInstance<>(1.0);

    public OptionInstance<Double> chatWidth() {
        return chatWidth;
    }

    public OptionInstance<Double> chatScale() {
        return chatScale;
    }

    public OptionInstance<Double> chatHeightFocused() {
        return chatHeightFocused;
    }
}
