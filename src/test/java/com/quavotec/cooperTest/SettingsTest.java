/*
 * Checks Settings: a transaction holds writes in memory, shows them to getters, and on commit
 * writes them to shared preferences and calls listeners once per changed key, while cancel drops
 * them. Secure values round-trip and values written in plain text read as off or null, and the
 * purchase payload round-trips with the app's signature as password but fails with any other
 * password or salt.
 */
package com.quavotec.cooperTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.quavotec.cooperTest.util.GooglePlayStore;
import com.quavotec.cooperTest.util.Settings;
import com.quavotec.cooperTest.util.SimpleWeakEncryption;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsTest extends AppTestCase {

    @Test
    public void transactionBuffersUntilCommitAndNotifiesOnce() {
        final List<String> notified = new ArrayList<String>();
        Settings settings = settings();
        settings.addOnSettingsChangeListener((s, keys) -> notified.addAll(Arrays.asList(keys)));

        settings.beginTransaction();
        settings.setProfileAge(33);
        settings.setSound(false);
        assertEquals(33, settings.getProfileAge());
        // Until commit the default shared preferences have no "profile.age", so the -1 default
        // comes back.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("profile.age", -1));
        // Listeners hear nothing while the transaction is open.
        assertTrue(notified.isEmpty());

        settings.commitTransaction();
        assertFalse(settings.inTransaction());
        assertEquals(33, PreferenceManager.getDefaultSharedPreferences(app()).getInt("profile.age", -1));
        assertFalse(settings.isSound());
        // Exactly the two changed keys arrive, each once.
        assertEquals(2, notified.size());
        assertTrue(notified.containsAll(Arrays.asList("profile.age", "sound")));
    }

    @Test
    public void cancelledTransactionDropsItsValues() {
        Settings settings = settings();
        settings.setProfileName("Ann");
        settings.beginTransaction();
        settings.setProfileName("Bob");
        settings.setProfileGender(7);
        settings.cancelTransaction();

        assertEquals("Ann", settings.getProfileName());
        // Gender was set only inside the cancelled transaction, so it reads as -1; the weight
        // system, never set, reads as METRIC.
        assertEquals(-1, settings.getProfileGender());
        assertEquals(Settings.WeightSystem.METRIC, settings.getWeightSystem());
    }

    @Test
    public void secureStringsRoundTripAndForeignValuesReadAsNull() {
        Settings settings = settings();
        assertFalse(settings.isPremium());
        settings.setPremium(true);
        settings.setAdRemoved(true);
        assertTrue(settings.isPremium());
        assertTrue(settings.isNoAdVersion());

        settings.setStringSecurely("secret", "text");
        assertEquals("text", settings.getSecureString("secret", "default"));
        // A missing key gives the default.
        assertEquals("default", settings.getSecureString("missing", "default"));

        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("security.premium", "true").putString("secret", "dGV4dA==").commit();
        assertFalse(settings.isPremium());
        // A stored value that does not decrypt reads as null, unlike a missing key.
        assertNull(settings.getSecureString("secret", "default"));
    }

    @Test
    public void purchasePayloadVerifiesOnlyWithTheAppsSecret() {
        // The password is the signature bytes read as one positive number and written in base 36.
        char[] secret = SimpleWeakEncryption.Base36.toBase36(Settings.getSignature(app())).toCharArray();
        String payload = SimpleWeakEncryption.encrypt(secret, null, app().getPackageName());
        assertEquals(app().getPackageName(), SimpleWeakEncryption.decrypt(secret, null, payload));
        // Each encrypt draws a new random IV, so the same text encrypts differently each time.
        assertFalse(payload.equals(SimpleWeakEncryption.encrypt(secret, null, app().getPackageName())));

        // Another password, or any salt, changes the AES key, the GCM tag check fails, and crypt
        // rethrows it as IllegalStateException.
        assertThrows(() -> SimpleWeakEncryption.decrypt("other".toCharArray(), null, payload));
        assertThrows(() -> SimpleWeakEncryption.decrypt(secret, new byte[]{1}, payload));
        // The licence key is a placeholder: it never decrypts, so billing is never set up.
        assertThrows(() -> GooglePlayStore.getPublicLicenseKey(app()));
    }

    /**
     * Passes on any RuntimeException; Errors, AssertionError included, pass straight through.
     */
    private static void assertThrows(Runnable runnable) {
        try {
            runnable.run();
        } catch (RuntimeException expected) {
            return;
        }
        throw new AssertionError("no exception");
    }
}
