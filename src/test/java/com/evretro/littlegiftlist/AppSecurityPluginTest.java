/*
 * Tests the AppSecurity plugin as the web layer sees it, through AppHost's bridge calls. Each test
 * makes a fresh host, launches the launcher intent and checks the JSON replies. It also reads the
 * plugin's SharedPreferences file and the AndroidKeyStore directly to see what was stored or
 * wiped. The clock and the biometric sensor are driven through AppHost, so lockout waits and
 * prompt answers happen only when a test moves them.
 */
package com.evretro.littlegiftlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSecurityPluginTest {
  /**
   * The key alias these tests expect the plugin to use; keyStored checks it to see whether a lock
   * key exists.
   */
  private static final String KEY_ALIAS = "little_gift_list_privacy_lock";
  private AppHost host;

  @Before
  public void start() throws Exception {
    host = new AppHost();
    host.launch(AppRun.intent("{}"));
  }

  private JSONObject call(String method, String options) throws Exception {
    // Only for methods that answer at once: a call left open returns null and getBoolean would
    // throw, so prompt-driven calls use host.call and host.reply instead.
    JSONObject reply = host.call("AppSecurity", method, new JSONObject(options));
    return reply.getBoolean("success") ? reply.getJSONObject("data") : reply.getJSONObject("error");
  }

  private String verify(String pin) throws Exception {
    JSONObject result = call("verifyPin", "{\"pin\":\"" + pin + "\"}");
    // Squeezes a result into "verified/retryAfterMs"; for example "false/1000" means a wrong PIN
    // and a one-second wait before the next check.
    return result.getBoolean("verified") + "/" + result.getLong("retryAfterMs");
  }

  private SharedPreferences prefs() {
    return host.context().getSharedPreferences("little_gift_list_security", Context.MODE_PRIVATE);
  }

  private boolean keyStored() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // A KeyStore must be loaded before containsAlias can be asked; the null argument loads it with
    // no parameters.
    keyStore.load(null);
    return keyStore.containsAlias(KEY_ALIAS);
  }

  @Test
  public void getStatusReportsPinBiometricsAndTheFlag() throws Exception {
    assertEquals("{\"pinEnabled\":false,\"biometricAvailable\":true,\"biometricEnabled\":false}",
      call("getStatus", "{}").toString());
    call("setPin", "{\"pin\":\"123456\"}");
    call("setBiometricEnabled", "{\"enabled\":true,\"pin\":\"123456\"}");
    // Switching the sensor off after enabling shows that availability and the stored flag are
    // reported apart: biometricAvailable goes false while biometricEnabled stays true.
    host.sensor(false);
    assertEquals("{\"pinEnabled\":true,\"biometricAvailable\":false,\"biometricEnabled\":true}",
      call("getStatus", "{}").toString());
  }

  @Test
  public void setPinSavesAFirstPinAndReplacingItNeedsTheCurrentOne() throws Exception {
    assertTrue(call("setPin", "{\"pin\":\"123456\"}").getBoolean("saved"));
    // A wrong currentPin is refused with saved false rather than with an error, and the first PIN
    // stays in force until the right one is given.
    assertFalse(call("setPin", "{\"pin\":\"654321\",\"currentPin\":\"111111\"}").getBoolean("saved"));
    assertTrue(call("setPin", "{\"pin\":\"654321\",\"currentPin\":\"123456\"}").getBoolean("saved"));
    assertEquals("true/0", verify("654321"));
    assertEquals("false/0", verify("123456"));
  }

  @Test
  public void newPinsMustHaveSixToEightDigits() throws Exception {
    for (String pin : new String[] {"12345", "123456789", "12a456", ""}) {
      assertEquals("PIN must be 6 to 8 digits.", call("setPin", "{\"pin\":\"" + pin + "\"}").getString("message"));
    }
    // The spaces around the digits are dropped before the 6-to-8 digit check, since verify then
    // passes with the bare digits.
    assertTrue(call("setPin", "{\"pin\":\" 12345678 \"}").getBoolean("saved"));
    assertEquals("true/0", verify("12345678"));
  }

  @Test
  public void verifyPinChecksThePinAndCountsFailures() throws Exception {
    call("setPin", "{\"pin\":\"123456\"}");
    assertEquals("true/0", verify("123456"));
    // Traced: this is failure 1, "12" is failure 2 even though too short, the first 999999 is
    // failure 3, and the repeat is failure 4, the first to wait 1000 ms.
    assertEquals("false/0", verify("123457"));
    assertEquals("false/0", verify("12"));
    assertEquals("false/0", verify("999999"));
    assertEquals("false/1000", verify("999999"));
  }

  @Test
  public void lockoutDoublesFromTheFourthFailureStopsAtAMinuteAndSuccessClearsIt() throws Exception {
    call("setPin", "{\"pin\":\"123456\"}");
    for (int failure = 1; failure <= 3; failure++) {
      assertEquals("false/0", verify("000000"));
    }
    // Waits after failures 4 to 11: 1000 ms doubles each time to 32000, then the next doubling
    // (64000) is capped at 60000.
    long[] waits = {1000, 2000, 4000, 8000, 16000, 32000, 60000, 60000};
    for (long wait : waits) {
      assertEquals("false/" + wait, verify("000000"));
      // While locked out even the right PIN is not checked, and nothing is counted.
      host.waitMs(wait - 100);
      assertEquals("false/100", verify("123456"));
      host.waitMs(100);
    }
    // After the last wait the right PIN passes and clears the count, so three more failures again
    // give no wait.
    assertEquals("true/0", verify("123456"));
    for (int failure = 1; failure <= 3; failure++) {
      assertEquals("false/0", verify("000000"));
    }
  }

  @Test
  public void legacyPlainVerifierStillVerifiesAndIsRewrittenEncrypted() throws Exception {
    // Builds the older stored form: a PBKDF2WithHmacSHA256 hash of 120000 rounds and 256 bits,
    // with salt and hash stored as unwrapped Base64 under pin_salt and pin_hash.
    byte[] salt = "0123456789abcdef".getBytes();
    byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
      .generateSecret(new PBEKeySpec("246810".toCharArray(), salt, 120000, 256)).getEncoded();
    prefs().edit()
      .putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
      .putString("pin_hash", Base64.encodeToString(hash, Base64.NO_WRAP))
      .commit();
    assertTrue(call("getStatus", "{}").getBoolean("pinEnabled"));
    // A wrong PIN against the old form neither passes nor rewrites it.
    assertEquals("false/0", verify("135790"));
    assertFalse(prefs().contains("pin_verifier_v2"));
    // Only a right PIN moves the old form over: both old keys go and pin_verifier_v2 appears.
    assertEquals("true/0", verify("246810"));
    assertFalse(prefs().contains("pin_salt") || prefs().contains("pin_hash"));
    assertTrue(prefs().contains("pin_verifier_v2"));
    assertEquals("true/0", verify("246810"));
  }

  @Test
  public void storedVerifierIsEncryptedAndATamperedOneFailsLikeAWrongPin() throws Exception {
    call("setPin", "{\"pin\":\"123456\"}");
    // After setPin the verifier is the file's only entry.
    assertEquals(1, prefs().getAll().size());
    String blob = prefs().getString("pin_verifier_v2", "");
    assertTrue(blob.startsWith("v2:"));
    assertFalse(blob.contains("123456"));
    // Flips one character ten from the end, to B if it was A and to A otherwise, so the blob
    // always changes.
    int at = blob.length() - 10;
    String tampered = blob.substring(0, at) + (blob.charAt(at) == 'A' ? 'B' : 'A') + blob.substring(at + 1);
    prefs().edit().putString("pin_verifier_v2", tampered).commit();
    assertEquals("false/0", verify("123456"));
    // A blob with a different version prefix is refused too; this is failure 2, still short of the
    // lockout that starts at failure 4.
    prefs().edit().putString("pin_verifier_v2", "v1:" + blob.substring(3)).commit();
    assertEquals("false/0", verify("123456"));
    // Putting the first blob back verifies again, so the failed reads left the key intact.
    prefs().edit().putString("pin_verifier_v2", blob).commit();
    assertEquals("true/0", verify("123456"));
  }

  @Test
  public void setBiometricEnabledNeedsPinStrongBiometricsAndTheRightPin() throws Exception {
    String enable = "{\"enabled\":true,\"pin\":\"123456\"}";
    // Before any PIN is set, enabling is refused with the availability message even though the
    // sensor is present.
    assertEquals("Strong biometric unlock is not available.", call("setBiometricEnabled", enable).getString("message"));
    call("setPin", "{\"pin\":\"123456\"}");
    host.sensor(false);
    assertEquals("Strong biometric unlock is not available.", call("setBiometricEnabled", enable).getString("message"));
    host.sensor(true);
    // A wrong PIN gives enabled false rather than an error; turning biometrics off at 534 needs no
    // PIN.
    assertFalse(call("setBiometricEnabled", "{\"enabled\":true,\"pin\":\"000000\"}").getBoolean("enabled"));
    assertTrue(call("setBiometricEnabled", enable).getBoolean("enabled"));
    assertFalse(call("setBiometricEnabled", "{\"enabled\":false}").getBoolean("enabled"));
    assertFalse(call("getStatus", "{}").getBoolean("biometricEnabled"));
  }

  @Test
  public void authenticateBiometricAnswersWithTheSensorsResult() throws Exception {
    assertEquals("unavailable", call("authenticateBiometric", "{}").getString("reason"));
    call("setPin", "{\"pin\":\"123456\"}");
    call("setBiometricEnabled", "{\"enabled\":true,\"pin\":\"123456\"}");
    verify("000000");
    verify("000000");
    // The reply stays open while the prompt is on screen, so host.call returns null and the answer
    // is read later with host.reply.
    assertNull(host.call("AppSecurity", "authenticateBiometric"));
    host.biometric(true, 0, "");
    assertTrue(host.reply("AppSecurity", "authenticateBiometric").getJSONObject("data").getBoolean("authenticated"));
    // The success cleared the two failures: three more give no wait yet.
    for (int failure = 1; failure <= 3; failure++) {
      assertEquals("false/0", verify("000000"));
    }
    host.call("AppSecurity", "authenticateBiometric");
    // On a sensor error the reply's reason is the error text given to the prompt.
    host.biometric(false, 13, "Use PIN");
    assertEquals("{\"authenticated\":false,\"reason\":\"Use PIN\"}",
      host.reply("AppSecurity", "authenticateBiometric").getJSONObject("data").toString());
    host.sensor(false);
    // With the sensor gone the call answers unavailable at once, even with the flag still on.
    assertEquals("unavailable", call("authenticateBiometric", "{}").getString("reason"));
  }

  @Test
  public void clearLockWipesEverythingOnlyForTheRightPin() throws Exception {
    // With no lock set, clearLock succeeds without a PIN.
    assertTrue(call("clearLock", "{}").getBoolean("cleared"));
    call("setPin", "{\"pin\":\"123456\"}");
    call("setBiometricEnabled", "{\"enabled\":true,\"pin\":\"123456\"}");
    verify("000000");
    assertFalse(call("clearLock", "{\"pin\":\"654321\"}").getBoolean("cleared"));
    assertTrue(keyStored());
    assertTrue(call("clearLock", "{\"pin\":\"123456\"}").getBoolean("cleared"));
    // The right PIN empties the preferences and removes the key, so getStatus is back to its first
    // state.
    assertTrue(prefs().getAll().isEmpty());
    assertFalse(keyStored());
    assertEquals("{\"pinEnabled\":false,\"biometricAvailable\":true,\"biometricEnabled\":false}",
      call("getStatus", "{}").toString());
  }
}
