/*
 * Backs a PIN and biometric privacy lock for the web layer through plugin methods that each
 * resolve or reject one call. A PIN is stretched with PBKDF2 using a fresh random salt, and the
 * salt and hash are encrypted with an AES-GCM key held in the Android keystore before being
 * written to private preferences. Every PIN check goes through checkPin, which first enforces a
 * lockout whose delay grows after repeated failures and whose counters live in the same
 * preferences. Biometric unlock is offered only while a PIN exists and the enabled flag is set,
 * and clearLock wipes all preferences and the keystore key together.
 */
package com.evretro.littlegiftlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

@CapacitorPlugin(name = "AppSecurity")
public class AppSecurityPlugin extends Plugin {
  /**
   * All lock state, including the verifier, the biometric flag and the retry counters, shares this
   * one preferences file, which clearLock empties at once.
   */
  private static final String PREFS = "little_gift_list_security";
  private static final String PIN_SALT = "pin_salt";
  private static final String PIN_HASH = "pin_hash";
  /**
   * Holds the encrypted salt and hash; the two keys above are the older plain form, still read and
   * migrated by checkPin.
   */
  private static final String PIN_BLOB = "pin_verifier_v2";
  private static final String BIOMETRIC_ENABLED = "biometric_enabled";
  private static final String PIN_FAILED_ATTEMPTS = "pin_failed_attempts";
  private static final String PIN_BLOCKED_UNTIL = "pin_blocked_until";
  private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
  private static final String KEY_ALIAS = "little_gift_list_privacy_lock";
  /**
   * Upper bound on the lockout delay; retryDelayMillis would otherwise reach 64 seconds at its
   * largest step.
   */
  private static final long MAX_PIN_RETRY_DELAY_MS = 60_000L;
  private static final int ITERATIONS = 120000;
  private static final int KEY_LENGTH = 256;

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Either the encrypted blob or both legacy keys count as a PIN, so a lone legacy salt or hash is
   * ignored.
   */
  private boolean hasPin() {
    return prefs().contains(PIN_BLOB) || (prefs().contains(PIN_HASH) && prefs().contains(PIN_SALT));
  }

