// Stand-in for a key mapping: a bound key and the presses not yet consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final Category category;
    private InputConstants.Key key;
    private int clickCount;

    /**
     * Unlike Minecraft's constructor, this one does not enter the mapping in a shared table of all
     * mappings.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.category = category;
        this.key = new InputConstants.Key(type, keyCode);
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public void click() {
        clickCount++;
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public record Category(String id) {
        public static final Category MULTIPLAYER = new Category("multiplayer");
    }
}
