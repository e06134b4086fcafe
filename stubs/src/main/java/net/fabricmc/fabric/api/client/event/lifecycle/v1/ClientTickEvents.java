// Stand-in for Fabric API's client tick events; the stand-in game fires END_CLIENT_TICK after each tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event END_CLIENT_TICK = new Event();

    private ClientTickEvents() {
    }

    public interface EndTick {
        void onEndTick(Minecraft client);
    }

    public static final class Event {
        private final List<EndTick> listeners = new CopyOnWriteArrayList<>();

        /**
         * Accepts a null listener, unlike Fabric API's register, which rejects null.
         */
        public void register(EndTick listener) {
            listeners.add(listener);
        }

        public EndTick invoker() {
            return client -> listeners.forEach(listener -> listener.onEndTick(client));
        }
    }
}
