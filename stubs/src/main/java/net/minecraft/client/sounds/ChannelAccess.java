// Stand-in for the game's channel pool.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.function.Consumer;

public class ChannelAccess {
    public static class ChannelHandle {
        private Channel channel;
        private boolean stopped;

        public void execute(Consumer<Channel> action) {
            if (channel != null) {
                action.accept(channel);
            }
        }

        public boolean isStopped() {
            return stopped;
        }
    }
}
