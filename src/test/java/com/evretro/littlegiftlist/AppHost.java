/*
 * The host's part of a run under Robolectric, shared by the start (AppRun) and the tests: it
 * installs the keystore stand-in, starts MainActivity with an intent resolved against the app's
 * manifest, posts the web layer's calls to Capacitor's MessageHandler as its JavaScript does, and
 * reads back every reply and event that the bridge evaluates in the web view.
 */
package com.evretro.littlegiftlist;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import keystore.InMemoryAndroidKeyStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class AppHost {
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

  /** What the web layer saw, a line each: replies to calls, events to listeners; and the app's finish. */
  public final List<String> lines = new ArrayList<>();
  private final Map<String, String> callLabels = new HashMap<>();
  private final Map<String, String> listenerLabels = new HashMap<>();
  private final Map<String, JSONObject> replies = new HashMap<>();
  private final Map<String, List<JSONObject>> events = new HashMap<>();
  private ActivityController<MainActivity> controller;
  private WebView webView;
  private String lastScript;
  private int callbackCount;
  private boolean finished;

  public AppHost() {
    // The device parts: its keystore, and a current WebView for Capacitor's version check.
    InMemoryAndroidKeyStore.install();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
  }

  public Context context() {
    return RuntimeEnvironment.getApplication();
  }

  public MainActivity activity() {
    return controller.get();
  }

  /**
   * Starts the app with the intent as Android does: the stream is copied to the clip data, the
   * intent is resolved against the manifest's filters, and the activity that takes it is
   * launched. Returns false when no activity of the app takes the intent.
   */
  public boolean launch(Intent intent) throws JSONException {
    if (!resolve(intent)) {
      return false;
    }
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    webView = controller.get().getBridge().getWebView();
    pump();
    return true;
  }

  /** A new intent to the running activity (launchMode singleTask). */
  public boolean deliver(Intent intent) throws JSONException {
    if (!resolve(intent)) {
      return false;
    }
    controller.newIntent(intent);
    pump();
    return true;
  }

  private boolean resolve(Intent intent) {
    intent.migrateExtraStreamToClipData(context());
    boolean launcher = intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    ResolveInfo info = context().getPackageManager()
      .resolveActivity(intent, launcher ? 0 : PackageManager.MATCH_DEFAULT_ONLY);
    if (info == null) {
      return false;
    }
    intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
    return true;
  }

  /** The plugin ids that the bridge registered. */
  public TreeSet<String> plugins() {
    Map<String, ?> plugins = ReflectionHelpers.getField(controller.get().getBridge(), "plugins");
    return new TreeSet<>(plugins.keySet());
  }

  /** Posts a call as Capacitor's JavaScript does; returns its reply, or null while it is open. */
  public JSONObject call(String plugin, String method, JSONObject options) throws JSONException {
    String callbackId = post(plugin, method, options);
    callLabels.put(callbackId, plugin + "." + method);
    pump();
    return replies.get(callbackId);
  }

  public JSONObject call(String plugin, String method) throws JSONException {
    return call(plugin, method, new JSONObject());
  }

  /** The reply to the latest call of that method, once it has come. */
  public JSONObject reply(String plugin, String method) {
    for (int id = callbackCount; id > 0; id--) {
      if ((plugin + "." + method).equals(callLabels.get(String.valueOf(id)))) {
        return replies.get(String.valueOf(id));
      }
    }
    return null;
  }

  /** Adds a listener as Capacitor's addListener does; returns the events it receives. */
  public List<JSONObject> listen(String plugin, String event) throws JSONException {
    JSObject options = new JSObject();
    options.put("eventName", event);
    String callbackId = post(plugin, "addListener", options);
    listenerLabels.put(callbackId, plugin + "." + event);
    List<JSONObject> received = events.computeIfAbsent(callbackId, id -> new ArrayList<>());
    pump();
    return received;
  }

  private String post(String plugin, String method, JSONObject options) throws JSONException {
    String callbackId = String.valueOf(++callbackCount);
    JSObject message = new JSObject();
    message.put("callbackId", callbackId);
    message.put("pluginId", plugin);
    message.put("methodName", method);
    message.put("options", options);
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage(message.toString());
    return callbackId;
  }

  /** The user answers the dialog on screen: positive, negative, or a touch outside it. */
  public void tap(String answer) throws JSONException {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (answer.equals("outside")) {
      dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
    } else {
      dialog.getButton(answer.equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
        .performClick();
    }
    pump();
  }

  /** Whether strong biometrics are present on the device. */
  public void sensor(boolean present) {
    ShadowBiometricManager manager = Shadow.extract(context().getSystemService(BiometricManager.class));
    manager.setCanAuthenticate(present);
  }

  /** The sensor's answer to the prompt on screen: success, or an error with its code and text. */
  public void biometric(boolean success, int errorCode, String text) throws JSONException {
    if (success) {
      ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    } else {
      ShadowBiometricPrompt.authenticateCurrentSessionWithError(errorCode, text);
    }
    pump();
  }

  /** The clock moves on. */
  public void waitMs(long millis) throws JSONException {
    ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    pump();
  }

  /**
   * Runs the plugin thread and the main thread until both are idle, reading each script the
   * bridge evaluates in the web view as it is evaluated.
   */
  public void pump() throws JSONException {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    boolean busy;
    do {
      Handler plugins = ReflectionHelpers.getField(controller.get().getBridge(), "taskHandler");
      if (plugins.getLooper().getThread().isAlive()) {
        shadowOf(plugins.getLooper()).idle();
      }
      readScript();
      busy = !main.isIdle();
      while (!main.isIdle()) {
        main.runOneTask();
        readScript();
      }
    } while (busy);
    if (controller.get().isFinishing() && !finished) {
      finished = true;
      lines.add("activity finished");
    }
  }

  private void readScript() throws JSONException {
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    if (script == null || script == lastScript) {
      return;
    }
    lastScript = script;
    if (!script.startsWith(FROM_NATIVE)) {
      return;
    }
    JSObject message = new JSObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
    String callbackId = message.getString("callbackId");
    if (listenerLabels.containsKey(callbackId)) {
      JSONObject data = message.optJSONObject("data");
      events.get(callbackId).add(data);
      lines.add("event " + listenerLabels.get(callbackId) + " " + data);
      return;
    }
    JSObject reply = new JSObject();
    reply.put("success", message.getBool("success"));
    reply.putOpt("data", message.opt("data"));
    reply.putOpt("error", message.opt("error"));
    replies.put(callbackId, reply);
    lines.add(callLabels.get(callbackId) + " -> " + reply);
  }
}
