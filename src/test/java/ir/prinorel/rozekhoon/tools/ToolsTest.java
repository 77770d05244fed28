/*
 * Plain JUnit tests of two helpers. The first checks how DurationConvert formats milliseconds. The
 * second checks that AbortableCountDownLatch's abort wakes a waiting thread with AbortedException
 * and leaves a latch that already reached zero still open.
 */
package ir.prinorel.rozekhoon.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ir.prinorel.rozekhoon.util.AbortableCountDownLatch;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ToolsTest {

    @Test
    public void durationUsesHoursFromOneHourOn() {
        // 90000 ms is 90 s, giving 01:30. 3599000 is one second short of an hour, so it stays
        // mm:ss. 3600000 switches to hh:mm:ss.
        assertEquals("01:30", DurationConvert.convert(90000));
        assertEquals("59:59", DurationConvert.convert(3599000));
        assertEquals("01:00:00", DurationConvert.convert(3600000));
        assertEquals("01:02:05", DurationConvert.convert(3725000));
    }

    @Test
    public void abortReleasesWaitersWithAnError() throws Exception {
        AbortableCountDownLatch latch = new AbortableCountDownLatch(2);
        Thread aborter = new Thread(latch::abort);
        aborter.start();
        try {
            latch.await();
            fail("await must throw once aborted");
        } catch (AbortableCountDownLatch.AbortedException expected) {
            // The count reads 0 after abort even though countDown was never called.
            assertEquals(0, latch.getCount());
        }
        aborter.join();
    }

    @Test
    public void abortAfterCountdownHasNoEffect() throws Exception {
        AbortableCountDownLatch latch = new AbortableCountDownLatch(1);
        assertFalse(latch.await(10, TimeUnit.MILLISECONDS));
        latch.countDown();
        // The count is already 0 here, so the await below returns true whether or not abort
        // changed anything.
        latch.abort();
        assertTrue(latch.await(10, TimeUnit.MILLISECONDS));
    }
}
