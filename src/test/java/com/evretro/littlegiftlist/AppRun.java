/*
 * The start: runs the app under Robolectric on a script, one action a line, '#' for comments.
 * Not part of the normal test run; see README.md for the command and the actions.
 */
package com.evretro.littlegiftlist;

import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One JUnit test runs the whole script under Robolectric's Android environment. It drives a single
 * AppHost, line by line, and after each action prints only the lines that the host added during
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
  private static final String NOT_TAKEN = "no activity of the app takes this intent";

  @Test
  public void run() throws Exception {
    // The script path comes from the system property. Without it the run stops before any host is
    // made.
    String script = System.getProperty("script");
    if (script == null) {
      throw new IllegalArgumentException("Give the script file: -Dscript=FILE");
    }
    AppHost host = new AppHost();
    for (String line : Files.readAllLines(Paths.get(script))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      // This splits the line into the action word and the rest, e.g. "call Foo.bar {"x":1}" gives
      // "call" and "Foo.bar {"x":1}". A lone word gets an empty argument.
      String[] parts = line.split("\\s+", 2);
      String argument = parts.length > 1 ? parts[1] : "";
      // This is the host's line count before the action, kept so that only its new lines are
      // printed afterwards.
      int printed = host.lines.size();
      switch (parts[0]) {
        case "launch":
          System.out.println("launch -> " + (host.launch(intent(argument)) ? "plugins " + host.plugins() : NOT_TAKEN));
          break;
        case "call":
          // The target is expected as plugin.method, optionally followed by JSON options, e.g.
          // "Foo.bar {"x":1}" gives plugin Foo, method bar and options {"x":1}. Options default to
          // an empty object.
          String[] target = argument.split("\\s+", 2);
          String[] names = target[0].split("\\.", 2);
          host.call(names[0], names[1], new JSONObject(target.length > 1 ? target[1] : "{}"));
          break;
        case "listen":
          String[] event = argument.split("\\.", 2);
          host.listen(event[0], event[1]);
          break;
        case "intent":
          if (!host.deliver(intent(argument))) {
            System.out.println("intent -> " + NOT_TAKEN);
          }
          break;
        case "tap":
          host.tap(argument);
          break;
        case "biometric":
          // Only a first word of "success" passes. Any other word fails with the user-canceled
          // code and the rest of the line as its text.
          String[] answer = argument.split("\\s+", 2);
          host.biometric(answer[0].equals("success"), BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
            answer.length > 1 ? answer[1] : "");
          break;
        case "sensor":
          // Any argument other than "on" reports no strong biometrics.
          host.sensor(argument.equals("on"));
          break;
        case "wait":
          host.waitMs(Long.parseLong(argument));
          break;
        default:
          throw new IllegalArgumentException("Unknown action: " + line);
      }
      host.lines.subList(printed, host.lines.size()).forEach(System.out::println);
    }
  }

  /**
   * {"action", "type", "extras": {name: string}, "streams": [uri], "texts": [text]}; {} is the
   * launcher's MAIN intent.
   */
  static Intent intent(String json) throws JSONException {
    // An empty argument, or a spec without "action", gives the launcher's MAIN intent and ignores
    // every other key.
    JSONObject spec = new JSONObject(json.isEmpty() ? "{}" : json);
    if (!spec.has("action")) {
      return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
    Intent intent = new Intent(spec.getString("action"));
    if (spec.has("type")) {
      intent.setType(spec.getString("type"));
    }
    JSONObject extras = spec.has("extras") ? spec.getJSONObject("extras") : new JSONObject();
    for (Iterator<String> names = extras.keys(); names.hasNext(); ) {
      String name = names.next();
      intent.putExtra(name, extras.getString(name));
    }
    JSONArray streams = spec.has("streams") ? spec.getJSONArray("streams") : new JSONArray();
    ArrayList<Uri> uris = new ArrayList<>();
    for (int index = 0; index < streams.length(); index++) {
      uris.add(Uri.parse(streams.getString(index)));
    }
    // SEND_MULTIPLE carries every stream as a list. Any other action carries only the first stream
    // and drops the rest.
    if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    } else if (!uris.isEmpty()) {
      intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
    }
    JSONArray texts = spec.has("texts") ? spec.getJSONArray("texts") : new JSONArray();
    ArrayList<CharSequence> textList = new ArrayList<>();
    for (int index = 0; index < texts.length(); index++) {
      textList.add(texts.getString(index));
    }
    // Texts always go as a list under EXTRA_TEXT, even when there is a single one.
    if (!textList.isEmpty()) {
      intent.putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, textList);
    }
    return intent;
  }
}
