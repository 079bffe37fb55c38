/*
 * Checks how RemoteCall runs its callback: start() hands it to the TaskQueue's worker thread and
 * join() waits for it, while run() calls it at once on the caller's thread. The helper records the
 * thread each callback ran on in a one-slot array, which the test thread reads back after the call
 * ends.
 */
package app.social.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    /** A call whose callback succeeds or fails on the thread it runs on. */
    private static RemoteCall call(TaskQueue queue, final boolean ok, final Thread[] ranOn) {
        RemoteCall call = new RemoteCall();
        call.setQueue(queue);
        call.setCallback(new RemoteCallback() {
            public void execute(RemoteCall c) {
                ranOn[0] = Thread.currentThread();
                // fail keeps the code and message, which the test reads back through getErrorCode
                // and getErrorMessage.
                if (ok) c.complete(); else c.fail(5, "refused");
            }
        });
        return call;
    }

    @Test
    public void startedCallsRunOnTheWorkerAndReportSuccessOrFailure() {
        TaskQueue queue = new TaskQueue();
        Thread[] first = new Thread[1], second = new Thread[1];
        RemoteCall good = call(queue, true, first), bad = call(queue, false, second);
        good.start();
        bad.start();
        good.join();
        bad.join();
        assertTrue(good.isSuccess());
        assertFalse(bad.isSuccess());
        assertTrue(bad.isFinished());
        assertEquals(5, bad.getErrorCode());
        assertEquals("refused", bad.getErrorMessage());
        assertTrue(first[0] != Thread.currentThread());
        // Both calls went to the same queue, so one worker thread ran them both.
        assertSame(first[0], second[0]);
    }

    @Test
    public void runExecutesOnTheCallingThread() {
        Thread[] ranOn = new Thread[1];
        RemoteCall call = call(new TaskQueue(), true, ranOn);
        call.run();
        assertSame(Thread.currentThread(), ranOn[0]);
        assertTrue(call.isSuccess());
    }
}
