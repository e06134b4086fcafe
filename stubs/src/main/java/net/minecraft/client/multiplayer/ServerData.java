// Stand-in for the game's multiplayer server entry.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
