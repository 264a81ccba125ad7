/*
 * Tests the ShareReceiver plugin end to end. Each test builds share intents, text through
 * AppRun.intent and images as file Uris to PNGs drawn here, then launches or delivers them through
 * AppHost, which resolves them against the manifest. Tests then call plugin methods or listen for
 * shareReceived and compare the JSON. Replies that wait on the return dialog are opened with
 * host.call, answered with host.tap and read back with host.reply. The host is made fresh before
 * each test, but each test makes its own launch because the launch intent is what varies.
 */
package com.evretro.littlegiftlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareReceiverPluginTest {
  /**
   * The text goes into the JSON through %s as it stands, so it must not hold quotes or
   * backslashes.
   */
  private static final String TEXT_SHARE =
    "{\"action\":\"android.intent.action.SEND\",\"type\":\"text/plain\",\"extras\":{\"android.intent.extra.TEXT\":\"%s\"}}";
  private AppHost host;

  @Before
  public void createHost() {
    host = new AppHost();
  }

  private JSONObject call(String method, String options) throws Exception {
    JSONObject reply = host.call("ShareReceiver", method, new JSONObject(options));
    // Success replies give their data and failures their error object, so tests can read a message
    // or a field the same way; an open call has no reply and must not go through here.
    return reply.getBoolean("success") ? reply.getJSONObject("data") : reply.getJSONObject("error");
  }

  private static Intent textShare(String text) throws Exception {
    return AppRun.intent(String.format(TEXT_SHARE, text));
  }

  private static Intent imageShare(Uri stream) {
    // A single-stream image share built directly, without going through AppRun.intent.
    return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, stream);
  }

  /** A PNG of the words drawn large, black on white. */
  private static byte[] picture(String words) throws Exception {
    // A 700 by 220 white canvas with black 72-point bold text drawn at baseline 140, so the
    // recognition tests know which words to expect.
    BufferedImage image = new BufferedImage(700, 220, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(Color.WHITE);
    graphics.fillRect(0, 0, 700, 220);
    graphics.setColor(Color.BLACK);
    graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
    graphics.drawString(words, 30, 140);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static Uri file(byte[] bytes) throws Exception {
    File file = File.createTempFile("shared", ".png");
    // The temporary file is removed when the JVM exits.
    file.deleteOnExit();
    Files.write(file.toPath(), bytes);
    return Uri.fromFile(file);
  }

  @Test
  public void shareAtLaunchIsParsedAndHandedOutOnce() throws Exception {
    Uri image = Uri.parse("content://shop.example/images/7");
    Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, "Lego train https://shop.example/train).")
      .putExtra(Intent.EXTRA_SUBJECT, "Lego train set")
      .putExtra(Intent.EXTRA_TITLE, "Shop https://shop.example/title")
      .putExtra(Intent.EXTRA_HTML_TEXT, "<a href=\"https://shop.example/html\">train</a>")
      .putExtra(Intent.EXTRA_STREAM, image);
    // The raw Uri in the clip data is expected as the fourth and last entry of urls.
    intent.setClipData(ClipData.newRawUri("link", Uri.parse("https://shop.example/clip")));
    assertTrue(host.launch(intent));
    JSONObject share = call("getInitialShare", "{}");
    assertFalse(share.getString("shareId").isEmpty());
    assertEquals("Lego train set", share.getString("title"));
    assertEquals("Lego train https://shop.example/train).", share.getString("text"));
    // url is the first URL from the text, with the trailing ")." removed.
    assertEquals("https://shop.example/train", share.getString("url"));
    // Expected order: text, HTML, title, then clip; the subject holds no URL. The replace undoes
    // org.json's escaping of slashes.
    assertEquals("[\"https://shop.example/train\",\"https://shop.example/html\",\"https://shop.example/title\","
      + "\"https://shop.example/clip\"]", share.getJSONArray("urls").toString().replace("\\/", "/"));
    assertEquals("[\"" + image + "\"]", share.getJSONArray("streamUris").toString().replace("\\/", "/"));
    // A second ask gives {}, so the launch share is handed out once.
    assertEquals("{}", call("getInitialShare", "{}").toString());
  }

  @Test
  public void urlsAreTakenInPriorityOrderCleanedAndDeduplicated() throws Exception {
    Intent intent = textShare("See https://a.example/x!, https://a.example/x and https://b.example/y;");
    intent.putExtra(Intent.EXTRA_SUBJECT, "Deal http://c.example/z]}");
    intent.setClipData(ClipData.newPlainText("clip", "https://d.example/w:"));
    intent.setDataAndType(Uri.parse("content://shop.example/page"), "text/plain");
    assertTrue(host.launch(intent));
    JSONObject share = call("getInitialShare", "{}");
    // Trailing "!," ";" "]}" and ":" are cut off, and the repeated a.example/x is kept once.
    assertEquals("[\"https://a.example/x\",\"https://b.example/y\",\"http://c.example/z\",\"https://d.example/w\"]",
      share.getJSONArray("urls").toString().replace("\\/", "/"));
    // The intent's content data Uri is listed under clipUris, not urls.
    assertEquals("[\"content://shop.example/page\"]", share.getJSONArray("clipUris").toString().replace("\\/", "/"));
  }

  @Test
  public void sendMultipleKeepsEveryStreamAndTextAndReadsTheFirstImage() throws Exception {
    Uri first = file(picture("TEDDY BEAR"));
    // The second stream points at a file that does not exist; it is still kept, so streamUris has
    // 2 entries.
    Intent intent = AppRun.intent("{\"action\":\"android.intent.action.SEND_MULTIPLE\",\"type\":\"image/*\","
      + "\"streams\":[\"" + first + "\",\"file:///missing.png\"],\"texts\":[\"Bear https://toys.example/bear\",\"Kite\"]}");
    assertTrue(host.launch(intent));
    JSONObject share = call("getInitialShare", "{}");
    assertEquals(2, share.getJSONArray("streamUris").length());
    assertEquals("[\"Bear https://toys.example/bear\",\"Kite\"]", share.getJSONArray("clipTexts").toString().replace("\\/", "/"));
    assertEquals("https://toys.example/bear", share.getString("url"));
    // Recognition reads the first stream, the readable one.
    assertEquals("TEDDY BEAR", call("recognizeSharedImageText", "{}").getString("text"));
  }

  @Test
  public void anIntentWithNothingUsableGivesNoShare() throws Exception {
    // A SEND with a type but no text, stream or clip gives no share, and finishShareSession with
    // no current share answers stale_share.
    assertTrue(host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain")));
    assertEquals("{}", call("getInitialShare", "{}").toString());
    assertEquals("stale_share", call("finishShareSession", "{}").getString("action"));
  }

  @Test
  public void shareWhileRunningReachesTheListenerAndWaitsForOne() throws Exception {
    host.launch(AppRun.intent("{}"));
    host.deliver(textShare("Kite https://toys.example/kite"));
    // The share came before any listener; listen's pump delivers it, so the list already has one
    // event.
    List<JSONObject> events = host.listen("ShareReceiver", "shareReceived");
    assertEquals(1, events.size());
    assertEquals("https://toys.example/kite", events.get(0).getString("url"));
    host.deliver(textShare("Yo-yo https://toys.example/yoyo"));
    // A share delivered while the listener exists reaches the same list at once.
    assertEquals(2, events.size());
    assertEquals("https://toys.example/yoyo", events.get(1).getString("url"));
    // getInitialShare then hands out the latest share, not the launch one.
    assertEquals(events.get(1).getString("shareId"), call("getInitialShare", "{}").getString("shareId"));
  }

  @Test
  public void sharedImageComesBackAsADataUrlOfItsBytes() throws Exception {
    byte[] bytes = picture("KITE");
    host.launch(imageShare(file(bytes)));
    String shareId = call("getInitialShare", "{}").getString("shareId");
    String dataUrl = call("getSharedImageDataUrl", "{\"shareId\":\"" + shareId + "\"}").getString("dataUrl");
    assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
    // The payload after the comma is the file's bytes unchanged, in unwrapped Base64.
    assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), dataUrl.substring(dataUrl.indexOf(',') + 1));
    assertEquals("Shared image session is no longer available",
      call("getSharedImageDataUrl", "{\"shareId\":\"unknown\"}").getString("message"));
    host.deliver(textShare("No image https://toys.example/none"));
    // After a share without an image, a call with no shareId gives {} rather than an error.
    assertEquals("{}", call("getSharedImageDataUrl", "{}").toString());
  }

  @Test
  public void sharedImagesUpToTenMebibytesAreRead() throws Exception {
    // Exactly 10 MiB (10485760 zero bytes) still comes back as a data URL; one byte more is
    // refused.
    host.launch(imageShare(file(new byte[10 * 1024 * 1024])));
    assertTrue(call("getSharedImageDataUrl", "{}").has("dataUrl"));
    host.deliver(imageShare(file(new byte[10 * 1024 * 1024 + 1])));
    assertEquals("Shared image is too large to import", call("getSharedImageDataUrl", "{}").getString("message"));
  }

  @Test
  public void theTwentyFirstShareEvictsTheOldestSharesImage() throws Exception {
    host.launch(AppRun.intent("{}"));
    Uri image = file(picture("KITE"));
    String[] ids = new String[21];
    List<JSONObject> events = host.listen("ShareReceiver", "shareReceived");
    // Each delivery of the same image gets its own shareId, read from the event at the same index.
    for (int share = 0; share < 21; share++) {
      host.deliver(imageShare(image));
      ids[share] = events.get(share).getString("shareId");
    }
    // After 21 shares the first id is gone while the second is still readable.
    assertEquals("Shared image session is no longer available",
      call("getSharedImageDataUrl", "{\"shareId\":\"" + ids[0] + "\"}").getString("message"));
    assertTrue(call("getSharedImageDataUrl", "{\"shareId\":\"" + ids[1] + "\"}").has("dataUrl"));
  }

  @Test
  public void textIsReadFromTheSharedImage() throws Exception {
    host.launch(imageShare(file(picture("TEDDY BEAR"))));
    assertEquals("{\"text\":\"TEDDY BEAR\",\"blocks\":1}", call("recognizeSharedImageText", "{}").toString());
    host.deliver(textShare("No image https://toys.example/none"));
    // A current share without an image gives empty text and 0 blocks, not an error.
    assertEquals("{\"text\":\"\",\"blocks\":0}", call("recognizeSharedImageText", "{}").toString());
  }

  @Test
  public void textIsReadFromAnImageDataUrlAndBadOnesAreRejected() throws Exception {
    host.launch(AppRun.intent("{}"));
    String image = Base64.encodeToString(picture("PUZZLE"), Base64.NO_WRAP);
    assertEquals("PUZZLE", call("recognizeImageDataUrl", "{\"dataUrl\":\"data:image/png;base64," + image + "\"}").getString("text"));
    // Three refusals: a non-image type, an empty payload, and a payload that decodes to bytes that
    // are not an image, each with its own message.
    assertEquals("A valid image is required",
      call("recognizeImageDataUrl", "{\"dataUrl\":\"data:text/plain;base64," + image + "\"}").getString("message"));
    assertEquals("The image data could not be read",
      call("recognizeImageDataUrl", "{\"dataUrl\":\"data:image/png;base64,\"}").getString("message"));
    assertEquals("The image format could not be read",
      call("recognizeImageDataUrl", "{\"dataUrl\":\"data:image/png;base64,aGVsbG8gd29ybGQ=\"}").getString("message"));
  }

  @Test
  public void finishShareSessionAsksAndReturnToShoppingClosesTheApp() throws Exception {
    host.launch(textShare("Kite https://toys.example/kite"));
    String shareId = call("getInitialShare", "{}").getString("shareId");
    // The call stays open while the dialog asks, so host.call returns null until the user answers.
    assertNull(host.call("ShareReceiver", "finishShareSession", new JSONObject("{\"shareId\":\"" + shareId + "\"}")));
    host.tap("positive");
    assertEquals("{\"finished\":true,\"action\":\"return_to_shopping\"}",
      host.reply("ShareReceiver", "finishShareSession").getJSONObject("data").toString());
    // The positive answer finishes the activity as well as replying.
    assertTrue(host.activity().isFinishing());
  }

  @Test
  public void stayingAnsweringLateOrWithAStaleIdKeepsTheAppOpen() throws Exception {
    host.launch(textShare("Kite https://toys.example/kite"));
    String stay = "{\"finished\":false,\"action\":\"stay_in_little_gift_list\"}";
    String stale = "{\"finished\":false,\"action\":\"stale_share\"}";
    // Each round delivers a fresh share first, so the call without a shareId refers to the current
    // one; a negative answer and a touch outside both keep the app open.
    for (String answer : new String[] {"negative", "outside"}) {
      host.deliver(textShare("Ball https://toys.example/" + answer));
      host.call("ShareReceiver", "finishShareSession");
      host.tap(answer);
      assertEquals(stay, host.reply("ShareReceiver", "finishShareSession").getJSONObject("data").toString());
    }
    host.deliver(textShare("Drum https://toys.example/drum"));
    // An unknown id is answered stale at once, without a dialog.
    assertEquals(stale, call("finishShareSession", "{\"shareId\":\"unknown\"}").toString());
    // The dialog opens for the Drum share, but Bike arrives before the answer, so even a positive
    // tap answers stale and the app stays open.
    host.call("ShareReceiver", "finishShareSession");
    host.deliver(textShare("Bike https://toys.example/bike"));
    host.tap("positive");
    assertEquals(stale, host.reply("ShareReceiver", "finishShareSession").getJSONObject("data").toString());
    assertFalse(host.activity().isFinishing());
  }
}
