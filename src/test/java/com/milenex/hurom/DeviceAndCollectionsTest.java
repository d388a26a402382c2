/*
 * Checks DeviceHelper's id strings and language codes, and compares the builders of zze with
 * Set.of and Map.of. setUp runs AppDriver.freshApp so each case starts from fresh singletons and
 * the fixed Android id.
 */
package com.milenex.hurom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.common.util.zze;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.DeviceHelper;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndCollectionsTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
    }

    @Test
    public void deviceKeyCarriesEncryptedAndroidIdAndPhoneStateIdNeedsPermission() throws Exception {
        DeviceHelper device = DeviceHelper.getInstance(AppDriver.app());
        // Without READ_PHONE_STATE the phone-state id is the literal "1_NULL_NULL".
        assertEquals("1_NULL_NULL", device.getPhoneStateId());

        String key = device.getDeviceKey();
        // The key splits on '_' into three parts. The middle part contains no '_', since Base64
        // has none; it is the encrypted id and decrypts with the aes256key string as key and its
        // first 16 bytes as IV, the way AesCrypto.encrypt encrypts.
        String[] parts = key.split("_");
        assertEquals("1", parts[0]);
        assertEquals("NULL", parts[2]);
        byte[] aes = AppDriver.app().getString(R.string.aes256key).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes, "AES"), new IvParameterSpec(aes, 0, 16));
        assertEquals(AppDriver.ANDROID_ID, new String(cipher.doFinal(java.util.Base64.getDecoder().decode(parts[1])), StandardCharsets.UTF_8));

        AppDriver.grantScanPermissions();
        // After the grant, the phone-state id equals that encrypted middle part.
        assertEquals(parts[1], device.getPhoneStateId());
    }

    @Test
    public void languageCodeFollowsLocale() {
        // The default locale is JVM-wide, so it is restored in finally, which keeps later tests
        // unaffected even when an assertion fails.
        Locale before = Locale.getDefault();
        try {
            DeviceHelper device = DeviceHelper.getInstance(AppDriver.app());
            // Chinese maps by script or region: Hans, CN and a bare zh give cn, Hant and TW give
            // tw, and Japanese gives jp, not ja.
            String[][] cases = {{"ja-JP", "jp"}, {"en-US", "en"}, {"ko-KR", "ko"}, {"zh-Hans-CN", "cn"}, {"zh-Hant-TW", "tw"}, {"zh", "cn"},
                    {"zh-CN", "cn"}, {"zh-TW", "tw"}};
            for (String[] c : cases) {
                Locale.setDefault(Locale.forLanguageTag(c[0]));
                assertEquals(c[0], c[1], device.getLanguageCode());
            }
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void setAndMapBuildersReturnUnmodifiableCollectionsOfTheItems() {
        // n from 0 to 6 covers the empty set and each small size; the values i*10 are distinct, as
        // Set.of requires.
        for (int n = 0; n <= 6; n++) {
            Integer[] items = new Integer[n];
            for (int i = 0; i < n; i++) {
                items[i] = i * 10;
            }
            Set<Integer> set = zze.zzb(items);
            assertEquals(Set.of(items), set);
            assertThrows(UnsupportedOperationException.class, () -> set.add(99));
        }
        Map<String, Integer> three = zze.zza("a", 1, "b", 2, "c", 3);
        assertEquals(Map.of("a", 1, "b", 2, "c", 3), three);
        Map<String, Integer> six = zze.zza("a", 1, "b", 2, "c", 3, "d", 4, "e", 5, "f", 6);
        assertEquals(Map.of("a", 1, "b", 2, "c", 3, "d", 4, "e", 5, "f", 6), six);
        assertThrows(UnsupportedOperationException.class, () -> six.put("g", 7));
        assertEquals(List.of(1, 2, 3).size(), zze.zza(1, 2, 3).size());
    }
}