  /**
   * Only strong biometrics qualify, and any exception from the manager is treated as unavailable
   * rather than passed on.
   */
  private boolean biometricAvailable() {
    try {
      return BiometricManager.from(getContext()).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_STRONG
      ) == BiometricManager.BIOMETRIC_SUCCESS;
    } catch (Exception error) {
      return false;
    }
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("pinEnabled", hasPin());
    ret.put("biometricAvailable", biometricAvailable());
    // The stored flag is reported only while a PIN exists, because the biometric path requires
    // one.
    ret.put("biometricEnabled", hasPin() && prefs().getBoolean(BIOMETRIC_ENABLED, false));
    call.resolve(ret);
  }

  @PluginMethod
  public void setPin(PluginCall call) {
    // New PINs must be 6 to 8 digits, while checkPin accepts 4 to 8 when verifying an existing
    // one.
    String pin = call.getString("pin", "").trim();
    if (!pin.matches("\\d{6,8}")) {
      call.reject("PIN must be 6 to 8 digits.");
      return;
    }
    JSObject ret = new JSObject();
    // Replacing an existing PIN requires the current one; a wrong or locked-out attempt resolves
    // with saved false and the wait instead of rejecting.
    if (hasPin()) {
      PinCheck check = checkPin(call.getString("currentPin", "").trim());
      if (!check.verified) {
        ret.put("saved", false);
        ret.put("retryAfterMs", check.retryAfterMs);
        call.resolve(ret);
        return;
      }
    }
    try {
      // A new 16-byte salt is drawn each time, so storing the same PIN twice gives different
      // hashes.
      byte[] salt = new byte[16];
      new SecureRandom().nextBytes(salt);
      storePinVerifier(salt, hashPin(pin, salt));
      clearPinRetryState();
      ret.put("saved", true);
      ret.put("retryAfterMs", 0);
      call.resolve(ret);
    } catch (Exception error) {
      call.reject("PIN could not be saved.", error);
    }
  }

  @PluginMethod
  public void verifyPin(PluginCall call) {
    PinCheck check = checkPin(call.getString("pin", "").trim());
    JSObject ret = new JSObject();
    ret.put("verified", check.verified);
    ret.put("retryAfterMs", check.retryAfterMs);
    call.resolve(ret);
  }

  @PluginMethod
  public void setBiometricEnabled(PluginCall call) {
    // A null value reads as false, and turning the flag off needs no PIN check.
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    JSObject ret = new JSObject();
    if (enabled) {
      if (!hasPin() || !biometricAvailable()) {
        call.reject("Strong biometric unlock is not available.");
        return;
      }
      PinCheck check = checkPin(call.getString("pin", "").trim());
      if (!check.verified) {
        ret.put("enabled", false);
        ret.put("retryAfterMs", check.retryAfterMs);
        call.resolve(ret);
        return;
      }
    }
    // Reached for enabling only after a verified PIN and available strong biometrics.
    prefs().edit().putBoolean(BIOMETRIC_ENABLED, enabled).apply();
    ret.put("enabled", enabled);
    ret.put("retryAfterMs", 0);
    call.resolve(ret);
  }

  @PluginMethod
  public void authenticateBiometric(PluginCall call) {
    if (!hasPin() || !prefs().getBoolean(BIOMETRIC_ENABLED, false) || !biometricAvailable()) {
      JSObject ret = new JSObject();
      ret.put("authenticated", false);
      ret.put("reason", "unavailable");
      call.resolve(ret);
      return;
    }
    FragmentActivity activity = getActivity();
    Executor executor = ContextCompat.getMainExecutor(getContext());
    // The call stays open until one of these callbacks resolves it; cancelling or pressing the Use
    // PIN button arrives through onAuthenticationError, with its text as the reason.
    BiometricPrompt prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
      @Override
      public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        // A biometric success also clears the PIN failure count and any lockout.
        clearPinRetryState();
        JSObject ret = new JSObject();
        ret.put("authenticated", true);
        call.resolve(ret);
      }

      @Override
      public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        JSObject ret = new JSObject();
        ret.put("authenticated", false);
        ret.put("reason", errString.toString());
        call.resolve(ret);
      }
    });
    BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
      .setTitle("Unlock Little Gift List")
      .setSubtitle("Keep surprise gifts private")
      .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
      .setNegativeButtonText("Use PIN")
      .build();
    // Showing the prompt is posted to the UI thread, where it has to run.
    activity.runOnUiThread(() -> prompt.authenticate(info));
  }

  @PluginMethod
  public void clearLock(PluginCall call) {
    JSObject ret = new JSObject();
    // With no PIN set, the lock clears without any check.
    if (hasPin()) {
      PinCheck check = checkPin(call.getString("pin", "").trim());
      if (!check.verified) {
        ret.put("cleared", false);
        ret.put("retryAfterMs", check.retryAfterMs);
        call.resolve(ret);
        return;
      }
    }
    // Clearing the whole file also drops the biometric flag and the retry counters.
    prefs().edit().clear().apply();
    try {
      // Keystore errors are ignored, so the call still reports cleared even if the key remains.
      KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
      ks.load(null);
      if (ks.containsAlias(KEY_ALIAS)) {
        ks.deleteEntry(KEY_ALIAS);
      }
    } catch (Exception ignored) {
    }
    ret.put("cleared", true);
    ret.put("retryAfterMs", 0);
    call.resolve(ret);
  }

  private PinCheck checkPin(String pin) {
    // The lockout is checked first, so while it lasts nothing is hashed and no further attempt is
    // counted.
    long retryAfterMs = retryAfterMillis();
    if (retryAfterMs > 0) {
      return new PinCheck(false, retryAfterMs);
    }
    // Malformed input counts as a failed attempt, just like a wrong PIN.
    if (!pin.matches("\\d{4,8}")) {
      return new PinCheck(false, recordFailedPinAttempt());
    }
    try {
      PinVerifier verifier = readPinVerifier();
      // isEqual compares the whole arrays; a null verifier, from a missing or malformed blob,
      // fails like a wrong PIN.
      boolean verified = verifier != null && MessageDigest.isEqual(verifier.hash, hashPin(pin, verifier.salt));
      // Migrate a legacy plain-text verifier into the encrypted form.
      if (verified && verifier.legacy) {
        // Re-encrypting writes the blob and removes the plain keys, so this happens once per
        // legacy PIN.
        storePinVerifier(verifier.salt, verifier.hash);
      }
      if (verified) {
        clearPinRetryState();
        return new PinCheck(true, 0);
      }
      return new PinCheck(false, recordFailedPinAttempt());
    } catch (Exception ignored) {
      return new PinCheck(false, 0);
    }
  }

  private long retryAfterMillis() {
    // A missing entry reads as 0 and a deadline already passed gives 0, so only a future deadline
    // yields a wait.
    long blockedUntil = prefs().getLong(PIN_BLOCKED_UNTIL, 0);
    return Math.max(0, blockedUntil - System.currentTimeMillis());
  }

  private long recordFailedPinAttempt() {
    // A negative stored count is treated as 0 before this attempt is added.
    int failedAttempts = Math.max(0, prefs().getInt(PIN_FAILED_ATTEMPTS, 0)) + 1;
    long delayMs = retryDelayMillis(failedAttempts);
    SharedPreferences.Editor editor = prefs().edit().putInt(PIN_FAILED_ATTEMPTS, failedAttempts);
    if (delayMs > 0) {
      editor.putLong(PIN_BLOCKED_UNTIL, System.currentTimeMillis() + delayMs);
    } else {
      // With no delay the old deadline is removed so it cannot outlast the count.
      editor.remove(PIN_BLOCKED_UNTIL);
    }
    editor.apply();
    return delayMs;
  }

  /**
   * Attempts 1 to 3 give no delay; from the fourth the delay doubles from one second: 4 gives
   * 1000, 5 gives 2000, 9 gives 32000, and 10 shifts by 6 to 64000, capped to 60000. The step
   * stops at 6, so later attempts stay at 60000.
   */
  private long retryDelayMillis(int failedAttempts) {
    if (failedAttempts <= 3) {
      return 0;
    }
    int step = Math.min(failedAttempts - 4, 6);
    return Math.min(MAX_PIN_RETRY_DELAY_MS, 1000L << step);
  }

  private void clearPinRetryState() {
    prefs().edit().remove(PIN_FAILED_ATTEMPTS).remove(PIN_BLOCKED_UNTIL).apply();
  }

  private void storePinVerifier(byte[] salt, byte[] hash) throws Exception {
    // Plain text is the base64 salt and base64 hash joined by a colon; base64 output has no colon,
    // so the split on read is unambiguous.
    byte[] verifier = (
      Base64.encodeToString(salt, Base64.NO_WRAP) +
      ":" +
      Base64.encodeToString(hash, Base64.NO_WRAP)
    ).getBytes(StandardCharsets.UTF_8);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the cipher picks one at init; it is read back below and stored in the
    // blob.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateStorageKey());
    byte[] encrypted = cipher.doFinal(verifier);
    // Blob layout is the tag v2, then the base64 IV, then the base64 ciphertext, separated by
    // colons.
    String blob =
      "v2:" +
      Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) +
      ":" +
      Base64.encodeToString(encrypted, Base64.NO_WRAP);
    // Writing the blob removes the plain salt and hash in the same edit.
    prefs().edit().putString(PIN_BLOB, blob).remove(PIN_SALT).remove(PIN_HASH).apply();
  }

  private PinVerifier readPinVerifier() throws Exception {
    // An empty blob falls through to the legacy keys.
    String encrypted = prefs().getString(PIN_BLOB, "");
    if (!encrypted.isEmpty()) {
      String[] parts = encrypted.split(":", 3);
      // A wrong prefix or field count returns null, which checkPin treats as a wrong PIN.
      if (parts.length != 3 || !"v2".equals(parts[0])) {
        return null;
      }
      byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
      byte[] encryptedBytes = Base64.decode(parts[2], Base64.NO_WRAP);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Decrypts with the stored IV and a 128-bit tag; a changed blob or a different key makes
      // doFinal throw, which checkPin turns into an unverified result.
      cipher.init(Cipher.DECRYPT_MODE, getOrCreateStorageKey(), new GCMParameterSpec(128, iv));
      String verifier = new String(cipher.doFinal(encryptedBytes), StandardCharsets.UTF_8);
      String[] verifierParts = verifier.split(":", 2);
      if (verifierParts.length != 2) {
        return null;
      }
      return new PinVerifier(
        Base64.decode(verifierParts[0], Base64.NO_WRAP),
        Base64.decode(verifierParts[1], Base64.NO_WRAP),
        false
      );
    }

    // Legacy values come back with legacy set, so checkPin re-encrypts them after a match.
    String legacySalt = prefs().getString(PIN_SALT, "");
    String legacyHash = prefs().getString(PIN_HASH, "");
    if (legacySalt.isEmpty() || legacyHash.isEmpty()) {
      return null;
    }
    return new PinVerifier(
      Base64.decode(legacySalt, Base64.NO_WRAP),
      Base64.decode(legacyHash, Base64.NO_WRAP),
      true
    );
  }

  /**
   * Reuses the keystore AES key when present, else generates one for GCM without padding; if the
   * key was deleted while a blob remains, a new key is made and the old blob no longer decrypts.
   */
  private SecretKey getOrCreateStorageKey() throws Exception {
    KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
    ks.load(null);
    if (ks.containsAlias(KEY_ALIAS)) {
      return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
    }
    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build();
    keyGenerator.init(spec);
    return keyGenerator.generateKey();
  }

  /**
   * Derives 32 bytes with PBKDF2 over 120000 iterations; the SHA-1 variant is used only when the
   * SHA-256 factory cannot be obtained, and which one produced a stored hash is not recorded.
   */
  private byte[] hashPin(String pin, byte[] salt) throws Exception {
    PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
    SecretKeyFactory factory;
    try {
      factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
    } catch (Exception ignored) {
      factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
    }
    return factory.generateSecret(spec).getEncoded();
  }

  /**
   * Decoded salt and hash; legacy marks values read from the plain preference keys.
   */
  private static class PinVerifier {
    final byte[] salt;
    final byte[] hash;
    final boolean legacy;

    PinVerifier(byte[] salt, byte[] hash, boolean legacy) {
      this.salt = salt;
      this.hash = hash;
      this.legacy = legacy;
    }
  }

  /**
   * Outcome of one PIN check; retryAfterMs is the wait in milliseconds, 0 when none applies.
   */
  private static class PinCheck {
    final boolean verified;
    final long retryAfterMs;

    PinCheck(boolean verified, long retryAfterMs) {
      this.verified = verified;
      this.retryAfterMs = retryAfterMs;
    }
  }
}
