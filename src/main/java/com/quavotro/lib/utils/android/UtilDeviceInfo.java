/*
 * Collects app version, OS level, locale, device make and model, and SHA-1 hashed device
 * identifiers into the inner DeviceInfo. That record converts to and from a hex-encoded byte
 * layout, or a pipe-delimited text line with an optional CRC32. Identifiers come from the
 * telephony device id, ANDROID_ID and a random UUID; the first and last are kept in the supplied
 * Preferences so they survive when the live source is empty. DeviceInfo is an inner class, so it
 * reads ids through the outer instance's Preferences and Context. build and decode must keep the
 * same field order, as must toString and processVersion3.
 */
package com.quavotro.lib.utils.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quavotro.lib.pref.Preferences;
import com.quavotro.lib.security.core.Security;
import com.quavotro.lib.security.core.Sha1;
import com.quavotro.lib.utils.core.Bytes;
import com.quavotro.lib.utils.core.UtilString;

import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

public class UtilDeviceInfo {
    /**
     * Preference keys for the cached device id and the generated UUID; changing them loses values
     * already stored.
     */
    private static final String PREF_DEVICE_IMEI = "pdiid673";
    private static final String PREF_DEVICE_UUID = "pduid156";
    private static final int TYPE_DEVICE_ID_IMEI = 1;
    private static final int TYPE_DEVICE_ID_ANDROID_ID = 2;
    private static final int TYPE_DEVICE_ID_RANDOM = 3;


    private Context context;
    private Preferences pref;

    /**
     * The Context is taken from the Preferences, so the two refer to the same context.
     */
    public UtilDeviceInfo(Preferences pref) {
        this.pref = pref;
        this.context = pref.getContext();
    }

    public String toString(int mode, boolean withCode) {
        DeviceInfo deviceInfo = new DeviceInfo();
        return deviceInfo.toString(context, mode, withCode);
    }

    /**
     * The byte record uses the context argument, while toString uses the constructor's context.
     */
    public String encode(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        byte[] content = deviceInfo.build(context);
        return Security.bytesToHex(content);
    }

    /**
     * Parses the byte layout written by build from a hex string; appId is not part of that layout
     * and stays 0.
     */
    public DeviceInfo decode(String hex) {
        byte[] content = Security.hexToBytes(hex);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.decode(content);
        return deviceInfo;
    }

