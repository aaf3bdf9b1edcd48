package com.briridor.virtuososdk.backplane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.briridor.common.comms.data.DownloadDevice;
import com.briridor.virtuososdk.client.IDownloadDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A backplane device, as it crosses processes in a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDeviceParcelTest {

  /** A device without an id comes back without one, so the service falls back to its own device. */
  @Test
  public void aDeviceWithoutIdComesBackWithoutOne() {
    Parcel parcel = Parcel.obtain();
    new DownloadDevice(null, null, null, null, null, null, null, true, false, 0, 0).writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    IDownloadDevice device = DownloadDevice.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    assertNull(device.getDeviceId());

    parcel = Parcel.obtain();
    new DownloadDevice("tablet-2", null, null, null, null, null, null, true, false, 0, 0).writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    assertEquals("tablet-2", DownloadDevice.CREATOR.createFromParcel(parcel).getDeviceId());
    parcel.recycle();
  }
}
