/*
 * Turns Android single and multiple send intents into a JavaScript payload for a Capacitor plugin,
 * gathering text, HTML, clip items and stream URIs, pulling out http(s) URLs with a regex, and
 * tagging each share with a random id. The launch share is read through getInitialShare, and later
 * shares arrive through the "shareReceived" event. The web side can then fetch the share's first
 * stream as a base64 data URL, or run ML Kit text recognition on that stream or on a data URL it
 * supplies. The current id, the active flag, the pending payload and a bounded, insertion-ordered
 * map from share id to image URI are shared by these calls. finishShareSession shows a dialog and
 * clears the session only while the given id still matches the current one.
 */
package com.evretro.littlegiftlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "ShareReceiver")
public class ShareReceiverPlugin extends Plugin {
    /**
     * rememberShareSession keeps at most this many ids, so the 21st share evicts the first, and
     * image calls that pass the first id then reject.
     */
    private static final int MAX_TRACKED_SHARE_SESSIONS = 20;
    /**
     * Caps both the raw bytes read from a shared stream and the decoded bytes of a data URL at
     * 10485760 bytes.
     */
    private static final int MAX_SHARED_IMAGE_BYTES = 10 * 1024 * 1024;
    /**
     * Matches a scheme followed by a run of characters that are not whitespace, quotes or angle
     * brackets. Trailing punctuation is stripped afterwards by cleanUrl.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s\\\"'<>]+", Pattern.CASE_INSENSITIVE);

    // Share intents arrive on the UI thread and plugin calls on Capacitor's plugin thread, so the
    // session state below is read and written only in synchronized methods.
    private JSObject pendingShare;
    /**
     * The map keeps insertion order, so its first key is always the oldest session. The value is
     * an empty string when the share carried no stream.
     */
    private final LinkedHashMap<String, String> sharedImageUrisByShareId = new LinkedHashMap<>();
    /**
     * This is true from the moment a share is received until its prompt completes. While it is
     * false, finishShareSession and completeSharePrompt answer with "stale_share".
     */
    private boolean shareSessionActive = false;
    /**
     * Holds the first stream URI of the most recently parsed intent. Image calls that pass no
     * shareId fall back to it.
     */
    private String pendingImageUri = "";
    /**
     * Only a prompt for this id can finish a session. Every successful parse replaces it.
     */
    private String currentShareId = "";

    @Override
    public synchronized void load() {
        // parseShareIntent returns null for non-send actions and for empty shares, which leaves
        // the session inactive.
        Intent intent = getActivity().getIntent();
        pendingShare = parseShareIntent(intent);
        shareSessionActive = pendingShare != null;
    }

    @PluginMethod
    public synchronized void getInitialShare(PluginCall call) {
        // A pending payload may also come from handleOnNewIntent, so this call can return a share
        // that arrived after launch.
        if (pendingShare != null) {
            shareSessionActive = true;
        }
        // The payload is consumed: the first call returns it, and later calls get an empty object
        // until another share is parsed.
        JSObject result = pendingShare == null ? new JSObject() : pendingShare;
        pendingShare = null;
        call.resolve(result);
    }

