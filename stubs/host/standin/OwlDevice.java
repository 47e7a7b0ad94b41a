// Stand-in for the owl, the conference camera that the app finds and drives over Bluetooth LE. It
// is a plain device model on Robolectric's Bluetooth shadows: it advertises to the app's active
// scan, takes the app's GATT connection, serves the provisioning service and answers each
// command from the state it keeps. Its knobs (the public fields) are set by whoever starts it.
// Callbacks reach the app on the owl's own radio thread, as a real Bluetooth stack's do.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.telteren.meetingowl.models.OwlBLEConnection;
import com.telteren.meetingowl.models.Owl_5.BluetoothUUIDs;
import com.telteren.meetingowl.models.types.OwlCommand;
import com.telteren.meetingowl.util.security.Crypto;
import com.telteren.meetingowl.util.security.DiffieHellman;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Commands arrive as JSON split over the input characteristics, are rejoined until they parse,
 * then change the owl's fields; answers queue and go out one at a time in the output
 * characteristics, the next only after the app reads a fragment shorter than the maximum. Each
 * delivery is scheduled on the one radio thread, 15 ms later by default, so the app gets callbacks
 * in queue order. The static connected set, pruned of another application's owls, is copied into
 * the Bluetooth manager shadow on each change. A Wi-Fi password is decrypted with the secret that
 * a public key write sets, and joins the SSID written earlier.
 */
public class OwlDevice {

    /** A Wi-Fi network in the owl's range. captivePortalFields: name, type, label of each field. */
    public static class Network {
        public final String ssid;
        public final String auth;
        public final int rssi;
        public final String password;
        public boolean internet = true;
        public List<String[]> captivePortalFields = null;
        boolean portalPassed = false;

        public Network(String ssid, String auth, int rssi, String password) {
            this.ssid = ssid;
            this.auth = auth;
            this.rssi = rssi;
            this.password = password;
        }
    }

    private static final int OWL_BLE_MFR_ID = 0x03F7;
    private static final long CONNECTION_INTERVAL_MS = 15;
    private static final Set<OwlDevice> connectedOwls = new HashSet<>();

    // Knobs
    public final int apiVersion;
    public final String serial;
    public String name;
    public String hardwareSerial;
    public String softwareVersion = "2050100";
    public String wifiMac;
    public int setupProgress = 0;
    public String passcodeHash = "";
    public boolean meetingActive = false;
    public boolean failServiceDiscovery = false;
    public final Map<String, Boolean> featureFlags = new LinkedHashMap<>();
    public final List<Network> networksInRange = new ArrayList<>();
    public OwlDevice partner;
    public int pairRole = 0;

    // State the owl keeps and serves
    public int wifiState = 0;
    public String wifiSsid = "";
    public boolean apMode = false;
    public int displayMode = 0;
    public int displayModeAdmin = 0;
    public int whiteboardState = 0;
    public boolean videoFlipped = false;
    public boolean presenting = false;
    public boolean presentingAdmin = false;
    public JSONObject lockedRegion = null;
    public int panoShiftAngle = 0;
    public int minSpeakerLevel = -35;
    public int noiseSuppressionLevel = 0;
    public boolean enableDTD = false;
    public int dtdControl = 0;
    public String netState = "unpaired";
    public String netRole = "loneOwl";
    public String netIp = "";
    public String countryCode = "";
    public boolean dataSharing = false;
    public int checkIns = 0;
    public volatile int connections = 0;
    public int eyeFlashes = 0;
    public String lastJoinPassword = null;
    private int pairPin = -1;

    // Owls of an earlier run of the host (an earlier test) are out of range of this one.
    private final Object host = RuntimeEnvironment.getApplication();
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
    private final ScheduledExecutorService radio;
    private final KeyPair keyPair = new DiffieHellman().generateKeys();
    private final byte[][] inputFragments = new byte[BluetoothUUIDs.JSONInputUUIDList.length][];
    private BluetoothGatt gatt;
    private volatile boolean inRange = true;
    private BluetoothGattCallback appCallback;
    private byte[] secret;
    private final ArrayDeque<String[]> answers = new ArrayDeque<>();
    private boolean answerOut = false;
    private String pendingSsid;

