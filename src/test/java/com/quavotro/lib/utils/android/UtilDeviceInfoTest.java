/*
 * Tests UtilDeviceInfo's device ids and its text formats. The ids are SHA-1 hex and persist
 * through Preferences. encode gives a hex string that decode turns back into the app and device
 * details. toString output carries a CRC that catches edits, and parse reads the pipe-separated
 * fields of each mode, including a ten-field format 2 string.
 */
package com.quavotro.lib.utils.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.quavotro.lib.pref.Preferences;
import com.quavotro.lib.security.core.Security;
import com.quavotro.lib.utils.core.UtilString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UtilDeviceInfoTest {

    /**
     * Forty lowercase hex digits, the length of a 20-byte SHA-1 digest written as hex.
     */
    private static final String SHA1_HEX = "[0-9a-f]{40}";

    private Application context;
    private UtilDeviceInfo util;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        util = new UtilDeviceInfo(new Preferences(context));
    }

    @Test
    public void idsAreSha1HexAndTheRandomIdIsKept() {
        String[] ids = util.getIds();
        assertTrue(ids[2], ids[2].matches(SHA1_HEX));
        // getId gives a 1-based position and a value, and the value must be the id at that
        // position in getIds; for example, a position of "3" picks ids[2].
        String[] id = util.getId();
        assertTrue(id[1], id[1].matches(SHA1_HEX));
        assertEquals(ids[Integer.parseInt(id[0]) - 1], id[1]);

        assertArrayEquals(ids, util.getIds());
        // A new instance over fresh Preferences on the same context gives the same ids, so the
        // random one is stored rather than drawn again.
        assertArrayEquals(ids, new UtilDeviceInfo(new Preferences(context)).getIds());
    }

    @Test
    public void encodeThenDecodeGivesTheDeviceBack() {
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setBrand("Brandname");
        ShadowBuild.setBoard("Boardname");
        ShadowBuild.setModel("Model 7");

        String hex = util.encode(context);
        UtilDeviceInfo.DeviceInfo info = util.decode(hex);

        assertEquals(context.getPackageName(), info.getAppPackageName());
        assertEquals(25, info.getAppVersionCode());
        assertEquals("2.0.25", info.getAppVersionName());
        assertEquals(Build.VERSION.SDK_INT, info.getOsSdk());
        assertArrayEquals(util.getIds(), info.getDeviceIds());
        assertEquals("Maker", info.getDeviceManufacturer());
        assertEquals("Model 7", info.getDeviceModel());
        // The brand appears in the encoded hex as its UTF-8 bytes while the board does not. In
        // MODE_DATA_STANDARD text, the eighth pipe-separated field holds the brand in Base64.
        assertTrue(hex.contains(Security.bytesToHex("Brandname".getBytes(StandardCharsets.UTF_8))));
        assertFalse(hex.contains(Security.bytesToHex("Boardname".getBytes(StandardCharsets.UTF_8))));
        String[] standard = util.toString(UtilDeviceInfo.DeviceInfo.MODE_DATA_STANDARD, false).split("\\|");
        assertEquals("Brandname", UtilString.decodeBase64(standard[7]));
    }

    @Test
    public void crcCatchesAChangedCharacter() {
        String text = util.toString(UtilDeviceInfo.DeviceInfo.MODE_DATA_FULL, true);
        // parse(null) gives an instance used here only for its CRC check.
        UtilDeviceInfo.DeviceInfo checker = util.parse(null);

        assertTrue(checker.isValidCrc(text));
        char first = text.charAt(0);
        // Swaps the first character for '3', or for '4' when it already is '3', so the text surely
        // differs and the CRC must fail.
        assertFalse(checker.isValidCrc((first == '3' ? '4' : '3') + text.substring(1)));
    }

    @Test
    public void parseReadsFormat2WithTenFieldsOnly() {
        String tail = "|" + UtilString.encodeBase64("Maker") + "|" + UtilString.encodeBase64("Model 7")
                + "|" + UtilString.encodeBase64("en_US");
        // The string has ten pipe-separated fields: format 2, package, version code, version name,
        // SDK, a sixth field, the ids joined by ';', then Base64 manufacturer, model and locale.
        UtilDeviceInfo.DeviceInfo info = util.parse("2|com.example.app|25|2.0.25|35|2|aa;bb" + tail);

        assertEquals("com.example.app", info.getAppPackageName());
        assertEquals(25, info.getAppVersionCode());
        assertEquals("2.0.25", info.getAppVersionName());
        assertEquals(35, info.getOsSdk());
        assertArrayEquals(new String[]{"aa", "bb"}, info.getDeviceIds());
        assertEquals("Maker", info.getDeviceManufacturer());
        assertEquals("Model 7", info.getDeviceModel());

        // Dropping the ids field leaves nine fields, which parse rejects with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> util.parse("2|com.example.app|25|2.0.25|35|2" + tail));
    }

    @Test
    public void parseReadsBackWhatToStringWritesInEachMode() {
        ShadowBuild.setManufacturer("MakerM");
        ShadowBuild.setModel("ModelX 9");
        UtilDeviceInfo.DeviceInfo basic = util.parse(util.toString(UtilDeviceInfo.DeviceInfo.MODE_DATA_BASIC, false));
        // Before a telephony device id is set, basic mode carries a single empty id.
        assertArrayEquals(new String[]{""}, basic.getDeviceIds());

        Shadows.shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        // Modes 1 to 3 are checked, with a CRC only for mode 2. Mode 1 drops manufacturer and
        // model, and only mode 3 carries the getIds list instead of the telephony id.
        for (int mode = 1; mode <= 3; mode++) {
            String text = util.toString(mode, mode == 2);
            UtilDeviceInfo.DeviceInfo info = util.parse(text);

            assertEquals(text, 2, info.getAppId());
            assertEquals(25, info.getAppVersionCode());
            assertEquals(Build.VERSION.SDK_INT, info.getOsSdk());
            assertEquals(mode == 1 ? null : "MakerM", info.getDeviceManufacturer());
            assertEquals(mode == 1 ? null : "ModelX 9", info.getDeviceModel());
            assertArrayEquals(mode == 3 ? util.getIds() : new String[]{"356938035643809"}, info.getDeviceIds());
        }
    }
}
