/*
 * Checks LookupThrottle claims for one sender name: a second claim is refused while the first is
 * held and, once it is closed, until 200 ms have passed.
 */
package net.coreprotect.utility;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.coreprotect.RecordingSender;

import org.junit.jupiter.api.Test;

class LookupThrottleTest {

    @Test
    void refusesWhileHeldAndWithinTheIntervalThenGrants() throws InterruptedException {
        RecordingSender sender = new RecordingSender("Throttled");
        LookupThrottle.Claim first = LookupThrottle.acquire(sender, 200L);
        assertNotNull(first);
        assertNull(LookupThrottle.acquire(new RecordingSender("Throttled"), 200L));
        first.close();
        assertNull(LookupThrottle.acquire(sender, 200L));
        Thread.sleep(250L);
        LookupThrottle.Claim second = LookupThrottle.acquire(sender, 200L);
        assertNotNull(second);
        // Closing the first claim again must not release the second.
        first.close();
        // An interval of 0 is still refused, so the refusal comes from the second claim being
        // held, not from the interval.
        assertNull(LookupThrottle.acquire(sender, 0L));
        second.close();
    }
}
