package com.briridor.virtuososdk.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The segment count check that follows a segmented download: errored segments pass only within the error limit.
 */
@RunWith(RobolectricTestRunner.class)
public class SegmentSanityCheckTest {

  /** An HLS asset of 10 segments, with the given number completed and errored. */
  private static IEngVSegmentedFile asset(int completed, int errored) {
    return (IEngVSegmentedFile) Proxy.newProxyInstance(IEngVSegmentedFile.class.getClassLoader(),
        new Class<?>[]{IEngVSegmentedFile.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getType": return 4;
            case "getTotalSegmentCount": return 10;
            case "getCompletedSegmentCount":
            case "getDownloadedCount": return completed;
            case "getErroredSegmentCount": return errored;
            default: return null;
          }
        });
  }

  private static boolean check(int completed, int errored, int errLimit) {
    DownloadEngine.DownloadState state = new DownloadEngine.DownloadState();
    state.context = RuntimeEnvironment.getApplication();
    return new SegmentSanityChecker(asset(completed, errored), state, null).checkFragmentCount(errLimit);
  }

  @Test
  public void erroredSegmentsPassOnlyWithinTheErrorLimit() {
    assertTrue(check(10, 0, 2));
    assertTrue(check(8, 2, 2));
    assertFalse("more errored segments than the limit", check(5, 5, 2));
    assertFalse("segments neither completed nor errored", check(7, 1, 2));
  }
}
