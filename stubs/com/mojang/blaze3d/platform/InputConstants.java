// Stand-in for the game's input key codes (GLFW's numbers).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_H = 72;
    public static final int KEY_T = 84;
    public static final int KEY_Z = 90;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {
    }

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public record Key(Type type, int getValue) {
    }
}
