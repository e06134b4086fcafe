// Stand-in for the game's channel pool: a handle to each playing channel.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.function.Consumer;

public class ChannelAccess {
    public static class ChannelHandle {
        private Channel channel;
        private boolean stopped;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public void execute(Consumer<Channel> action) {
            if (channel != null) {
                action.accept(channel);
            }
        }

        public boolean isStopped() {
            return stopped;
        }

        /**
         * Stops the channel and frees its source.
         */
        void release() {
            if (channel != null) {
                channel.destroy();
                channel = null;
            }
            stopped = true;
        }
    }
}
