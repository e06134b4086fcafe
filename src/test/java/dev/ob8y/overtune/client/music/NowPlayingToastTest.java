package dev.ob8y.overtune.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.junit.jupiter.api.Test;

class NowPlayingToastTest extends PlayerPages {
    /**
     * Whether the frame shows the toast's top border at that x, on the line y 6 where the first toast sits.
     */
    private boolean toastAt(int x) {
        return (mc.extractFrame().image().getRGB(x, 6) & 0xFFFFFF) == 0x4A4A4A;
    }

    private void waitGone(ToastManager toasts) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 4000; !toasts.toasts().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            frame();
        }
        assertEquals(List.of(), toasts.toasts());
    }

    @Test
    void toastOnEachNewTrackIsReusedPlacedTimedAndCanBeTurnedOff() throws Exception {
        ToastManager toasts = mc.getToastManager();
        // Display times are a quarter: 3.6 s shows for 900 ms, 6 s for 1500 ms.
        toasts.setNotificationDisplayTimeMultiplier(0.25);
        open();
        nav(SONGS);
        click(300, 140);
        Toast toast = assertInstanceOf(ModNowPlayingToast.class, toasts.toasts().getFirst());
        assertFalse(toastAt(100));
        List<String> t = click(300, 164);
        assertEquals(List.of(toast), toasts.toasts());
        assertTrue(t.contains("C418 - 13"), t::toString);
        Thread.sleep(650);
        assertTrue(toastAt(100) && !toastAt(800));
        waitGone(toasts);

        nav(SETTINGS);
        click(200, 145);
        click(200, 171);
        click(200, 197);
        nav(SONGS);
        click(300, 188);
        // Reduced animation: already in place at the top right in its first frame.
        assertTrue(toastAt(800) && !toastAt(100));
        Thread.sleep(1200);
        frame();
        assertEquals(Toast.Visibility.SHOW, toasts.toasts().getFirst().getWantedVisibility());
        waitGone(toasts);

        nav(SETTINGS);
        click(200, 119);
        nav(SONGS);
        click(300, 212);
        assertEquals(List.of(), toasts.toasts());
    }
}
