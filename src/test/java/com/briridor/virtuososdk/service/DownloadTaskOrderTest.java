package com.briridor.virtuososdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briridor.virtuososdk.internal.interfaces.concurrent.NamedThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.PriorityThreadPoolExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The executor of the download engine's update messages, as the engine builds it (one thread over an ordered
 * deque): messages of the same priority waiting behind a running one run in the order they were sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskOrderTest {

  @Test
  public void waitingMessagesRunInTheOrderSent() throws Exception {
    PriorityThreadPoolExecutor scheduler =
        new PriorityThreadPoolExecutor(1, 1, new NamedThreadFactory("upd", 6), new OrderedBlockingDeque<>());
    CountDownLatch running = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    List<Integer> ran = new CopyOnWriteArrayList<>();
    scheduler.submit(() -> {
      running.countDown();
      try {
        release.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    assertTrue(running.await(5, TimeUnit.SECONDS));
    for (int i = 1; i <= 4; i++) {
      int message = i;
      scheduler.submit(() -> ran.add(message));
    }
    release.countDown();
    scheduler.shutdown();
    assertTrue(scheduler.awaitTermination(5, TimeUnit.SECONDS));
    assertEquals(List.of(1, 2, 3, 4), ran);
  }
}
