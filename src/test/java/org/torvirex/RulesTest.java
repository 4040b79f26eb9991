/*
 * Tests the app's rules without the screen: the boundary of the ad start time, the rating prompt
 * that is due only once, and how UiUpdater treats duplicate registrations. The last is checked by
 * counting the messages a main-looper Handler receives.
 */
package org.torvirex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kk.xx.wifi.ftp.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Counted by the handler's callback and reset before each send.
     */
    private int messages;

    @Test
    public void adsStartAtTheSetTime() {
        assertFalse(AppConfig.isTimeReached(AppConfig.AD_START_TIME - 1));
        assertTrue(AppConfig.isTimeReached(AppConfig.AD_START_TIME));
    }

    @Test
    public void ratingIsDueOnceAfterTheSetTimeOfUse() {
        Context context = RuntimeEnvironment.getApplication();
        long delay = AppConfig.RATING_DELAY;
        // The first call stores delay as the first start and returns false. 2*delay-1 is one
        // millisecond short of the delay, 2*delay reaches it, and 3*delay is refused because the
        // prompt was already shown.
        assertFalse(AppConfig.shouldShowRating(context, delay));
        assertFalse(AppConfig.shouldShowRating(context, 2 * delay - 1));
        assertTrue(AppConfig.shouldShowRating(context, 2 * delay));
        assertFalse(AppConfig.shouldShowRating(context, 3 * delay));
    }

    private int messagesAfterASend() {
        messages = 0;
        UiUpdater.updateClients(FTPServerService.STATE_CHANGED);
        // Messages are queued, so the looper must be idled before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    @Test
    public void aClientStaysUntilEachRegistrationIsUndone() {
        // The callback counts the message and returns true, which marks it handled.
        Handler client = new Handler(Looper.getMainLooper(), message -> ++messages > 0);
        UiUpdater.registerClient(client);
        UiUpdater.registerClient(client);
        // Two registrations still give only one message per send.
        assertEquals(1, messagesAfterASend());
        UiUpdater.unregisterClient(client);
        assertEquals(1, messagesAfterASend());
        UiUpdater.unregisterClient(client);
        assertEquals(0, messagesAfterASend());
    }
}