    @PluginMethod
    public void getSharedImageDataUrl(PluginCall call) {
        // A null result means resolveSharedImageUri has already rejected the call. An empty string
        // means the share had no image, and the caller gets an empty object.
        String imageUri = resolveSharedImageUri(call);
        if (imageUri == null) {
            return;
        }
        if (imageUri.isEmpty()) {
            call.resolve(new JSObject());
            return;
        }

        try {
            Uri uri = Uri.parse(imageUri);
            ContentResolver resolver = getContext().getContentResolver();
            String mimeType = resolver.getType(uri);
            // A null or non-image type from the resolver falls back to image/jpeg, so the data URL
            // always carries an image MIME type.
            if (mimeType == null || !mimeType.startsWith("image/")) {
                mimeType = "image/jpeg";
            }

            try (InputStream inputStream = resolver.openInputStream(uri);
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                if (inputStream == null) {
                    call.resolve(new JSObject());
                    return;
                }

                byte[] buffer = new byte[8192];
                int read;
                int total = 0;
                while ((read = inputStream.read(buffer)) != -1) {
                    total += read;
                    // The size is checked before each write, so the buffer never holds more than
                    // the cap. An image of exactly 10485760 bytes is still accepted.
                    if (total > MAX_SHARED_IMAGE_BYTES) {
                        call.reject("Shared image is too large to import");
                        return;
                    }
                    outputStream.write(buffer, 0, read);
                }

                // NO_WRAP keeps the base64 on one line, as a data URL needs.
                String encoded = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
                JSObject result = new JSObject();
                result.put("mimeType", mimeType);
                result.put("dataUrl", "data:" + mimeType + ";base64," + encoded);
                call.resolve(result);
            }
        } catch (Exception error) {
            call.reject("Couldn't read the shared image", error);
        }
    }

    @PluginMethod
    public void recognizeSharedImageText(PluginCall call) {
        String imageUri = resolveSharedImageUri(call);
        if (imageUri == null) {
            return;
        }
        // With no image, the call resolves with the same shape as a successful recognition: empty
        // text and zero blocks.
        if (imageUri.isEmpty()) {
            JSObject result = new JSObject();
            result.put("text", "");
            result.put("blocks", 0);
            call.resolve(result);
            return;
        }

        try {
            Uri uri = Uri.parse(imageUri);
            // fromFilePath reads the content URI directly. No bitmap is owned here, so null is
            // passed and nothing is recycled.
            recognizeImage(InputImage.fromFilePath(getContext(), uri), null, call);
        } catch (Exception error) {
            call.reject("Couldn't read text from the shared image", error);
        }
    }

