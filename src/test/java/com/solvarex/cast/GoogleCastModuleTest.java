/*
 * Resets CastContext and MediaRouter, registers two devices and launches the app, then drives
 * GoogleCastModule and VolumeModule through JavaScript calls in one ordered sequence. It checks
 * the device objects' state and the events JavaScript receives. Each step relies on the state the
 * earlier ones left: cast needs the connection made by connect, and pause, seek, the receiver
 * message, the volume and stop act on that session and its loaded media. The last helper returns
 * the newest event of a given name.
 */
package com.solvarex.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.react.JsCalls;
import host.react.JsSide;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Casting from the JavaScript side to one of two stand-in Cast devices: the device list, connecting, loading media
 * and controlling playback, a message to the receiver app and its reply, the volume, and ending the session.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleCastModuleTest {

  /**
   * Set by the test before any call to last, which reads the messages recorded on it.
   */
  private JsCalls js;

  @Test
  public void castsToTheChosenDeviceControlsPlaybackAndVolumeAndEnds() {
    // Cleared first so the device list below holds only the two devices added here, in the order
    // they were added.
    CastContext.reset();
    MediaRouter.reset();
    CastDevice livingRoom = MediaRouter.addDevice("tv-1", "Living room");
    CastDevice bedroom = MediaRouter.addDevice("tv-2", "Bedroom");
    js = AppStart.launch(MainActivity.class);
    js.call("GoogleCastModule.initModule");
    js.call("VolumeModule.initModule");

    // No session yet: a playback call does nothing.
    js.call("GoogleCastModule.play");
    js.call("GoogleCastModule.getDevices");
    // The expected JSON lists the devices in the order they were added, and neither is connected
    // yet.
    assertEquals("[{\"deviceName\":\"Living room\",\"id\":\"tv-1\",\"isConnected\":false},"
        + "{\"deviceName\":\"Bedroom\",\"id\":\"tv-2\",\"isConnected\":false}]", last("ON_CAST_AVAILABLE_DEVICES"));

    js.call("GoogleCastModule.connect tv-1");
    assertTrue(livingRoom.isConnected());
    assertFalse(bedroom.isConnected());
    // The receiver app the manifest names runs on the device.
    assertEquals("A1B2C3D4", livingRoom.getApplicationId());
    assertTrue(last("ON_CAST_AVAILABLE_DEVICES").contains("\"id\":\"tv-1\",\"isConnected\":true"));

    js.call("GoogleCastModule.cast {\"title\":\"Title\",\"description\":\"About\",\"videoUri\":\"http://127.0.0.1:9/v.mpd\","
        + "\"imageUri\":\"http://127.0.0.1:9/i.png\",\"contentType\":\"application/dash+xml\"}");
    assertEquals("http://127.0.0.1:9/v.mpd", livingRoom.getMediaInfo().getContentId());
    assertEquals("application/dash+xml", livingRoom.getMediaInfo().getContentType());
    assertTrue(last("ON_CAST_STREAMING_VIDEO").contains("\"playerState\":\"playing\""));

    js.call("GoogleCastModule.pause");
    assertTrue(last("ON_CAST_STREAMING_VIDEO").contains("\"playerState\":\"paused\""));
    // The seek argument reaches the device as a stream position of exactly 1000.
    js.call("GoogleCastModule.seek 1000");
    assertEquals(1000, livingRoom.getStreamPosition());

    js.call("GoogleCastModule.sendMessageToReceiver {\"hello\":1}");
    // The reply carries the sent JSON as an escaped string under "message", with the type
    // RECEIVED.
    assertEquals("{\"type\":\"RECEIVED\",\"message\":\"{\\\"hello\\\":1}\"}", last("ON_CUSTOM_RECEIVER_MESSAGE"));

    // The volume is applied to the connected device and echoed in ON_VOLUME_CHANGE as the text
    // 0.25.
    js.call("VolumeModule.setVolume 0.25 false");
    assertEquals(0.25, livingRoom.getVolume(), 0.001);
    assertEquals("0.25", last("ON_VOLUME_CHANGE"));

    js.call("GoogleCastModule.stop");
    assertTrue(last("ON_CAST_STREAMING_VIDEO").contains("\"playerState\":\"idle\""));
    js.call("GoogleCastModule.uncast");
    assertFalse(livingRoom.isConnected());
    assertTrue(last("ON_CAST_AVAILABLE_DEVICES").contains("\"id\":\"tv-1\",\"isConnected\":false"));
  }

  /** The payload of the last event of that name, as JavaScript gets it. */
  private String last(String event) {
    List<JsSide.Message> events = js.js().messages("event");
    // Walking backwards makes the newest event of that name win. When none matches it returns
    // null, and a caller's contains check then throws a NullPointerException.
    for (int i = events.size() - 1; i >= 0; i--) {
      if (events.get(i).name.equals(event)) {
        // String.valueOf turns the payload into the text the assertions compare.
        return String.valueOf(events.get(i).value);
      }
    }
    return null;
  }
}
