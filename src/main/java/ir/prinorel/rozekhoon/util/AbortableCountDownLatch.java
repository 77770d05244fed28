/*
 * A CountDownLatch that can be aborted. abort drains the remaining count to wake every waiter and
 * sets a flag, and both await variants check that flag after waking. AbortedException extends
 * InterruptedException, so existing interrupt handlers also catch aborts.
 */
package ir.prinorel.rozekhoon.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 通过添加 abort() 功能和 aborted flag扩展CountDownLatch的功能<br>
 * 当aborted为true时，await将出错并返回
 *
 */
public class AbortableCountDownLatch extends CountDownLatch {

    protected boolean aborted = false;

    public AbortableCountDownLatch(int count) {
        super(count);
    }

    public void abort() {
        // On a latch already at zero, abort does nothing and leaves aborted false, so later awaits
        // return normally.
        if (this.getCount() != 0) {
            this.aborted = true;
            // The latch opens only at zero, so it counts down repeatedly; a count of 3 takes three
            // calls.
            while (this.getCount() > 0) {
                this.countDown();
            }
        }
    }

    @Override
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        boolean result = super.await(timeout, unit);
        // The flag is checked however the wait ended, so result is returned only when no abort was
        // seen.
        if (aborted) {
            throw new AbortedException();
        }
        return result;
    }

    @Override
    public void await() throws InterruptedException {
        super.await();
        if (aborted) {
            throw new AbortedException();
        }
    }

    public static class AbortedException extends InterruptedException {
        public AbortedException() {
        }

        public AbortedException(String msg) {
            super(msg);
        }
    }
}
