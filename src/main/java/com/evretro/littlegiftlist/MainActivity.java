/*
 * Registers both app plugins before the bridge starts in super.onCreate, so the web layer can call
 * them.
 */
package com.evretro.littlegiftlist;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(ShareReceiverPlugin.class);
    registerPlugin(AppSecurityPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
