/*
 * Checks a plain launcher start: the bridge registers both plugin ids and answers a call on each,
 * ShareReceiver with empty data because no share came with the launch.
 */
package com.evretro.littlegiftlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersBothPluginsAndTheBridgeAnswersTheirCalls() throws Exception {
    AppHost host = new AppHost();
    assertTrue(host.launch(AppRun.intent("{}")));
    assertTrue(host.plugins().contains("AppSecurity"));
    assertTrue(host.plugins().contains("ShareReceiver"));
    assertEquals("{}", host.call("ShareReceiver", "getInitialShare").getJSONObject("data").toString());
    assertEquals(false, host.call("AppSecurity", "getStatus").getJSONObject("data").getBoolean("pinEnabled"));
  }
}
