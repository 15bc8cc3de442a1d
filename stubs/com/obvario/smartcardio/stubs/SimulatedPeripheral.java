// Test stand-in for a Bluetooth LE device (a device, not rebuilt): the common part of a simulated
// card reader peripheral. It owns real BluetoothGattService/Characteristic/Descriptor objects
// (device information, battery, the reader's own service), answers GATT requests on its own
// single worker thread by calling the BluetoothGattCallback directly, reassembles the host's
// 20-byte writes into frames, notifies in 20-byte chunks, and holds the reader key, the battery
// level, the device-information values (firmware version included) and the card in the slot; a
// test can have it fault one reply (a short chunk, a bad checksum, an error, a wrong sequence)
// or fail connection attempts.
package com.obvario.smartcardio.stubs;

import android.bluetooth.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

import org.robolectric.shadow.api.Shadow;

public abstract class SimulatedPeripheral {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Error status: no card in the slot, or the card is not powered. */
    public static final int ERROR_NO_CARD = 0xFE;
    /** Error status: authentication failed, or a command came before authentication. */
    public static final int ERROR_SECURITY = 0xF0;
    /** Error status: unknown or malformed command, block out of sequence, unsupported PPS. */
    public static final int ERROR_PARAMETER = 0xF1;
    /** Default reader key: sixteen 0xFF bytes. */
    public static final byte[] DEFAULT_KEY = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "peripheral-" + getClass().getSimpleName());
        t.setDaemon(true);
        return t;
    });
    private final String uuidFormat;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<Integer, BluetoothGattCharacteristic> info = new HashMap<>();
    private final BluetoothGattCharacteristic battery;
    private final List<String> commandLog = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();

    /** A fault of one reply, made from the real reply to what the host sent (see injectFault). */
    public enum Fault {
        /** The reply's first 30 bytes (a 20-byte chunk, then a 10-byte middle chunk), then the reply. */
        SHORT_CHUNK,
        /** The reply with a byte of its frame flipped and the frame checksum left as it was, then the reply. */
        BAD_CHECKSUM,
        /** In place of the reply, an error reply to the same command with status ERROR_PARAMETER. */
        ERROR,
        /** Secure reader only: the reply with the next sequence number and its data inverted, then the reply. */
        WRONG_SEQUENCE
    }

    // The current link, changed only on the worker thread.
    private volatile ShadowGattPeripheral link;
    private volatile boolean connected;
    private volatile boolean discovered;
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;

    // Touched only on the worker thread.
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    private final ByteArrayOutputStream chainIn = new ByteArrayOutputStream();
    private byte[] chainOut;
    private int chainPos;
    byte[] key = DEFAULT_KEY.clone();
    private Fault fault;
    private volatile boolean refusing;
    volatile SimulatedCard card;

    /**
     * @param uuidFormat turns a 16-bit id such as 0x2A26 into this reader's UUID
     * @param infoIds    the device-information characteristics (service 0x180A), "SIM-2A24" etc.
     */
    SimulatedPeripheral(String uuidFormat, int... infoIds) {
        this.uuidFormat = uuidFormat;
        BluetoothGattService infoService = addService(uuid(0x180A));
        for (int id : infoIds) {
            info.put(id, characteristic(infoService, uuid(id), false));
            info.get(id).setValue(String.format("SIM-%04X", id).getBytes(StandardCharsets.UTF_8));
        }
        battery = characteristic(addService(uuid(0x180F)), uuid(0x2A19), true);
        battery.setValue(new byte[] {100});
    }

    /** The service a scan record advertises and the library filters on. */
    public abstract UUID getServiceUuid();

    /** Size of the frame starting with these bytes: -1 not known yet, 0 garbage to drop. */
    abstract int frameLength(byte[] head);

    /** A complete frame written by the host (worker thread). */
    abstract void onFrame(byte[] frame);

    /** Sends the card inserted / removed notification (worker thread). */
    abstract void onCardEvent(boolean inserted);

    /** Forgets the authentication state of the previous link (worker thread). */
    abstract void resetSession();

    // Configuration from the test, applied in order on the worker thread.

    /** Sets the reader key (16 bytes); null restores the default key. */
    public void setKey(byte[] newKey) {
        byte[] k = newKey == null ? DEFAULT_KEY.clone() : newKey.clone();
        if (k.length != 16) {
            throw new IllegalArgumentException("Key length must be 16 bytes");
        }
        run(() -> key = k);
    }

    public void setFirmwareVersion(String version) {
        setInfo(0x2A26, version);
    }

    /** Sets a device-information value by its 16-bit id, e.g. 0x2A24 model, 0x2A25 serial. */
    public void setInfo(int id, String value) {
        setInfo(id, value.getBytes(StandardCharsets.UTF_8));
    }

    public void setInfo(int id, byte[] value) {
        BluetoothGattCharacteristic c = info.get(id);
        if (c == null) {
            throw new IllegalArgumentException("No characteristic " + Integer.toHexString(id));
        }
        byte[] v = value.clone();
        run(() -> c.setValue(v));
    }

    /** Sets the battery level (0..255), notified when the host enabled notifications. */
    public void setBatteryLevel(int level) {
        run(() -> {
            battery.setValue(new byte[] {(byte) level});
            send(battery, new byte[] {(byte) level});
        });
    }

    /** Puts a card, unpowered, in the slot and notifies the host when connected. */
    public void insertCard(SimulatedCard newCard) {
        run(() -> {
            card = newCard;
            newCard.powerOff();
            onCardEvent(true);
        });
    }

    public void removeCard() {
        run(() -> {
            card = null;
            onCardEvent(false);
        });
    }

    /**
     * Applies the fault to the next reply to a command; SHORT_CHUNK waits for a reply of three or
     * more notifications (over 40 bytes as sent).
     */
    public void injectFault(Fault newFault) {
        run(() -> fault = newFault);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Commands received so far, e.g. "70", "62", "6F/00" (secure: chain flag), "67/01". */
    public List<String> getCommandLog() {
        return new ArrayList<>(commandLog);
    }

    /** Fails connection attempts as the stack reports it: a disconnect with status 133 (GATT_ERROR). */
    public void refuseConnections(boolean refuse) {
        refusing = refuse;
    }

    /** Drops the link as if the reader went out of range (status 8, connection timeout). */
    public void dropConnection() {
        run(() -> endLink(8));
    }

    /** Connection interceptor: attaches the new gatt (dropping any previous link) and connects. */
    public void attach(BluetoothGatt newGatt) {
        Object shadow = Shadow.extract(newGatt);
        if (!(shadow instanceof ShadowGattPeripheral)) {
            throw new IllegalStateException("Add @Config(shadows = ShadowGattPeripheral.class)");
        }
        ShadowGattPeripheral s = (ShadowGattPeripheral) shadow;
        s.attach(this);
        BluetoothGattCallback newCallback = s.getGattCallback();
        if (refusing) {
            run(() -> newCallback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        run(() -> {
            endLink(BluetoothGatt.GATT_SUCCESS);
            link = s;
            gatt = newGatt;
            callback = newCallback;
            connected = true;
            discovered = false;
            notifying.clear();
            inbox.reset();
            chainIn.reset();
            chainOut = null;
            resetSession();
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_CONNECTED);
        });
    }

    boolean isConnectedTo(ShadowGattPeripheral s) {
        return connected && link == s;
    }

    void disconnect(ShadowGattPeripheral s) {
        request(s, () -> endLink(BluetoothGatt.GATT_SUCCESS));
    }

    void close(ShadowGattPeripheral s) {
        run(() -> {
            if (link == s) {
                connected = false;
                link = null;
            }
        });
    }

    boolean discover(ShadowGattPeripheral s) {
        return request(s, () -> {
            discovered = true;
            callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
    }

    List<BluetoothGattService> services(ShadowGattPeripheral s) {
        return isConnectedTo(s) && discovered ? Collections.unmodifiableList(services)
                : Collections.emptyList();
    }

    boolean read(ShadowGattPeripheral s, BluetoothGattCharacteristic c) {
        return request(s, () -> callback.onCharacteristicRead(gatt, c,
                c.getValue() == null ? new byte[0] : c.getValue().clone(), BluetoothGatt.GATT_SUCCESS));
    }

    boolean write(ShadowGattPeripheral s, BluetoothGattCharacteristic c, byte[] value) {
        return request(s, () -> {
            callback.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
            inbox.write(value, 0, value.length);
            byte[] data = inbox.toByteArray();
            int length = frameLength(data);
            if (length == 0 || length > 0 && data.length >= length) {
                inbox.reset();
                if (length > 0) {
                    onFrame(Arrays.copyOf(data, length));
                }
            }
        });
    }

    boolean writeDescriptor(ShadowGattPeripheral s, BluetoothGattDescriptor d, byte[] value) {
        return request(s, () -> {
            if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic());
            } else if (d.getUuid().equals(CCCD)) {
                notifying.remove(d.getCharacteristic());
            }
            callback.onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS);
        });
    }

    UUID uuid(int id) {
        return UUID.fromString(String.format(uuidFormat, id));
    }

    BluetoothGattService addService(UUID id) {
        BluetoothGattService s = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(s);
        return s;
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID id, boolean notify) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | (notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0),
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notify) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ
                    | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        s.addCharacteristic(c);
        return c;
    }

    /** Notifies data in chunks of at most 20 bytes, if the host enabled notifications. */
    void send(BluetoothGattCharacteristic c, byte[] data) {
        for (int off = 0; connected && notifying.contains(c) && off < data.length; off += 20) {
            byte[] chunk = Arrays.copyOfRange(data, off, Math.min(data.length, off + 20));
            c.setValue(chunk);
            callback.onCharacteristicChanged(gatt, c, chunk);
        }
    }

    /**
     * Chained APDU block data[off..], flag 0 single, 1 first, 3 middle, 2 last, 0x10 more. Returns
     * [0x10] after a first or middle block, else the next response block [tag][up to max bytes],
     * tag 0 whole, 1 first, 3 middle, 2 last; null when out of sequence. Needs a powered card.
     */
    byte[] chainBlock(int flag, byte[] data, int off, int max) {
        if (flag == 0 || flag == 1) {
            chainIn.reset();
        }
        if (flag >= 0 && flag <= 3) {
            chainIn.write(data, off, data.length - off);
        }
        if (flag == 1 || flag == 3) {
            return new byte[] {0x10};
        } else if (flag == 0 || flag == 2) {
            chainOut = card.transmit(chainIn.toByteArray());
            chainPos = 0;
        } else if (flag != 0x10 || chainOut == null) {
            return null;
        }
        int n = Math.min(max, chainOut.length - chainPos);
        boolean last = chainPos + n == chainOut.length;
        byte[] r = new byte[n + 1];
        r[0] = (byte) (chainPos == 0 ? (last ? 0 : 1) : (last ? 2 : 3));
        System.arraycopy(chainOut, chainPos, r, 1, n);
        chainPos += n;
        chainOut = last ? null : chainOut;
        return r;
    }

    /** The injected fault, once, for a reply of this many bytes as sent (worker thread). */
    Fault takeFault(int length) {
        if (fault == Fault.SHORT_CHUNK && length <= 40) {
            return null;
        }
        Fault f = fault;
        fault = null;
        return f;
    }

    void log(String format, Object... args) {
        commandLog.add(String.format(format, args));
    }

    /** Major version: the digits before the first dot of the firmware string. */
    int firmwareMajor() {
        byte[] v = info.get(0x2A26).getValue();
        String digits = new String(v == null ? new byte[0] : v, StandardCharsets.UTF_8)
                .split("\\.")[0].replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** AES-128 CBC, zero IV, no padding, over data[off, off + len). */
    static byte[] aes(int mode, byte[] key, byte[] data, int off, int len) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data, off, len);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES over the data zero-padded to a multiple of 16 bytes. */
    static byte[] aesPadded(int mode, byte[] key, byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        return aes(mode, key, padded, 0, padded.length);
    }

    static byte xor(byte[] data, int off, int len) {
        byte x = 0;
        for (int i = off; i < off + len; i++) {
            x ^= data[i];
        }
        return x;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    byte[] random16() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b;
    }

    private void endLink(int status) {
        if (connected) {
            connected = false;
            callback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** Queues a GATT request of the given link; refused when that link is not connected. */
    private boolean request(ShadowGattPeripheral s, Runnable task) {
        boolean accepted = isConnectedTo(s);
        if (accepted) {
            run(() -> {
                if (isConnectedTo(s)) {
                    task.run();
                }
            });
        }
        return accepted;
    }

    private void run(Runnable task) {
        worker.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                e.printStackTrace();
            }
        });
    }
}