    public OwlDevice(int apiVersion, String serial) {
        this.apiVersion = apiVersion;
        this.serial = serial;
        this.name = serial;
        this.hardwareSerial = "HW" + serial;
        this.wifiMac = String.format("a0b1%08x", Long.parseLong(serial, 16));
        this.radio = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "owl-radio-" + serial);
            thread.setDaemon(true);
            return thread;
        });
        long address = Long.parseLong(serial, 16) & 0xFFFFFFFFFFL;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("0A:%02X:%02X:%02X:%02X:%02X",
                (address >> 32) & 0xFF, (address >> 24) & 0xFF, (address >> 16) & 0xFF, (address >> 8) & 0xFF, address & 0xFF));
        shadowOf(device).setName(serial);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

        service = new BluetoothGattService(BluetoothUUIDs.ProvisioningServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        List<UUID> uuids = new ArrayList<>(Arrays.asList(BluetoothUUIDs.JSONOutputUUIDList));
        uuids.addAll(Arrays.asList(BluetoothUUIDs.JSONInputUUIDList));
        uuids.addAll(Arrays.asList(BluetoothUUIDs.WiFiStateUUID, BluetoothUUIDs.NewWiFiSsidUUID,
                BluetoothUUIDs.NewWiFiAuthTypeUUID, BluetoothUUIDs.NewWiFiPasswordUUID, BluetoothUUIDs.OwlDevicePubKeyUUID,
                BluetoothUUIDs.AppPubKeyUUID, BluetoothUUIDs.OwlDynamicPropertiesUUID, BluetoothUUIDs.OwlStaticPropertiesUUID,
                BluetoothUUIDs.OwlNetStatusUUID, BluetoothUUIDs.TaskCompleteNotificationUUID));
        for (UUID uuid : uuids) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // The shadow starts no read of a characteristic that holds no value.
            characteristic.setValue(new byte[0]);
            service.addCharacteristic(characteristic);
            characteristics.put(uuid, characteristic);
        }
    }

    /** Two owls that name each other as a joined Pro Connect pair. */
    public static void joinPair(OwlDevice primary, OwlDevice secondary) {
        primary.partner = secondary;
        secondary.partner = primary;
        primary.pairRole = 1;
        secondary.pairRole = 2;
        primary.netState = secondary.netState = "connected";
        primary.netRole = "primaryOwl";
        secondary.netRole = "secondaryOwl";
    }

    /** The owl moves out of the phone's range: the link drops, and until it is back it neither
     *  answers the app's connection attempts nor reports them. */
    public void leaveRange() {
        inRange = false;
        setConnected(false);
        BluetoothGatt link = gatt;
        onRadio(() -> appCallback.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** The owl is back in range and advertises again. */
    public void returnToRange() {
        inRange = true;
        advertise();
    }

    /** The app's GATT client of the latest connection. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    public boolean isConnected() {
        synchronized (connectedOwls) {
            return connectedOwls.contains(this);
        }
    }

    /** Waits for a few round trips, so that what the owl has queued for the app is delivered. */
    public void settle() {
        for (int i = 0; i < 5; i++) {
            try {
                radio.schedule(() -> { }, 2 * CONNECTION_INTERVAL_MS, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The user signs in to the current network's captive portal from the phone, which has
     *  joined the owl's own access point; the owl passes the sign-in on. */
    public void signInThroughAccessPoint() {
        Network network = currentNetwork();
        if (apMode && network != null && network.captivePortalFields != null) {
            network.portalPassed = true;
        }
    }

    // Advertising
    //=============

    /** Sends one advertisement to every active scan whose filters it passes, on the main thread. */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            boolean passes = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                passes |= filter.matches(result);
            }
            if (passes && scan.scanCallback() != null) {
                new Handler(Looper.getMainLooper()).post(() ->
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    /** Flags, the provisioning service UUID and the manufacturer data: API version, pair role,
     *  four bytes of the partner's serial, then the name the owl goes by (its serial until named). */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(BluetoothUUIDs.ProvisioningServiceUUID.getLeastSignificantBits());
        uuid.putLong(BluetoothUUIDs.ProvisioningServiceUUID.getMostSignificantBits());
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        byte[] shownName = name.getBytes(StandardCharsets.UTF_8);
        long partnerSerial = partner == null ? 0 : Long.parseLong(partner.serial, 16);
        out.write(3 + 2 + 4 + shownName.length);
        out.write(0xFF);
        out.write(OWL_BLE_MFR_ID & 0xFF);
        out.write(OWL_BLE_MFR_ID >> 8);
        out.write(apiVersion);
        out.write(pairRole);
        out.write(ByteBuffer.allocate(4).putInt((int) partnerSerial).array(), 0, 4);
        out.write(shownName, 0, shownName.length);
        return out.toByteArray();
    }

    // Connection
    //============

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        gatt = newGatt;
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Radio());
        shadowGatt.addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        onRadio(() -> shadowGatt.notifyConnection(device.getAddress()), 20);
    }

    private void setConnected(boolean connected) {
        synchronized (connectedOwls) {
            connectedOwls.removeIf(owl -> owl.host != RuntimeEnvironment.getApplication());
            if (connected) {
                connections++;
                connectedOwls.add(this);
            } else {
                connectedOwls.remove(this);
            }
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            ShadowBluetoothManager.reset();
            for (OwlDevice owl : connectedOwls) {
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, owl.device);
            }
        }
    }

    /** Takes the shadow's callbacks and hands each on to the app from the radio thread. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (!inRange) {
                return;
            }
            setConnected(newState == BluetoothProfile.STATE_CONNECTED);
            onRadio(() -> {
                answers.clear();
                answerOut = false;
            });
            onRadio(() -> appCallback.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            onRadio(() -> appCallback.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            int result = failServiceDiscovery ? BluetoothGatt.GATT_FAILURE : status;
            onRadio(() -> appCallback.onServicesDiscovered(g, result));
            if (failServiceDiscovery) {
                // The link drops after a failed discovery, as a phone's Bluetooth stack drops it.
                onRadio(() -> shadowOf(g).notifyDisconnection(device.getAddress()));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onRadio(() -> {
                byte[] value = currentValue(characteristic.getUuid());
                if (value != null) {
                    characteristic.setValue(value);
                }
                boolean lastFragment = Arrays.asList(BluetoothUUIDs.JSONOutputUUIDList).contains(characteristic.getUuid())
                        && characteristic.getValue().length < OwlBLEConnection.MAX_BLE_CHAR_LENGTH;
                appCallback.onCharacteristicRead(g, characteristic, status);
                if (lastFragment) {
                    answerOut = false;
                    publishAnswer();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            onRadio(() -> {
                appCallback.onCharacteristicWrite(g, characteristic, status);
                received(characteristic.getUuid(), value);
            });
        }
    }

    /** Each packet takes one connection interval to travel, as over the air. */
    private void onRadio(Runnable task) {
        onRadio(task, CONNECTION_INTERVAL_MS);
    }

    /** Runs the task on the radio thread; a failure is printed, as the thread has no one to tell. */
    private void onRadio(Runnable task, long delayMs) {
        radio.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private void notifyApp(UUID uuid) {
        notifyApp(uuid, null);
    }

    /** Tells the app that the value changed; then runs next, if any, on the radio thread once the
     *  phone's main thread has run what the app posted to it on hearing the news. */
    private void notifyApp(UUID uuid, Runnable next) {
        onRadio(() -> {
            if (appCallback == null || !isConnected()) {
                return;
            }
            BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
            characteristic.setValue(currentValue(uuid));
            appCallback.onCharacteristicChanged(gatt, characteristic);
            if (next != null) {
                new Handler(Looper.getMainLooper()).post(() -> onRadio(next));
            }
        });
    }

    // What the owl serves
    //=====================

    private byte[] currentValue(UUID uuid) {
        String text = null;
        if (uuid.equals(BluetoothUUIDs.WiFiStateUUID)) {
            text = wifiState + "," + wifiSsid;
        } else if (uuid.equals(BluetoothUUIDs.OwlDynamicPropertiesUUID)) {
            text = dynamicProperties();
        } else if (uuid.equals(BluetoothUUIDs.OwlStaticPropertiesUUID)) {
            text = serial + "," + hardwareSerial + "," + wifiMac;
        } else if (uuid.equals(BluetoothUUIDs.OwlNetStatusUUID)) {
            text = netState + "," + netRole + "," + netIp + "," + wifiMac;
        } else if (uuid.equals(BluetoothUUIDs.OwlDevicePubKeyUUID)) {
            text = Crypto.generatePemPublicKey(keyPair.getPublic());
        }
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /** The dynamic properties in the order this API version's parser reads them. */
    private String dynamicProperties() {
        int busy = meetingActive ? 1 : 0;
        if (apiVersion < 12 || apiVersion == 20) {
            return serial + "," + softwareVersion + "," + setupProgress + "," + wifiMac + "," + busy;
        }
        String text = softwareVersion + "," + setupProgress + "," + busy;
        if (apiVersion >= 22) {
            text += "," + displayMode + "," + whiteboardState + "," + (videoFlipped ? 1 : 0);
        }
        if (apiVersion >= 23) {
            text += "," + (presenting ? 1 : 0) + "," + (presentingAdmin ? 1 : 0) + "," + displayModeAdmin;
        }
        return text;
    }

    // What the app writes
    //=====================

    private void received(UUID uuid, byte[] value) {
        int inputIndex = Arrays.asList(BluetoothUUIDs.JSONInputUUIDList).indexOf(uuid);
        try {
            if (uuid.equals(BluetoothUUIDs.AppPubKeyUUID)) {
                secret = new DiffieHellman().deriveSecret(keyPair.getPrivate(), new String(value, StandardCharsets.UTF_8));
            } else if (uuid.equals(BluetoothUUIDs.NewWiFiSsidUUID)) {
                pendingSsid = new String(value, StandardCharsets.UTF_8);
            } else if (uuid.equals(BluetoothUUIDs.NewWiFiPasswordUUID)) {
                join(pendingSsid, decrypt(value));
            } else if (inputIndex != -1) {
                inputFragments[inputIndex] = value;
                StringBuilder message = new StringBuilder();
                for (int i = 0; i <= inputIndex; i++) {
                    message.append(inputFragments[i] == null ? "" : new String(inputFragments[i], StandardCharsets.UTF_8));
                }
                JSONObject json;
                try {
                    json = new JSONObject(message.toString());
                } catch (JSONException incomplete) {
                    return;
                }
                Arrays.fill(inputFragments, null);
                command(Integer.parseInt(json.getString("c")), json.optJSONObject("v"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("The owl could not handle a write to " + uuid, e);
        }
    }

    private String decrypt(byte[] sealed) throws Exception {
        SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, 12));
        return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
    }

    private void setWifiState(int state, long delayMs, Runnable next) {
        onRadio(() -> {
            wifiState = state;
            notifyApp(BluetoothUUIDs.WiFiStateUUID, next);
        }, delayMs);
    }

    private Network network(String ssid) {
        for (Network network : networksInRange) {
            if (network.ssid.equals(ssid)) {
                return network;
            }
        }
        return null;
    }

    private Network currentNetwork() {
        return wifiState >= 2 && wifiState != 3 ? network(wifiSsid) : null;
    }

    /** Joins when the network is in range and the password fits; otherwise reports an error. */
    private void join(String ssid, String password) {
        lastJoinPassword = password;
        Network network = network(ssid);
        wifiSsid = ssid;
        setWifiState(1, 0, null);
        if (network == null || (!network.auth.equals("None") && !network.password.equals(password))) {
            setWifiState(3, 50, null);
        } else {
            // Each later step takes a real owl seconds, so it comes after the app has seen the one
            // before; without internet the owl then looks for a captive portal and reports it.
            boolean online = hasInternet(network);
            int check = OwlCommand.CHECK_CAPTIVE_PORTAL.getId();
            setWifiState(2, 50, () -> setWifiState(online ? 4 : 5, 0, online ? null
                    : () -> sendTaskComplete(check + "," + (network.captivePortalFields != null ? 1 : 0) + ",0")));
        }
    }

    private static boolean hasInternet(Network network) {
        return network.internet && (network.captivePortalFields == null || network.portalPassed);
    }

    // Commands
    //==========

    private void complete(int command, boolean success) {
        onRadio(() -> sendTaskComplete(command + "," + (success ? 1 : 0) + ",0"));
    }

    /** Queues an answer; the owl holds each in its output fragments until the app has read it. */
    private void answer(int command, JSONArray values) throws JSONException {
        String message = new JSONObject().put("c", String.valueOf(command)).put("v", values).toString();
        onRadio(() -> {
            answers.add(new String[] {String.valueOf(command), message});
            publishAnswer();
        });
    }

    /** Puts the next answer in the output fragments, then tells the app to read them. */
    private void publishAnswer() {
        if (answerOut || answers.isEmpty()) {
            return;
        }
        String[] answer = answers.poll();
        byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
        int max = OwlBLEConnection.MAX_BLE_CHAR_LENGTH;
        for (int i = 0; i < BluetoothUUIDs.JSONOutputUUIDList.length; i++) {
            int from = Math.min(i * max, bytes.length);
            characteristics.get(BluetoothUUIDs.JSONOutputUUIDList[i])
                    .setValue(Arrays.copyOfRange(bytes, from, Math.min(from + max, bytes.length)));
        }
        answerOut = true;
        sendTaskComplete(answer[0] + ",1,1");
    }

    private void sendTaskComplete(String text) {
        if (appCallback == null || !isConnected()) {
            return;
        }
        BluetoothGattCharacteristic characteristic = characteristics.get(BluetoothUUIDs.TaskCompleteNotificationUUID);
        characteristic.setValue(text);
        appCallback.onCharacteristicChanged(gatt, characteristic);
    }

    private JSONArray one(JSONObject object) {
        return new JSONArray().put(object);
    }

    private void command(int id, JSONObject v) throws Exception {
        OwlCommand command = OwlCommand.from(id);
        if (v == null) {
            v = new JSONObject();
        }
        boolean dynamicChanged = false;
        switch (command) {
            case SET_NAME:
                name = v.getString("n");
                complete(id, !name.trim().isEmpty());
                return;
            case RESET_USER_SETTINGS:
                name = serial;
                passcodeHash = "";
                setupProgress = 0;
                lockedRegion = null;
                panoShiftAngle = 0;
                complete(id, true);
                notifyApp(BluetoothUUIDs.OwlDynamicPropertiesUUID);
                return;
            case GET_PASSCODE_HASH:
                answer(id, one(new JSONObject().put("p", passcodeHash)));
                return;
            case SET_PASSCODE_HASH:
                passcodeHash = v.optInt("reset") == 1 ? "" : v.getString("p");
                complete(id, true);
                return;
            case SCAN_WIFI: {
                JSONArray list = new JSONArray();
                for (Network network : networksInRange) {
                    list.put(new JSONObject().put("s", network.ssid).put("e", network.auth).put("r", network.rssi));
                }
                answer(id, list);
                return;
            }
            case ENABLE_AP_MODE:
            case DISABLE_AP_MODE:
                apMode = command == OwlCommand.ENABLE_AP_MODE;
                complete(id, true);
                return;
            case TRIGGER_CHECKIN: {
                Network network = currentNetwork();
                boolean online = network != null && hasInternet(network);
                if (online) {
                    checkIns++;
                }
                complete(id, online);
                return;
            }
            case CHECK_CAPTIVE_PORTAL: {
                Network network = currentNetwork();
                complete(id, network != null && network.captivePortalFields != null && !network.portalPassed);
                return;
            }
            case PARSE_CAPTIVE_PORTAL: {
                Network network = currentNetwork();
                if (network == null || network.captivePortalFields == null) {
                    complete(id, false);
                    return;
                }
                JSONArray fields = new JSONArray();
                for (String[] field : network.captivePortalFields) {
                    fields.put(new JSONObject().put("n", field[0]).put("t", field[1]).put("l", field[2]));
                }
                answer(id, fields);
                return;
            }
            case BYPASS_CAPTIVE_PORTAL: {
                Network network = currentNetwork();
                boolean filled = network != null && network.captivePortalFields != null;
                for (int i = 0; filled && i < network.captivePortalFields.size(); i++) {
                    filled = !v.optString(network.captivePortalFields.get(i)[0]).isEmpty();
                }
                if (filled) {
                    network.portalPassed = true;
                    setWifiState(hasInternet(network) ? 4 : 5, 0, null);
                }
                complete(id, filled);
                return;
            }
            case UPDATE_LOCKED_FRAMES:
                lockedRegion(id, v);
                return;
            case GET_PANO_SHIFT_ANGLE:
                answer(id, one(new JSONObject().put("a", panoShiftAngle)));
                return;
            case SET_PANO_SHIFT_ANGLE:
                panoShiftAngle = v.getInt("a");
                complete(id, true);
                return;
            case SET_TUTORIAL_PROGRESS: {
                int step = v.getInt("p");
                if (apiVersion == 5) {
                    setupProgress = Math.max(setupProgress, step);
                } else if (step == 2) {
                    setupProgress |= 2;
                } else if (step == 3) {
                    setupProgress |= 4;
                } else if (step == 1) {
                    setupProgress |= 1;
                }
                complete(id, true);
                return;
            }
            case REQUEST_MEETING_INFO:
            case GET_FLIP_VIDEO:
            case GET_DISPLAY_MODE:
            case GET_DISPLAY_MODE_ADMIN:
            case GET_WHITEBOARD_STATE:
            case GET_PRESENTER_MODE:
            case GET_PRESENTER_MODE_ADMIN:
                dynamicChanged = true;
                break;
            case SET_FLIP_VIDEO_OFF:
            case SET_FLIP_VIDEO_ON:
                videoFlipped = command == OwlCommand.SET_FLIP_VIDEO_ON;
                dynamicChanged = true;
                break;
            case GET_FEATURE_FLAGS: {
                JSONObject flags = new JSONObject();
                for (Map.Entry<String, Boolean> flag : featureFlags.entrySet()) {
                    flags.put(flag.getKey(), flag.getValue());
                }
                answer(id, one(flags));
                return;
            }
            case SET_DISPLAY_MODE:
                displayMode = v.getInt("m");
                dynamicChanged = true;
                break;
            case SET_DISPLAY_MODE_ADMIN:
                displayModeAdmin = v.getInt("m");
                dynamicChanged = true;
                break;
            case SET_WHITEBOARD_STATE_ON:
                whiteboardState = v.optString("s", "enable").equals("enable") ? 1 : 0;
                dynamicChanged = true;
                break;
            case SET_WHITEBOARD_STATE_OFF:
                whiteboardState = 0;
                dynamicChanged = true;
                break;
            case SET_PRESENTER_MODE_OFF:
            case SET_PRESENTER_MODE_ON:
                presenting = command == OwlCommand.SET_PRESENTER_MODE_ON;
                dynamicChanged = true;
                break;
            case SET_PRESENTER_MODE_OFF_ADMIN:
            case SET_PRESENTER_MODE_ON_ADMIN:
                presentingAdmin = command == OwlCommand.SET_PRESENTER_MODE_ON_ADMIN;
                dynamicChanged = true;
                break;
            case FLASH_OWL_EYES:
                eyeFlashes++;
                break;
            case UPDATE_AUDIO_PARAMS:
                if (v.optString("cmd").equals("set")) {
                    minSpeakerLevel = v.getInt("minSpeakerLevel");
                    noiseSuppressionLevel = v.getInt("noiseSuppressionLevel");
                    enableDTD = v.optBoolean("enableDTD", enableDTD);
                    dtdControl = v.optInt("dtdControl", dtdControl);
                }
                answer(id, one(new JSONObject().put("minSpeakerLevel", minSpeakerLevel)
                        .put("noiseSuppressionLevel", noiseSuppressionLevel).put("enableDTD", enableDTD)
                        .put("dtdControl", dtdControl)));
                return;
            case GET_OWL_NET_STATE:
                notifyApp(BluetoothUUIDs.OwlNetStatusUUID);
                break;
            case CONNECT_OWL_PAIR:
                connectPair(v);
                break;
            case DISCONNECT_OWL_PAIR:
                for (OwlDevice owl : new OwlDevice[] {this, partner}) {
                    if (owl != null) {
                        owl.netState = "unpaired";
                        owl.netRole = "loneOwl";
                        owl.pairRole = 0;
                        owl.notifyApp(BluetoothUUIDs.OwlNetStatusUUID);
                    }
                }
                partner = null;
                break;
            case GET_OWL_COUNTRY_CODE:
            case GET_OWL_DATA_SHARING:
                break;
            case SET_OWL_COUNTRY_CODE:
                countryCode = v.getString("c");
                break;
            case SET_OWL_DATA_SHARING_ON:
            case SET_OWL_DATA_SHARING_OFF:
                dataSharing = command == OwlCommand.SET_OWL_DATA_SHARING_ON;
                break;
            default:
                break;
        }
        complete(id, true);
        if (dynamicChanged) {
            notifyApp(BluetoothUUIDs.OwlDynamicPropertiesUUID);
        }
    }

    /** get, create, move, update, pin and delete of the one locked region the owl holds. */
    private void lockedRegion(int id, JSONObject v) throws JSONException {
        String cmd = v.optString("cmd");
        if (cmd.equals("delete")) {
            lockedRegion = null;
        } else if (!cmd.equals("get")) {
            if (!meetingActive || (lockedRegion == null && !cmd.equals("create"))) {
                complete(id, false);
                return;
            }
            JSONObject region = new JSONObject().put("id", v.getInt("id")).put("angle", v.getInt("angle"))
                    .put("size", v.getInt("size")).put("pinned", cmd.equals("pin")
                            || (lockedRegion != null && lockedRegion.optBoolean("pinned")));
            if (v.has("zoom")) {
                region.put("zoom", v.getDouble("zoom")).put("tilt", v.getInt("tilt"));
            }
            lockedRegion = region;
        }
        answer(id, lockedRegion == null ? new JSONArray() : one(lockedRegion));
    }

    /** The primary waits with a PIN; the secondary that brings the same PIN and the primary's
     *  address joins it, and both report connected. */
    private void connectPair(JSONObject v) throws JSONException {
        if (v.getString("role").equals("primaryOwl")) {
            pairPin = Integer.parseInt(v.getString("pin"));
            netState = "connecting";
            netRole = "primaryOwl";
            netIp = "10.0.0." + (Long.parseLong(serial, 16) % 200 + 2);
            notifyApp(BluetoothUUIDs.OwlNetStatusUUID);
            return;
        }
        OwlDevice primary = null;
        for (OwlDevice owl : allOwls) {
            if (owl != this && owl.host == host && owl.netState.equals("connecting") && owl.wifiMac.equals(v.optString("MAC"))) {
                primary = owl;
            }
        }
        if (primary == null || primary.pairPin != Integer.parseInt(v.getString("pin"))) {
            netState = "connectionFailed";
            notifyApp(BluetoothUUIDs.OwlNetStatusUUID);
            return;
        }
        joinPair(primary, this);
        primary.notifyApp(BluetoothUUIDs.OwlNetStatusUUID);
        notifyApp(BluetoothUUIDs.OwlNetStatusUUID);
    }

    private static final List<OwlDevice> allOwls = new ArrayList<>();

    {
        allOwls.add(this);
    }
}