    @PluginMethod
    public void recognizeImageDataUrl(PluginCall call) {
        String dataUrl = call.getString("dataUrl");
        if (dataUrl == null || !dataUrl.startsWith("data:image/")) {
            call.reject("A valid image is required");
            return;
        }
        // This cheap check on the string length runs before decoding. Base64 grows data by about
        // 4/3, so the decoded size is checked again against the byte cap.
        if (dataUrl.length() > 20 * 1024 * 1024) {
            call.reject("Image is too large to read safely");
            return;
        }

        try {
            int commaIndex = dataUrl.indexOf(',');
            // The comma separates the data URL header from its payload. A comma in the last
            // position means the payload is empty.
            if (commaIndex < 0 || commaIndex == dataUrl.length() - 1) {
                call.reject("The image data could not be read");
                return;
            }

            // DEFAULT accepts line breaks in the input. Malformed base64 throws
            // IllegalArgumentException, which the catch below turns into a rejection.
            byte[] bytes = Base64.decode(dataUrl.substring(commaIndex + 1), Base64.DEFAULT);
            if (bytes.length == 0 || bytes.length > MAX_SHARED_IMAGE_BYTES) {
                call.reject("Image is too large to read safely");
                return;
            }
            // decodeByteArray returns null for formats it cannot decode.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                call.reject("The image format could not be read");
                return;
            }
            // Rotation 0 treats the bitmap as upright. The bitmap is passed along so it is
            // recycled once recognition ends.
            recognizeImage(
                InputImage.fromBitmap(bitmap, 0),
                bitmap,
                call
            );
        } catch (Exception error) {
            call.reject("Couldn't read text from the image", error);
        }
    }

    /**
     * Recognition runs asynchronously, so the call is settled later from a listener. A new
     * recognizer is created for each request and closed in both the success and the failure path.
     */
    private void recognizeImage(InputImage image, Bitmap bitmapToRecycle, PluginCall call) {
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        recognizer.process(image)
            .addOnSuccessListener(text -> {
                JSObject result = new JSObject();
                result.put("text", text.getText() != null ? text.getText().trim() : "");
                result.put("blocks", text.getTextBlocks().size());
                call.resolve(result);
                // The text and block count are copied into the result before the recognizer is
                // closed and the bitmap recycled.
                recognizer.close();
                if (bitmapToRecycle != null && !bitmapToRecycle.isRecycled()) {
                    bitmapToRecycle.recycle();
                }
            })
            .addOnFailureListener(error -> {
                recognizer.close();
                if (bitmapToRecycle != null && !bitmapToRecycle.isRecycled()) {
                    bitmapToRecycle.recycle();
                }
                call.reject("Couldn't read text from the image", error);
            });
    }

    @PluginMethod
    public synchronized void finishShareSession(PluginCall call) {
        // A blank or missing shareId falls back to the current session.
        String shareId = cleanShareId(call.getString("shareId"));
        if (shareId.isEmpty()) {
            shareId = currentShareId;
        }
        // With no id, no active session or a different current id, the call answers "stale_share".
        // The stale id's image entry is also dropped, so later image calls with that id reject.
        if (shareId.isEmpty() || !shareSessionActive || !shareId.equals(currentShareId)) {
            if (!shareId.isEmpty()) {
                sharedImageUrisByShareId.remove(shareId);
            }
            JSObject stale = new JSObject();
            stale.put("finished", false);
            stale.put("action", "stale_share");
            call.resolve(stale);
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Unable to finish the share session");
            return;
        }

        // This copy is effectively final, so the dialog lambdas can capture it.
        String promptShareId = shareId;
        // The dialog is built on the UI thread. The plugin call stays unresolved until a button is
        // pressed or the dialog is cancelled, and cancelling by back press or an outside touch
        // counts as staying.
        activity.runOnUiThread(() -> {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Added to Little Gift List")
                .setMessage("What would you like to do next?")
                .setPositiveButton("Return to shopping", (clickedDialog, which) ->
                    completeSharePrompt(activity, call, promptShareId, true))
                .setNegativeButton("Stay in Little Gift List", (clickedDialog, which) ->
                    completeSharePrompt(activity, call, promptShareId, false))
                .setOnCancelListener((canceledDialog) ->
                    completeSharePrompt(activity, call, promptShareId, false))
                .setCancelable(true)
                .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        });
    }

    private synchronized void completeSharePrompt(Activity activity, PluginCall call, String shareId, boolean finished) {
        // The id is checked again because a new share may have replaced currentShareId while the
        // dialog was open.
        if (!shareSessionActive || !shareId.equals(currentShareId)) {
            sharedImageUrisByShareId.remove(shareId);
            JSObject stale = new JSObject();
            stale.put("finished", false);
            stale.put("action", "stale_share");
            call.resolve(stale);
            return;
        }

        // The session is cleared before resolving, so any later finish or image call for this id
        // is treated as stale or rejected.
        clearCurrentShareSession(shareId);
        JSObject result = new JSObject();
        result.put("finished", finished);
        result.put("action", finished ? "return_to_shopping" : "stay_in_little_gift_list");
        call.resolve(result);
        // The activity is closed, after resolving, only when the user chose to return to shopping.
        if (finished) {
            activity.finish();
        }
    }

    /**
     * Its only caller is completeSharePrompt, which holds the lock. Removing the map entry makes
     * later image calls with this id reject.
     */
    private void clearCurrentShareSession(String shareId) {
        sharedImageUrisByShareId.remove(shareId);
        shareSessionActive = false;
        pendingShare = null;
        pendingImageUri = "";
        currentShareId = "";
    }

    @Override
    protected synchronized void handleOnNewIntent(Intent intent) {
        // Parsing a new share replaces currentShareId and pendingImageUri, so a dialog still open
        // for an older share resolves as stale.
        JSObject payload = parseShareIntent(intent);
        if (payload == null) {
            return;
        }

        shareSessionActive = true;
        pendingShare = payload;
        // The final true asks Capacitor to hold the event until a listener is registered.
        notifyListeners("shareReceived", payload, true);
    }

    /**
     * pendingImageUri is overwritten for every send intent, even when the method later returns
     * null because nothing usable was found.
     */
    private JSObject parseShareIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        String action = intent.getAction();
        boolean shouldParse =
            Intent.ACTION_SEND.equals(action) ||
            Intent.ACTION_SEND_MULTIPLE.equals(action);
        if (!shouldParse) {
            return null;
        }

        CharSequence intentTitle = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        CharSequence extraText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String htmlText = intent.getStringExtra(Intent.EXTRA_HTML_TEXT);
        String sharedImageUrl = "";
        // The keys are tried in order, and the first non-blank value wins. An exception on any one
        // key is ignored, and the next key is tried.
        String[] imageUrlKeys = {"imgUrl", "imageUrl", "image_url", "productImageUrl"};
        for (String imageUrlKey : imageUrlKeys) {
            try {
                String value = intent.getStringExtra(imageUrlKey);
                if (value != null && !value.trim().isEmpty()) {
                    sharedImageUrl = value.trim();
                    break;
                }
            } catch (Exception ignored) {}
        }

        ArrayList<String> clipTexts = new ArrayList<>();
        ArrayList<String> clipHtmlTexts = new ArrayList<>();
        ArrayList<String> clipUris = new ArrayList<>();
        ArrayList<String> streamUris = new ArrayList<>();

        // EXTRA_TEXT is added first, so it becomes bestText ahead of any clip item text.
        addText(clipTexts, extraText);
        addText(clipHtmlTexts, htmlText);

        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<CharSequence> texts = intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT);
            if (texts != null) {
                for (CharSequence text : texts) {
                    addText(clipTexts, text);
                }
            }
        }

        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            // Each clip item can add text, HTML and a URI. Duplicates are skipped, and first-seen
            // order is kept.
            for (int index = 0; index < clipData.getItemCount(); index += 1) {
                ClipData.Item item = clipData.getItemAt(index);
                addText(clipTexts, item.getText());
                addText(clipHtmlTexts, item.getHtmlText());
                if (item.getUri() != null) {
                    addUnique(clipUris, item.getUri().toString());
                }
            }
        }

        try {
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                // Stream extras are read as a list for multiple sends and as a single Uri
                // otherwise. A failure here leaves streamUris empty.
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null) {
                    for (Uri uri : uris) {
                        if (uri != null) {
                            addUnique(streamUris, uri.toString());
                        }
                    }
                }
            } else {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    addUnique(streamUris, uri.toString());
                }
            }
        } catch (Exception ignored) {
            // Extra streams are optional for text shares.
        }

        Uri intentData = intent.getData();
        if (intentData != null) {
            addUnique(clipUris, intentData.toString());
        }
        // The first stream URI is the session's image. For example, with two streams only the
        // first can be fetched or recognized.
        pendingImageUri = streamUris.isEmpty() ? "" : streamUris.get(0);

        String bestText = clipTexts.isEmpty() ? "" : clipTexts.get(0);
        String title = intentTitle != null ? intentTitle.toString() : "";
        // A blank subject falls back to EXTRA_TITLE.
        String product = subject != null && !subject.trim().isEmpty() ? subject : title;

        // The set removes duplicates and keeps first-found order: best text, HTML, subject, title,
        // each clip text, each clip HTML, then the http(s) clip URIs. bestUrl is the first entry.
        Set<String> urls = new LinkedHashSet<>();
        collectUrls(urls, bestText);
        collectUrls(urls, htmlText);
        collectUrls(urls, subject);
        collectUrls(urls, title);
        for (String value : clipTexts) {
            collectUrls(urls, value);
        }
        for (String value : clipHtmlTexts) {
            collectUrls(urls, value);
        }
        for (String value : clipUris) {
            if (value.startsWith("http://") || value.startsWith("https://")) {
                urls.add(cleanUrl(value));
            }
        }

        String bestUrl = urls.isEmpty() ? "" : urls.iterator().next();
        // A share is dropped only when it has no product name, text, URL or stream.
        if (product.isEmpty() && bestText.isEmpty() && bestUrl.isEmpty() && streamUris.isEmpty()) {
            return null;
        }

        // Each accepted share gets a fresh random id, which becomes the current id and is
        // registered with its image URI.
        String shareId = UUID.randomUUID().toString();
        currentShareId = shareId;
        rememberShareSession(shareId, pendingImageUri);

        JSObject shared = new JSObject();
        shared.put("shareId", shareId);
        shared.put("title", product);
        shared.put("subject", subject == null ? "" : subject);
        shared.put("intentTitle", title);
        shared.put("text", bestText);
        // "share" repeats "text", and "sharedUrl" repeats "url", carrying the same values.
        shared.put("share", bestText);
        shared.put("htmlText", htmlText == null ? "" : htmlText);
        shared.put("url", bestUrl);
        shared.put("sharedUrl", bestUrl);
        shared.put("urls", new JSArray(urls));
        shared.put("clipTexts", new JSArray(clipTexts));
        shared.put("clipHtmlTexts", new JSArray(clipHtmlTexts));
        shared.put("clipUris", new JSArray(clipUris));
        shared.put("streamUris", new JSArray(streamUris));
        shared.put("action", action == null ? "" : action);
        // text/plain is reported when the intent declares no type.
        shared.put("mimeType", intent.getType() == null ? "text/plain" : intent.getType());
        shared.put("receivedAt", System.currentTimeMillis());
        shared.put("sharedImageUrl", sharedImageUrl);
        return shared;
    }

    private void rememberShareSession(String shareId, String imageUri) {
        // Putting an existing id keeps its place in the map, while a new id goes to the end, so
        // eviction always removes from the head.
        sharedImageUrisByShareId.put(shareId, imageUri == null ? "" : imageUri);
        while (sharedImageUrisByShareId.size() > MAX_TRACKED_SHARE_SESSIONS) {
            String oldestShareId = sharedImageUrisByShareId.keySet().iterator().next();
            sharedImageUrisByShareId.remove(oldestShareId);
        }
    }

    /**
     * An empty id resolves to the latest share's image. An unknown id rejects the call and returns
     * null, so callers must stop at null.
     */
    private synchronized String resolveSharedImageUri(PluginCall call) {
        String shareId = cleanShareId(call.getString("shareId"));
        if (shareId.isEmpty()) {
            return pendingImageUri == null ? "" : pendingImageUri;
        }

        if (!sharedImageUrisByShareId.containsKey(shareId)) {
            call.reject("Shared image session is no longer available");
            return null;
        }

        String imageUri = sharedImageUrisByShareId.get(shareId);
        return imageUri == null ? "" : imageUri;
    }

    private String cleanShareId(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Text is trimmed first, and blank values are skipped.
     */
    private void addText(ArrayList<String> outValues, CharSequence value) {
        if (value == null) {
            return;
        }
        String text = value.toString().trim();
        if (!text.isEmpty()) {
            addUnique(outValues, text);
        }
    }

    /**
     * Lookup is a linear scan, which keeps the first occurrence and its position.
     */
    private void addUnique(ArrayList<String> outValues, String value) {
        if (value == null || value.isEmpty() || outValues.contains(value)) {
            return;
        }
        outValues.add(value);
    }

    private void collectUrls(Set<String> outUrls, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }

        Matcher matcher = URL_PATTERN.matcher(value);
        while (matcher.find()) {
            outUrls.add(cleanUrl(matcher.group()));
        }
    }

    private String cleanUrl(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("[)\\]\\}.,;:!]+$", "");
    }
}
