// Stand-in for the connection to the server: prints what would be sent.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    public void sendChat(String message) {
        System.out.println("[server] chat " + message);
    }

    public void sendCommand(String command) {
        System.out.println("[server] command /" + command);
    }
}
