package com.solretro.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.solretro.blelibrary.config.BleConfig;
import com.solretro.blelibrary.device.AiLinkBleCheckUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the payment speaker's BLE side (a device), run on Robolectric's Bluetooth shadows.
 * It advertises its cid (manufacturer data cidHi cidLo vid pid, plus its service UUID), serves
 * service BleConfig.UUID_SERVER_WIFI_BLE (write characteristic; two notify characteristics with
 * CCCDs), decodes each A6/A7 frame the app writes and answers as WifiBleDevice / BtBleDevice /
 * BleDevice parse it. cid 42/71 = Wi-Fi speaker, 49 = BT speaker (answers the A6 0x23 handshake).
 * Use: enable the adapter, {@code new BleSpeakerPeer(mac, cid)}, {@link #advertise(int)} while
 * the app scans, then idle the main looper; the state fields are the device's, for tests to set and read.
 */
public class BleSpeakerPeer {
    public static class Network {
        public final String ssid;
        public final int auth;
        public final int rssi;
        public final String password;
        public final String bssid;

        Network(String ssid, int auth, int rssi, String password, String bssid) {
            this.ssid = ssid;
            this.auth = auth;
            this.rssi = rssi;
            this.password = password;
            this.bssid = bssid;
        }
    }

    public final String mac;
    public final int cid;
    public final List<Network> networks = new ArrayList<>();
    //WifiBleConfig.WIFIType
    public int wifiState = 1;
    public String wifiSsid = "";
    public String version = "LM04W_1.0.0";
    //BT speaker 0x0B answer: name prefix(2) month d f f2 yy mm dd
    public byte[] btVersion = {'L', 'M', 4, 1, 10, 0, 24, 1, 1};
    public long deviceId = 860000000000001L;
    public int volume = 5;
    public int model = 2;
    public String btName;
    public int powerMv = 4000;
    public int batteryState = 0;
    //false: answer the handshake wrongly
    public boolean handshakeOk = true;
    //the next n connections fail with GATT status 133
    public int failConnections;
    //what the speaker announced (Wi-Fi: amount or text; BT: voice id)
    public final List<String> spoken = new ArrayList<>();
    public final ByteArrayOutputStream ota = new ByteArrayOutputStream();
    //every A6/A7 payload received
    public final List<byte[]> received = new ArrayList<>();

    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private String pendingSsid = "";
    private String pendingPwd = "";
    private int pendingResult;

    public BleSpeakerPeer(String mac, int cid) {
        this.mac = mac.toUpperCase(Locale.US);
        this.cid = cid;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.mac);
        btName = "ELink speaker " + this.mac.replace(":", "").substring(8);
        shadowOf(device).setName(btName);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    public BleSpeakerPeer addNetwork(String ssid, int auth, int rssi, String password) {
        networks.add(new Network(ssid, auth, rssi, password, String.format(Locale.US, "02:00:00:00:00:%02x", networks.size())));
        return this;
    }

    /**
     * One advert to every running LE scan.
     */
    public void advertise(int rssi) {
        UUID service = cid == 49 ? BleConfig.UUID_SERVER_BT_BLE : BleConfig.UUID_SERVER_WIFI_BLE;
        int uuid16 = (int) (service.getMostSignificantBits() >>> 32);
        byte[] adv = {2, 0x01, 0x06, 3, 0x03, (byte) uuid16, (byte) (uuid16 >> 8), 5, (byte) 0xFF, (byte) (cid >> 8), (byte) cid, 1, 1};
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, adv);
        }
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /**
     * The speaker drops the link (status 0).
     */
    public void disconnect() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    /**
     * BT speaker: reports a reset.
     */
    public void reset() {
        notifyApp(new byte[]{0x0F, 0x01});
    }

    /**
     * Sends an A7 payload to the app on the notify characteristic.
     */
    public void notifyApp(byte[] payload) {
        byte[] frame = AiLinkBleCheckUtil.sendMcuDataFormat(new byte[]{(byte) (cid >> 8), (byte) cid}, payload);
        send(frame);
    }

    private void send(byte[] frame) {
        // Notifications reach the app's callback whether or not it has written the CCCD
        // descriptors on the notify characteristics, because this stub never checks them; a
        // standard BLE peripheral sends notifications only after the client has enabled them
        // through that descriptor.
        main.post(() -> {
            if (gatt != null) {
                notify.setValue(frame);
                app.onCharacteristicChanged(gatt, notify);
            }
        });
    }

    private void onConnect(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(BleConfig.UUID_SERVER_WIFI_BLE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleConfig.UUID_WRITE_AILINK,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifyChar = notifyCharacteristic(BleConfig.UUID_NOTIFY_AILINK);
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(notifyCharacteristic(BleConfig.UUID_WRITE_NOTIFY_AILINK));
        shadow.addDiscoverableService(service);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Tap(appCallback));
        main.post(() -> {
            if (failConnections > 0) {
                failConnections--;
                appCallback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            gatt = g;
            app = appCallback;
            notify = notifyChar;
            shadow.notifyConnection(mac);
        });
    }

    private static BluetoothGattCharacteristic notifyCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BleConfig.UUID_NOTIFY_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /**
     * Sits between the shadow GATT and the app's callback and reads every frame the app writes.
     */
    private class Tap extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Tap(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (BleConfig.UUID_WRITE_AILINK.equals(characteristic.getUuid())) {
                receive(characteristic.getValue());
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }

    private void receive(byte[] frame) {
        if (!AiLinkBleCheckUtil.checkReturnDataFormat(frame)) {
            return;
        }
        if (frame[0] == (byte) 0xA6) {
            byte[] payload = AiLinkBleCheckUtil.returnBleDataFormat(frame);
            received.add(payload);
            if (payload[0] == 0x23) {
                byte[] key = Arrays.copyOfRange(payload, 1, payload.length);
                send(AiLinkBleCheckUtil.sendHandshakeFormat(handshakeOk ? AiLinkBleCheckUtil.bleEncrypt(key) : key, (byte) 0x24));
            }
            return;
        }
        byte[] payload = AiLinkBleCheckUtil.returnMcuDataFormat(frame);
        if (payload.length == 0) {
            return;
        }
        received.add(payload);
        if (cid == 49) {
            btCommand(payload);
        } else {
            wifiCommand(payload);
        }
    }

    private void wifiCommand(byte[] p) {
        switch (p[0]) {
            case 0x02:
                for (Network n : networks) {
                    notifyApp(withText(0x02, String.format(Locale.US, "{\"ssid\":\"%s\",\"auth\":%d,\"bssid\":\"%s\",\"rssi\":%d}",
                            n.ssid, n.auth, n.bssid, n.rssi)));
                }
                notifyApp(new byte[]{0x03, (byte) networks.size()});
                break;
            case 0x04:
                Network current = find(wifiSsid);
                notifyApp(withText(0x04, String.format(Locale.US, "{\"state\":%d,\"ssid\":\"%s\",\"rssi\":%d}",
                        wifiState, wifiSsid, current == null ? -50 : current.rssi)));
                //connecting → getting IP → result, one step per status request
                if (wifiState == 2) {
                    wifiState = 3;
                } else if (wifiState == 3) {
                    wifiState = pendingResult;
                }
                break;
            case 0x05:
                pendingSsid = text(p, 1);
                break;
            case 0x06:
                pendingPwd = text(p, 1);
                break;
            case 0x07:
                Network n = find(pendingSsid);
                pendingResult = n == null ? 9 : n.auth > 0 && !n.password.equals(pendingPwd) ? 8 : 4;
                wifiSsid = pendingSsid;
                wifiState = 2;
                break;
            case 0x08:
                wifiState = 1;
                wifiSsid = "";
                break;
            case 0x09:
                spoken.add(text(p, 2));
                notifyApp(new byte[]{0x09, 0x01});
                break;
            case 0x0A:
                volume = p[1] & 0xFF;
                notifyApp(new byte[]{0x0A, (byte) volume});
                break;
            case 0x0B:
                notifyApp(withText(0x0B, version));
                break;
            case 0x0C:
                notifyApp(withText(0x0C, String.valueOf(deviceId)));
                break;
            case 0x0D:
                ota.write(p, 3, p.length - 3);
                notifyApp(new byte[]{0x0D, 0x01});
                break;
            case 0x0F:
                spoken.add(text(p, 1));
                notifyApp(new byte[]{0x0F, 0x01});
                break;
            default:
                break;
        }
    }

    private void btCommand(byte[] p) {
        switch (p[0]) {
            case 0x09:
                spoken.add(String.valueOf(ByteBuffer.wrap(p, 2, 4).getInt()));
                notifyApp(new byte[]{0x09, 0x01});
                break;
            case 0x0A:
                volume = p[1] & 0xFF;
                notifyApp(new byte[]{0x0A, 0x01, (byte) volume});
                break;
            case 0x0B:
                byte[] answer = new byte[btVersion.length + 1];
                answer[0] = 0x0B;
                System.arraycopy(btVersion, 0, answer, 1, btVersion.length);
                notifyApp(answer);
                break;
            case 0x0C:
                model = p[1];
                notifyApp(new byte[]{0x0C, 0x01, (byte) model});
                break;
            case 0x0D:
                if (p[1] == 0x01) {
                    byte[] macAnswer = new byte[8];
                    macAnswer[0] = 0x0D;
                    macAnswer[1] = 0x01;
                    String[] parts = mac.split(":");
                    for (int i = 0; i < 6; i++) {
                        macAnswer[2 + i] = (byte) Integer.parseInt(parts[5 - i], 16);
                    }
                    notifyApp(macAnswer);
                } else {
                    notifyApp(withText(new byte[]{0x0D, 0x02}, btName));
                }
                break;
            case 0x0E:
                notifyApp(p[1] == 0x01 ? new byte[]{0x0E, 0x01, (byte) (powerMv >> 8), (byte) powerMv}
                        : new byte[]{0x0E, 0x02, (byte) batteryState});
                break;
            default:
                break;
        }
    }

    private Network find(String ssid) {
        for (Network n : networks) {
            if (n.ssid.equals(ssid)) {
                return n;
            }
        }
        return null;
    }

    private static String text(byte[] p, int from) {
        return new String(p, from, p.length - from, StandardCharsets.UTF_8);
    }

    private static byte[] withText(int cmd, String text) {
        return withText(new byte[]{(byte) cmd}, text);
    }

    private static byte[] withText(byte[] head, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] out = Arrays.copyOf(head, head.length + t.length);
        System.arraycopy(t, 0, out, head.length, t.length);
        return out;
    }
}
