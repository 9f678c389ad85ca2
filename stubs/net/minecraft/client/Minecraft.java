// Stand-in for the Minecraft client: one instance, the open screen, the world joined, options and services.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Font font = new Font();
    public final Gui gui;
    public Screen screen;
    public LocalPlayer player;
    private final User user;
    private final SoundManager soundManager = new SoundManager();
    private final Window window = new Window(480, 270);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ServerData currentServer;
    private boolean localServer;

    public Minecraft(User user) {
        instance = this;
        this.user = user;
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Closes the open screen ({@code removed}) and opens {@code next} at the window's GUI size. */
    public void setScreenAndShow(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Joins a server, or a local world when {@code server} is null. */
    public void join(ServerData server) {
        leave();
        currentServer = server;
        localServer = server == null;
        player = new LocalPlayer(new ClientPacketListener());
    }

    public void leave() {
        currentServer = null;
        localServer = false;
        player = null;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean isLocalServer() {
        return localServer;
    }

    public User getUser() {
        return user;
    }

    /** Runs the task on the client thread at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Window getWindow() {
        return window;
    }
}