    public DeviceInfo parse(String content) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.fromString(content);
        return deviceInfo;
    }

    /**
     * Returns the stored UUID, generating and storing a new one when none or an empty one is
     * stored, so the value stays fixed until setRandomUUID replaces it.
     */
    private String getRandomUUID() {
        String uuid = pref.getString(PREF_DEVICE_UUID, null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            setRandomUUID(uuid);
        }
        return uuid;
    }

    public void setRandomUUID(String uuid) {
        pref.setString(PREF_DEVICE_UUID, uuid);
    }

    /**
     * [0]=deviceId [1]=androidId, [2]=random deviceId, each SHA-1 hashed or empty
     * @return hashed device ids
     */
    public String[] getIds() {
        // getRandomUUID is called unconditionally, so this creates and stores the UUID if it is
        // missing. Each non-empty id is hashed on its own, and empty or null ones become empty
        // strings, so the array always has three elements.
        String[] deviceIds = {getDeviceId(true),
                getAndroidId(),
                getRandomUUID()};

        for (int i = 0; i < deviceIds.length; i++) {
            String deviceId = deviceIds[i];
            if (TextUtils.isEmpty(deviceId)) {
                deviceIds[i] = "";
                continue;
            }
            deviceIds[i] = Sha1.getHash(deviceId);
        }

        return deviceIds;
    }

    /**
     * [0]=id type (1 - device id, 2 - android id, 3 - random id), [1]=SHA-1 hashed id
     * @return id type and hashed id
     */
    public String[] getId() {
        // Takes the first non-empty id in order: device id, then ANDROID_ID, then the random UUID.
        // Example: no telephony id but an ANDROID_ID gives type 2 with the hash of ANDROID_ID; the
        // UUID is created only when both are empty.
        int resultType;
        String id = getDeviceId(true);

        if (TextUtils.isEmpty(id)) {
            resultType = TYPE_DEVICE_ID_ANDROID_ID;
            id = getAndroidId();
        } else {
            resultType = TYPE_DEVICE_ID_IMEI;
        }

        if (TextUtils.isEmpty(id)) {
            resultType = TYPE_DEVICE_ID_RANDOM;
            id = getRandomUUID();
        }

        if (!TextUtils.isEmpty(id)) {
            id = Sha1.getHash(id);
        }

        return new String[] {String.valueOf(resultType), id};
    }

    private String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads Build.SERIAL by reflection and returns null on any exception.
     */
    private String getDeviceSerialNumber() {
        try {
            return (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Any Throwable from TelephonyManager, such as a missing permission, leaves the id null. With
     * saveImei, a non-empty live id is stored, and an empty one is replaced by the stored value or
     * an empty string. Without it, the live value, possibly null, is returned and nothing is
     * stored.
     */
    public String getDeviceId(boolean saveImei) {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
        } catch (Throwable ignored) {
        }

        if (saveImei) {
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = pref.getString(PREF_DEVICE_IMEI, "");
                Log.d("UtilDeviceInfo", "getDeviceId: from preferences:" + deviceId);
            } else {
                pref.setString(PREF_DEVICE_IMEI, deviceId);
            }
        }

        return deviceId;
    }

    /**
     * Builds "35" followed by thirteen digits, each the length of one Build field modulo 10,
     * giving a 15-character string; a BRAND of length 7, for instance, contributes the digit 7.
     */
    private String genCustomDeviceId() {
        return "35" +
                Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;
    }

    /**
     * One device record. Its fields are filled either from the running device by getCurrentInfo,
     * or from a received string or byte array, and the getters return whatever the last fill left.
     */
    public class DeviceInfo {
        public static final int MODE_DATA_BASIC = 1;
        public static final int MODE_DATA_STANDARD = 2;
        public static final int MODE_DATA_FULL = 3;

        /**
         * split takes a regular expression, in which a lone '|' means alternation, so both
         * delimiters are escaped with a backslash wherever they are split on.
         */
        private static final String DELIMITER = "|";
        private static final String DELIMITER_2 = ";";

        private static final int APPLICATION_ID = 2;
        private static final int VERSION_FORMAT = 3;

        /**
         * Read by decode and fromString; getCurrentInfo does not set it, so build writes whatever
         * value the object already holds.
         */
        private byte format;
        private int appId;
        private long appVersionCode;
        private String appVersionName;
        private String appPackageName;
        private int osSdk;

        private String deviceModel;
        private String deviceManufacturer;
        private String deviceBrand;
        // [0] - device id, [1] - android id, [2] - random id; SHA-1 hashed
        private String[] deviceIds;
        private String lang;

        /**
         * Byte layout: format byte, package, version code as long, version name, SDK int, locale,
         * id count as one byte followed by that many strings, then manufacturer, brand and model.
         * appId is not written, and how strings are encoded is up to Bytes.
         */
        public byte[] build(Context context) {
            getCurrentInfo(context);
            Bytes bytes = new Bytes();
            bytes.writeByte(format);
            bytes.writeString(appPackageName);
            bytes.writeLong(appVersionCode);
            bytes.writeString(appVersionName);
            bytes.writeInt(osSdk);
            bytes.writeString(lang);
            bytes.writeByte((byte) deviceIds.length);
            for (int i = 0; i < deviceIds.length; i++) {
                bytes.writeString(deviceIds[i]);
            }
            bytes.writeString(deviceManufacturer);
            bytes.writeString(deviceBrand);
            bytes.writeString(deviceModel);
            return bytes.getByteBufferContent().array();
        }

        /**
         * Must read in exactly the order build writes. A count byte above 127 reads as negative,
         * and the array allocation then throws NegativeArraySizeException.
         */
        public DeviceInfo decode(byte[] content) {
            Bytes bytes = new Bytes();
            bytes.fromBytes(content);
            format = bytes.readByte();
            appPackageName = bytes.readString();
            appVersionCode = bytes.readLong();
            appVersionName = bytes.readString();
            osSdk = bytes.readInt();
            lang = bytes.readString();
            byte deviceIdsLen = bytes.readByte();
            deviceIds = new String[deviceIdsLen];
            for (int i = 0; i < deviceIdsLen; i++) {
                deviceIds[i] = bytes.readString();
            }
            deviceManufacturer = bytes.readString();
            deviceBrand = bytes.readString();
            deviceModel = bytes.readString();
            return this;
        }

        /**
         * Refreshes every field except format from the live device. appId is fixed to
         * APPLICATION_ID and the ids come from the outer getIds, so the random UUID may be created
         * here.
         */
        private void getCurrentInfo(Context context) {
            appId = APPLICATION_ID;
            appVersionCode = UtilSystemAndroid.getAppVersionCode(context, context.getPackageName());
            appVersionName = UtilSystemAndroid.getAppVersionName(context, context.getPackageName());
            appPackageName = context.getPackageName();

            osSdk = Build.VERSION.SDK_INT;
            deviceIds = getIds();
            deviceManufacturer = Build.MANUFACTURER;
            deviceBrand = Build.BRAND;
            deviceModel = Build.MODEL;
            lang = Locale.getDefault().toString();
        }

        /**
         * Appends appId, version code, SDK and the raw, unhashed device id from getDeviceId(true),
         * which may be empty.
         */
        private void appendModeBasic(StringBuilder builder) {
            append(builder, String.valueOf(appId));
            append(builder, String.valueOf(appVersionCode));
            append(builder, String.valueOf(osSdk));
            append(builder, getDeviceId(true));
        }

        /**
         * Manufacturer, brand and model are Base64 encoded, whose alphabet has no '|', so they
         * cannot break the field split.
         */
        private void appendModeStandard(StringBuilder builder) {
            appendModeBasic(builder);
            append(builder, UtilString.encodeBase64(deviceManufacturer));
            append(builder, UtilString.encodeBase64(deviceBrand));
            append(builder, UtilString.encodeBase64(deviceModel));
        }

        /**
         * @param context context for getting info
         * @param mode MODE_DATA_BASIC, MODE_DATA_STANDARD, MODE_DATA_FULL
         * @param crc32 whether to append a CRC32 of the data
         * @return device info encoded to string
         */
        public String toString(Context context, int mode, boolean crc32) {
            // Layout: 3|mode|appId|versionCode|sdk|deviceId. STANDARD and FULL add the three
            // Base64 fields, and FULL adds the locale and a count with ';'-joined hashed ids, e.g.
            // "...|en_US|3;h1;h2;h3". A mode outside 1 to 3 writes only the first two fields. With
            // crc32, the CRC of everything before it is appended as one more '|' field.
            getCurrentInfo(context);
            StringBuilder sBuilder = new StringBuilder();
            append(sBuilder, String.valueOf(VERSION_FORMAT));
            append(sBuilder, String.valueOf(mode));
            switch (mode) {
                case MODE_DATA_BASIC: {
                    appendModeBasic(sBuilder);
                    break;
                }
                case MODE_DATA_STANDARD: {
                    appendModeStandard(sBuilder);
                    break;
                }
                case MODE_DATA_FULL: {
                    appendModeStandard(sBuilder);
                    append(sBuilder, lang);
                    // The count is joined with '|' but each id after it with ';', so the count and
                    // ids form one field that processVersion3 splits again.
                    append(sBuilder, String.valueOf(deviceIds.length));
                    for (int i = 0; i < deviceIds.length; i++) {
                        append(sBuilder, deviceIds[i], DELIMITER_2);
                    }
                    break;
                }
            }

            if (crc32) {
                long codeCRC32 = crc32(sBuilder.toString());
                Log.d("UtilDeviceInfo", "toString: CRC=" + codeCRC32);
                append(sBuilder, String.valueOf(codeCRC32));
            }

            return sBuilder.toString();
        }

        /**
         * Uses String.getBytes with the platform default charset, so for non-ASCII text to match,
         * sender and checker need the same charset.
         */
        private long crc32(String content) {
            CRC32 crc32 = new CRC32();
            crc32.reset();
            crc32.update(content.getBytes());
            return crc32.getValue();
        }

        /**
         * Everything before the last '|' is the checked data, and the rest must be a decimal CRC.
         * Text without '|' makes substring throw, and a non-numeric tail throws
         * NumberFormatException.
         */
        public boolean isValidCrc(String content) {
            int delimiterIndex = content.lastIndexOf(DELIMITER);
            String contentData = content.substring(0, delimiterIndex);
            String contentCrc = content.substring(delimiterIndex + 1);
            long codeCRC32 = Long.parseLong(contentCrc);

            return codeCRC32 == crc32(contentData);
        }

        /**
         *
         * @param content Device info from server
         * @return deviceInfo from string
         */
        public DeviceInfo fromString(String content) {
            // Null or empty input changes nothing. Formats 1 and 2 are parsed, 3 is what toString
            // writes, others are ignored; a non-numeric first field throws.
            if (!UtilString.isEmpty(content)) {
                String[] data = content.split("\\" + DELIMITER);
                format = Byte.parseByte(data[0]);

                switch (format) {
                    case 1:
                    case 2:
                        processVersion1Or2(data);
                        break;
                    case 3:
                        processVersion3(data);
                        break;
                }
            }

            return this;
        }

        /**
         * Expects exactly ten fields: format, package, version code parsed as int, version name,
         * SDK, id count, ';'-joined ids, then Base64 manufacturer, model and locale. Brand and
         * appId are not part of this format, and a count larger than the ids present throws
         * ArrayIndexOutOfBoundsException.
         */
        private void processVersion1Or2(String[] data) {
            if (data.length != 10) {
                throw new IllegalArgumentException("Invalid data format");
            }

            appPackageName = data[1];
            appVersionCode = Integer.parseInt(data[2]);
            appVersionName = data[3];
            osSdk = Integer.parseInt(data[4]);

            byte deviceIdsLen = Byte.parseByte(data[5]);
            deviceIds = new String[deviceIdsLen];
            for (int i = 0; i < deviceIds.length; i++) {
                String[] deviceIdsNew = data[6].split("\\" + DELIMITER_2);
                deviceIds[i] = deviceIdsNew[i];
            }

            deviceManufacturer = UtilString.decodeBase64(data[7]);
            deviceModel = UtilString.decodeBase64(data[8]);
            lang = UtilString.decodeBase64(data[9]);
        }

        private void processVersion3(String[] data) {
            // Reads back what toString writes for the mode in field 1; a CRC after those fields
            // is for isValidCrc. Other modes carry nothing after the mode.
            int mode = Integer.parseInt(data[1]);
            if (mode < MODE_DATA_BASIC || mode > MODE_DATA_FULL) {
                return;
            }

            appId = Integer.parseInt(data[2]);
            appVersionCode = Long.parseLong(data[3]);
            osSdk = Integer.parseInt(data[4]);
            // The raw device id; split drops it when it is empty and ends the text.
            deviceIds = new String[] {data.length > 5 ? data[5] : ""};
            if (mode == MODE_DATA_BASIC) {
                return;
            }

            deviceManufacturer = UtilString.decodeBase64(data[6]);
            deviceBrand = UtilString.decodeBase64(data[7]);
            deviceModel = UtilString.decodeBase64(data[8]);
            if (mode == MODE_DATA_FULL) {
                lang = data[9];
                // The limit -1 keeps trailing empty ids so each still fills its slot, and the
                // first element is the count; for example "3;a;;c" gives ["a", "", "c"].
                String[] ids = data[10].split("\\" + DELIMITER_2, -1);
                deviceIds = new String[Integer.parseInt(ids[0])];
                System.arraycopy(ids, 1, deviceIds, 0, deviceIds.length);
            }
        }

        private void append(StringBuilder builder, String value) {
            append(builder, value, DELIMITER);
        }

        /**
         * A delimiter is added only when the builder already holds text, so the line never starts
         * with a separator.
         */
        private void append(StringBuilder builder, String value, String delimiter) {
            if (builder.length() > 0) {
                builder.append(delimiter);
            }

            builder.append(value);
        }

        public int getAppId() {
            return appId;
        }

        public void setAppId(int appId) {
            this.appId = appId;
        }

        public long getAppVersionCode() {
            return appVersionCode;
        }

        public void setAppVersionCode(long appVersionCode) {
            this.appVersionCode = appVersionCode;
        }

        public String getAppVersionName() {
            return appVersionName;
        }

        public void setAppVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
        }

        public int getOsSdk() {
            return osSdk;
        }

        public void setOsSdk(int osSdk) {
            this.osSdk = osSdk;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public String[] getDeviceIds() {
            return deviceIds;
        }

        public void setDeviceIds(String[] deviceIds) {
            this.deviceIds = deviceIds;
        }

        public String getAppPackageName() {
            return appPackageName;
        }

        public void setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
        }

        public String getDeviceManufacturer() {
            return deviceManufacturer;
        }

        public void setDeviceManufacturer(String deviceManufacturer) {
            this.deviceManufacturer = deviceManufacturer;
        }
    }
}
