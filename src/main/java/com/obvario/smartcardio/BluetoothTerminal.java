/*
 * Adapts a Bluetooth LE reader to the javax.smartcardio CardTerminal API. Most public CardTerminal
 * methods call initialize, which runs a subclass's initializeReader, and then read the shared
 * ReaderState under its monitor to decide card presence and protocol state. Subclasses implement
 * the reader protocol through the abstract resetCard, negotiateProtocol, transmitApdu and
 * controlWithTimeout. They build it from the blocking GATT helpers here: each helper starts an
 * asynchronous BluetoothGatt request, then waits on its own lock and condition until gattCallback
 * sets a done flag and status, the shared cancel flag is set, or the timeout expires. Notification
 * data reaches callers through a queue that enqueueData fills and dequeueData drains. connectGatt
 * must open gatt before discoverServices, reads or writes use it.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

/**
 * Command entry points and GATT connect and close are synchronized on the terminal, so only one of
 * them runs at a time. terminalState is locked separately, and only for short reads and updates of
 * the card state.
 */
abstract class BluetoothTerminal extends CardTerminal {

    /**
     * Has no methods. onCardStateChanged casts the listener to
     * BluetoothTerminalManager.ConnectionListener to reach its monitor.
     */
    interface StateListener {
    }

    private final BluetoothTerminalManager manager;
    private final BluetoothDevice device;

    /**
     * Card state shared with atrParser and subclasses. Going by the checks below, 1 or less means
     * no card, 5 means negotiable and 6 means specific. The code here takes its monitor around
     * each state check.
     */
    final ReaderState terminalState = new ReaderState();
    AtrParser atrParser = new AtrParser(terminalState);

    private TerminalTimeouts timeouts = new TerminalTimeouts();

    /**
     * Written by the GATT callback and by closeGatt, and read without any lock, hence volatile. It
     * holds a BluetoothProfile connection state.
     */
    private volatile int connectionState;
    /**
     * One flag checked by every wait loop. Each blocking operation clears it before starting its
     * request, so a value left over from an earlier operation does not stop a new one.
     */
    private boolean operationCancelled;
    private BluetoothGatt gatt;
    private BluetoothCard connection;

    /**
     * Each lock, condition, done flag and status group below pairs one kind of GATT request with
     * its callback. The caller clears the flag and waits, and the callback sets the flag and
     * status under the same lock and signals.
     */
    private Lock connLock = new ReentrantLock();
    private Condition connCondition = connLock.newCondition();
    private boolean connected;
    private int connStatus;

    private Lock disconnectLock = new ReentrantLock();
    private Condition disconnectCondition = disconnectLock.newCondition();
    private boolean disconnected;

    private Lock servicesLock = new ReentrantLock();
    private Condition servicesCondition = servicesLock.newCondition();
    private boolean servicesDiscovered;
    private int servicesStatus;

    /**
     * The characteristic of the pending read. The callback matches it by identity, and it is set
     * to null after the wait, so a late callback for an earlier read no longer matches and is
     * ignored.
     */
    private BluetoothGattCharacteristic readCharacteristic;
    private Lock readLock = new ReentrantLock();
    private Condition readCondition = readLock.newCondition();
    private boolean readDone;
    private int readStatus;

    /**
     * Matched by identity in onCharacteristicWrite and cleared after each wait, as with
     * readCharacteristic.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private Lock writeLock = new ReentrantLock();
    private Condition writeCondition = writeLock.newCondition();
    private boolean writeDone;
    private int writeStatus;

    /**
     * Matched by identity in onDescriptorWrite and cleared after each wait, as with
     * readCharacteristic.
     */
    private BluetoothGattDescriptor writeDescriptor;
    private Lock descriptorLock = new ReentrantLock();
    private Condition descriptorCondition = descriptorLock.newCondition();
    private boolean descriptorDone;
    private int descriptorStatus;

    /**
     * FIFO of received data, guarded by its own monitor. notifyReady, guarded by notifyLock, only
     * tells a waiter that something was queued.
     */
    private final Queue<NotificationData> notifications = new LinkedList<>();
    private Lock notifyLock = new ReentrantLock();
    private Condition notifyCondition = notifyLock.newCondition();
    private boolean notifyReady;

    private StateListener listener;

    private Lock cardLock = new ReentrantLock();
    private Condition cardCondition = cardLock.newCondition();
    /**
     * Set by onCardStateChanged and consumed by waitForCard, both under cardLock.
     */
    private boolean cardChanged;

    /**
     * Snapshots taken by updateState; isCardInserted and isCardRemoved compare the two.
     */
    private int previousCardState;
    private int currentCardState;

    BluetoothTerminal(BluetoothTerminalManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;

        this.listener = manager.getStateListener();
    }

    void onDataReceived(byte[] data) {
        // Implemented by subclasses
    }

    abstract int getDeviceType();

    /**
     * Defaults for readers that lack these queries (status 0, level -1, info null); subclasses
     * override them.
     */
    int getBatteryStatus(long timeout) throws CardException {
        return 0;
    }

    int getBatteryLevel(long timeout) throws CardException {
        return -1;
    }

    String getDeviceInfo(int index, long timeout) throws CardException {
        return null;
    }

    abstract void setAuthKey(byte[] key);

    /**
     * Makes sure the reader is initialized, so reader queries work before any card is connected.
     */
    void ensureOpen() throws CardException {
        initialize();
    }

    /**
     * Rejects an absent card (state 1 or less) before any request, so the subclass resetCard runs
     * only with a card present. The flag is set under the monitor, and the throw happens after the
     * monitor is released.
     */
    synchronized byte[] resetCard(int mode) throws CommandException,
            InterruptedException, TimeoutException {
        boolean cardRemoved = false;

        synchronized (terminalState) {
            if (terminalState.getState() <= 1) {
                cardRemoved = true;
            }
        }

        if (cardRemoved) {
            throw new CardRemovedException("Card is removed");
        }

        return resetCard(mode, timeouts.getPowerTimeout());
    }

    /**
     * There are three outcomes. A specific card whose selected protocol shares a bit with
     * preferredProtocols returns that protocol with no exchange. A present card otherwise has its
     * ATR parsed again and, if its protocols overlap the preferred ones, goes to
     * negotiateProtocol. State 1 or less throws CardRemovedException. Example: selected 0x1 and
     * preferred 0x2 share no bit, so the ATR is parsed again.
     */
    synchronized int setProtocol(int preferredProtocols)
            throws CommandException, InterruptedException,
            TimeoutException {
        int activeProtocol = 0;
        boolean isSpecific = false;
        boolean cardRemoved = false;

        synchronized (terminalState) {
            if (terminalState.getState() == 6) {
                activeProtocol = atrParser.getSelectedProtocol();
                if ((activeProtocol & preferredProtocols) != 0) {
                    isSpecific = true;
                }
            }

            if (!isSpecific) {
                if (terminalState.getState() > 1) {
                    // The top bit of preferredProtocols selects PTS mode 0 when set and 1 when
                    // clear. The mode is set before parseAtr runs.
                    if ((preferredProtocols & 0x80000000) != 0) {
                        atrParser.getTransmissionParams().setPtsMode(0);
                    } else {
                        atrParser.getTransmissionParams().setPtsMode(1);
                    }
                    atrParser.parseAtr();

                    // parseAtr must leave the card negotiable or specific. A lower state is
                    // reported as IllegalStateException, not as a removed card.
                    if (terminalState.getState() < 5) {
                        throw new IllegalStateException("Current state must be either negotiable or specific: "
                                + terminalState.getState());
                    }

                    // With no overlap the card is left negotiable with no selected protocol, so a
                    // later call parses the ATR again.
                    if ((atrParser.getProtocols() & preferredProtocols) == 0) {
                        terminalState.setState(5);
                        atrParser.setSelectedProtocol(0);
                        throw new ProtocolMismatchException("Preferred protocols does not match with the card");
                    }
                } else {
                    cardRemoved = true;
                }
            }
        }

        if (cardRemoved) {
            throw new CardRemovedException("Card is removed");
        }

        if (isSpecific) {
            return activeProtocol;
        }

        // Negotiation runs after the terminalState monitor is released, so threads that only read the
        // card state are not held for the exchange.
        activeProtocol = negotiateProtocol(preferredProtocols, timeouts.getProtocolTimeout());

        return activeProtocol;
    }

    /**
     * Sends only when the card is specific (state 6) and a non-zero protocol is selected, as a
     * successful setProtocol leaves it. Otherwise it throws IllegalStateException rather than a
     * card exception.
     */
    synchronized byte[] transmit(byte[] command, int commandOffset, int commandLength)
            throws CommandException, InterruptedException, TimeoutException {
        int activeProtocol = 0;
        boolean isSpecific = false;

        synchronized (terminalState) {
            if (terminalState.getState() == 6) {
                isSpecific = true;
            }
        }

        if (!isSpecific) {
            throw new IllegalStateException("Current state must be specific: " + terminalState.getState());
        }

        // The selected protocol is only checked for non-zero here; the subclass transmitApdu
        // receives just the command and the APDU timeout.
        activeProtocol = atrParser.getSelectedProtocol();
        if (activeProtocol == 0) {
            throw new IllegalStateException("Active protocol must be either T=0 or T=1");
        }

        return transmitApdu(command, commandOffset, commandLength, timeouts.getApduTimeout());
    }

    /**
     * Unlike resetCard and transmit, this method itself checks no card state, so control codes are
     * passed on with or without a card.
     */
    synchronized byte[] control(int ioControlCode, byte[] sendBuffer, int sendOffset, int sendLength)
            throws CommandException, InterruptedException, TimeoutException {
        return controlWithTimeout(ioControlCode, sendBuffer, sendOffset, sendLength, timeouts.getControlTimeout());
    }

    /**
     * Reader-specific operations for subclasses. The synchronized wrappers above check the card
     * state and pass the matching timeout from timeouts.
     */
    abstract byte[] resetCard(int mode, long timeout) throws CommandException,
            InterruptedException, TimeoutException;

    abstract int negotiateProtocol(int preferredProtocols, long timeout)
            throws CommandException, InterruptedException,  TimeoutException;

    abstract byte[] transmitApdu(byte[] command, int commandOffset, int commandLength, long timeout)
            throws CommandException, InterruptedException, TimeoutException;

    abstract byte[] controlWithTimeout(int ioControlCode, byte[] sendBuffer, int sendOffset, int sendLength,
            long timeout)
            throws CommandException, InterruptedException, TimeoutException;

    /**
     * Called by initialize with the connection timeout, so it runs on every connect, isCardPresent
     * and updateState. Any failure in it closes GATT.
     */
    abstract void initializeReader(long timeout) throws CommandException, InterruptedException, TimeoutException;

    /**
     * Any previous connection is closed first, so at most one BluetoothGatt is open per terminal.
     * On success connected is cleared again so the next open starts from false. Each await
     * restarts the full timeout. A failed attempt ends in GattStatusException.
     */
    synchronized void connectGatt(long timeout) throws CommandException, InterruptedException, TimeoutException {
        closeGatt();

        connLock.lock();
        try {
            connected = false;
            operationCancelled = false;
            // Reset to success, so that only a callback status can stop the loop early.
            connStatus = BluetoothGatt.GATT_SUCCESS;

            Log.trace();

            gatt = device.connectGatt(manager.getContext(), false, gattCallback);
            if (gatt != null) {
                // A callback with an error status ends the loop. A disconnect reported with
                // success status wakes the waiter, which goes back to waiting.
                while (!connected && !operationCancelled && connStatus == BluetoothGatt.GATT_SUCCESS) {
                    // A timeout of zero or less waits with no limit.
                    if (timeout <= 0) {
                        connCondition.await();
                    } else {
                        if (!connCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                            break;
                        }
                    }
                }

                if (!operationCancelled) {
                    if (connected) {
                        connected = false;
                    } else if (connStatus != BluetoothGatt.GATT_SUCCESS) {
                        throw new GattStatusException("connectGatt", connStatus);
                    } else {
                        throw new TimeoutException("Operation timed out");
                    }
                } else {
                    throw new OperationCancelledException("Operation is cancelled");
                }
            } else {
                throw new BleNotSupportedException("Bluetooth LE not supported");
            }
        } finally {
            connLock.unlock();
        }
    }

    /**
     * With gatt null, only connectionState is reset. Otherwise a gatt that is not yet disconnected
     * is asked to disconnect, and the callback is awaited for up to 5 seconds before close. In
     * every path connectionState is STATE_DISCONNECTED on return.
     */
    synchronized void closeGatt() {
        if (gatt != null) {
            if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                disconnectLock.lock();
                try {
                    disconnected = false;
                    operationCancelled = false;

                    Log.trace();
                    gatt.disconnect();

                    // Wait at most 5 seconds for the disconnection callback
                    while (!disconnected && !operationCancelled) {
                        if (!disconnectCondition.await(5000, TimeUnit.MILLISECONDS)) {
                            break;
                        }
                    }

                    // Cleared so the next close starts from false.
                    disconnected = false;
                } catch (InterruptedException e) {
                    // An interrupt ends the wait and is logged, and the gatt is still closed
                    // below.
                    Log.trace();
                } finally {
                    disconnectLock.unlock();
                }
            }

            // close runs even when no disconnect callback arrived within the 5 seconds.
            gatt.close();
            gatt = null;
        }

        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Follows the same wait pattern as connectGatt but is not synchronized. gatt must already be
     * open. A callback with a non-success status throws GattStatusException.
     */
    void discoverServices(long timeout) throws CommandException, InterruptedException, TimeoutException {
        servicesLock.lock();
        try {
            servicesDiscovered = false;
            operationCancelled= false;

            Log.trace();

            if (gatt.discoverServices()) {
                while (!servicesDiscovered && !operationCancelled) {
                    if (timeout <= 0) {
                        servicesCondition.await();
                    } else {
                        if (!servicesCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                            break;
                        }
                    }
                }

                if (!operationCancelled) {
                    if (servicesDiscovered) {
                        if (servicesStatus == BluetoothGatt.GATT_SUCCESS) {
                            servicesDiscovered = false;
                        } else {
                            throw new GattStatusException("discoverServices", servicesStatus);
                        }
                    } else {
                        throw new TimeoutException("Operation timed out");
                    }
                } else {
                    throw new OperationCancelledException("Operation is cancelled");
                }
            } else {
                throw new ServiceDiscoveryException("Service discovery not started");
            }
        } finally {
            servicesLock.unlock();
        }
    }

    int getConnectionState() {
        return connectionState;
    }

    List<BluetoothGattService> getServices() {
        // gatt is read once into a local, so a closeGatt that sets it to null between the check
        // and the call cannot cause a null dereference.
        BluetoothGatt currentGatt = gatt;
        return currentGatt == null ? null : currentGatt.getServices();
    }

    /**
     * Sends data as consecutive writes of at most 20 bytes, and each write's callback is awaited
     * before the next starts. For example, 45 bytes go out as 20, 20 and 5, and an empty array
     * sends nothing. A failure on any chunk throws and leaves the remaining chunks unsent.
     */
    void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data, long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        byte[] buffer;
        int remainingLen = data.length;
        int offset = 0;
        int length;

        // Data is written in chunks of at most 20 bytes
        while (remainingLen > 0) {
            if (remainingLen > 20) {
                length = 20;
            } else {
                length = remainingLen;
            }

            buffer = new byte[length];
            System.arraycopy(data, offset, buffer, 0, length);

            Log.trace();
            // The chunk is placed on the characteristic before writeLock is taken; the write
            // request below sends that value.
            if (!characteristic.setValue(buffer)) {
                throw new SetValueException("Characteristic failed to set the value");
            }

            writeLock.lock();
            try {
                writeDone = false;
                operationCancelled = false;
                // Set before the request is started, so that the callback can match it.
                writeCharacteristic = characteristic;

                Log.trace();

                if (gatt.writeCharacteristic(characteristic)) {
                    while (!writeDone && !operationCancelled) {
                        if (timeout <= 0) {
                            writeCondition.await();
                        } else {
                            if (!writeCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                                break;
                            }
                        }
                    }

                    writeCharacteristic = null;

                    if (!operationCancelled) {
                        if (writeDone) {
                            if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
                                throw new GattStatusException("writeCharacteristic",
                                        writeStatus);
                            }
                        } else {
                            throw new TimeoutException("Operation timed out");
                        }
                    } else {
                        throw new OperationCancelledException("Operation is cancelled");
                    }
                } else {
                    throw new WriteException("Characteristic write not initiated");
                }

                writeDone = false;
            } finally {
                writeLock.unlock();
            }

            remainingLen -= length;
            offset += length;
        }
    }

    /**
     * Returns the oldest queued data and waits only when the queue is empty. Each call consumes at
     * most one entry.
     */
    byte[] dequeueData(long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        byte[] data;
        NotificationData pendingData;

        synchronized (notifications) {
            pendingData = notifications.poll();
        }

        if (pendingData == null) {
            notifyLock.lock();
            try {
                operationCancelled = false;

                // One flag covers any number of queued entries. It is cleared when a waiter wakes,
                // or when the first poll above takes an entry, so later callers take remaining
                // entries through that poll.
                while (!notifyReady && !operationCancelled) {
                    if (timeout <= 0) {
                        notifyCondition.await();
                    } else {
                        if (!notifyCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                            break;
                        }
                    }
                }

                if (!operationCancelled) {
                    if (notifyReady) {
                        notifyReady = false;
                    } else {
                        throw new TimeoutException("Operation timed out");
                    }
                } else {
                    throw new OperationCancelledException("Operation is cancelled");
                }
            } finally {
                notifyLock.unlock();
            }

            synchronized (notifications) {
                pendingData = notifications.poll();
            }
        } else {
            notifyLock.lock();
            try {
                notifyReady = false;
            } finally {
                notifyLock.unlock();
            }
        }

        // If the ready flag was set but clearQueue emptied the queue before the second poll, the
        // second poll finds nothing and this returns null.
        if (pendingData != null) {
            data = pendingData.getData();
        } else {
            data = null;
        }

        return data;
    }

    void clearQueue() {
        synchronized (notifications) {
            notifications.clear();
        }
    }

    /**
     * The entry is queued before the flag is set, so a woken waiter finds it on its second poll.
     * signal wakes only one waiter.
     */
    void enqueueData(byte[] data) {
        NotificationData pendingData = new NotificationData();
        pendingData.setData(data);

        synchronized (notifications) {
            notifications.offer(pendingData);
        }

        notifyLock.lock();
        try {
            notifyReady = true;
            notifyCondition.signal();
        } finally {
            notifyLock.unlock();
        }
    }

    /**
     * Only waits for the read callback and its status and returns nothing. Callers take the value
     * from the characteristic afterwards.
     */
    void readCharacteristic(BluetoothGattCharacteristic characteristic, long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        readLock.lock();
        try {
            readDone = false;
            operationCancelled = false;
            readCharacteristic = characteristic;

            Log.trace();

            if (gatt.readCharacteristic(characteristic)) {
                while (!readDone && !operationCancelled) {
                    if (timeout <= 0) {
                        readCondition.await();
                    } else {
                        if (!readCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                            break;
                        }
                    }
                }

                readCharacteristic = null;

                if (!operationCancelled) {
                    if (readDone) {
                        if (readStatus == BluetoothGatt.GATT_SUCCESS) {
                            readDone = false;
                        } else {
                            throw new GattStatusException("readCharacteristic",
                                    readStatus);
                        }
                    } else {
                        throw new TimeoutException("Operation timed out");
                    }
                } else {
                    throw new OperationCancelledException("Operation is cancelled");
                }
            } else {
                throw new ReadException("Characteristic read not initiated");
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Works in two steps: the local setCharacteristicNotification, then a write of the enable or
     * disable value to the characteristic's client configuration descriptor, awaited like a
     * characteristic write. Each missing piece throws its own exception, and a disconnected device
     * fails before any request is made.
     */
    void setNotification(BluetoothGattCharacteristic characteristic, boolean enable, long timeout)
        throws CommandException, InterruptedException, TimeoutException {
        if (connectionState != BluetoothProfile.STATE_CONNECTED) {
            throw new DeviceNotConnectedException("Device not connected");
        }
        if (gatt == null) {
            throw new DeviceNotConnectedException("Device not connected");
        }

        Log.trace();

        if (gatt.setCharacteristicNotification(characteristic, enable)) {
            // Client characteristic configuration descriptor
            UUID cccd_uuid = UUID.fromString(
                    "00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(cccd_uuid);
            if (descriptor != null) {
                // enable selects the standard notification-enable value; false selects the disable
                // value.
                byte[] notify_value =
                        enable? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                if (descriptor.setValue(notify_value)) {
                    descriptorLock.lock();
                    try {
                        descriptorDone = false;
                        operationCancelled = false;
                        writeDescriptor = descriptor;
                        if (gatt.writeDescriptor(descriptor)) {
                            while (!descriptorDone && !operationCancelled) {
                                if (timeout <= 0) {
                                    descriptorCondition.await();
                                } else {
                                    if (!descriptorCondition.await(timeout,
                                            TimeUnit.MILLISECONDS)) {
                                        break;
                                    }
                                }
                            }
                            writeDescriptor = null;

                            if (!operationCancelled) {
                                if (descriptorDone) {
                                    if (descriptorStatus == BluetoothGatt.GATT_SUCCESS) {
                                        descriptorDone = false;
                                    } else {
                                        throw new GattStatusException(
                                                "writeDescriptor", descriptorStatus);
                                    }
                                } else {
                                    throw new TimeoutException("Operation timed out");
                                }
                            } else {
                                throw new OperationCancelledException(
                                        "Operation is cancelled");
                            }
                        } else {
                            throw new DescriptorWriteException("Descriptor write not initiated");
                        }
                    } finally {
                        descriptorLock.unlock();
                    }
                } else {
                    throw new DescriptorValueException("Descriptor failed to set the value");
                }
            } else {
                throw new DescriptorNotFoundException("Descriptor not found");
            }
        } else {
            throw new NotificationException("Characteristic failed to set the notification");
        }
    }

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // intentionally left empty for the subclass(es) to override
    }

    /**
     * States of 1 or less count as absent and higher ones as present. Moves within one side, such
     * as between 5 and 6, are not reported. A reported change wakes one waitForCard caller and,
     * when a listener is set, its monitor. The listener must be a
     * BluetoothTerminalManager.ConnectionListener, otherwise the cast throws ClassCastException.
     */
    void onCardStateChanged(int prevState, int currState) {
        // Only a change between absent and present is reported
        if ((prevState > 1 && currState <= 1) ||
            (prevState <= 1 && currState > 1)) {

            Log.trace();

            cardLock.lock();
            try {
                cardChanged = true;
                cardCondition.signal();
            } finally {
                cardLock.unlock();
            }

            if (listener != null) {
                BluetoothTerminalManager.ConnectionListener connectionListener =
                        (BluetoothTerminalManager.ConnectionListener) listener;
                // The monitor's own lock is held while stateChanged is set, following the same
                // flag-and-signal pattern as cardLock above.
                connectionListener.monitor.stateLock.lock();
                try {
                    connectionListener.monitor.stateChanged = true;
                    connectionListener.monitor.stateCondition.signal();
                } finally {
                    connectionListener.monitor.stateLock.unlock();
                }
            }
        }
    }

    /**
     * A failed initialize is only logged, so the state is still sampled. Example: previous 1 and
     * current 2 make isCardInserted true; a second call with no change makes both values 2, and it
     * turns false.
     */
    void updateState() {
        try {
            initialize();
        } catch (CardException e) {
            Log.trace();
        }

        previousCardState = currentCardState;

        synchronized (terminalState) {
            currentCardState = terminalState.getState();
        }
    }

    boolean isCardInserted() {
        return previousCardState <= 1 &&
               currentCardState   >  1;
    }

    boolean isCardRemoved() {
        return previousCardState >  1 &&
               currentCardState  <= 1;
    }

    /**
     * Runs initializeReader on every call. A disconnected GATT first drops the cached
     * BluetoothCard, so the next connect builds a new one. Any failure closes GATT and is wrapped
     * in CardException.
     */
    synchronized void initialize() throws CardException {
        try {
            if (getConnectionState() == BluetoothGatt.STATE_DISCONNECTED) {
                connection = null;
            }
            initializeReader(timeouts.getConnectionTimeout());
        } catch (CommandException | InterruptedException | TimeoutException e) {
            closeGatt();
            throw new CardException("init() failed", e);
        }
    }

    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    public synchronized Card connect(String protocol) throws CardException {
        initialize();

        if (connection != null) {
            if (!connection.isCardPresent()) {
                connection = null;
            } else {
                String protoUsed = connection.getProtocol();
                if (protocol.equals("*")) {
                    if (!protoUsed.equalsIgnoreCase("T=0") &&
                        !protoUsed.equalsIgnoreCase("T=1")) {
                        throw new CardException("Cannot connect using " + protocol +
                                ", connection already established using " + protoUsed);
                    } else {
                        return connection;
                    }
                } else if (!protocol.equalsIgnoreCase(protoUsed)) {
                    throw new CardException("Cannot connect using " + protocol +
                                ", connection already established using " + protoUsed);
                } else {
                    return connection;
                }
            }
        }

        try {
            connection = new BluetoothCard(this, protocol);
            return connection;
        } catch (CardRemovedException e) {
            throw new CardNotPresentException("No card present", e);
        } catch (CommandException | InterruptedException | TimeoutException e) {
            throw new CardException("connect() failed", e);
        }
    }

    @Override
    public boolean isCardPresent() throws CardException {
        boolean cardPresent;

        initialize();

        synchronized (terminalState) {
            if (terminalState.getState() >= 2) {
                cardPresent = true;
            } else {
                cardPresent = false;
            }
        }

        return cardPresent;
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitForCard(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitForCard(false, timeout);
    }

    @Override
    public String toString() {
        return "Bluetooth terminal " + device.getName();
    }

    TerminalTimeouts getTimeouts() {
        return timeouts;
    }

    BluetoothTerminalManager getManager() {
        return manager;
    }

    BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Returns true at once when the card is already in the wanted state, otherwise waits for
     * onCardStateChanged signals. A signal whose recheck shows no change starts another wait with
     * the full timeout, so the total time can exceed the timeout. Returns false when a wait times
     * out.
     */
    private boolean waitForCard(boolean present, long timeout) throws CardException {
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
        }

        boolean cardPresent = isCardPresent();
        if (present == cardPresent) {
            return true;
        }

        boolean cardChangeSignalled = false;

        while (present != cardPresent) {
            cardLock.lock();
            try {
            try {
                // A change since the presence check above counts, so clearing cannot lose it
                cardChanged = isCardPresent() != cardPresent;
                while (!cardChanged) {
                    // Zero waits with no limit; negative values were rejected above.
                    if (timeout == 0) {
                        cardCondition.await();
                    } else {
                        if (!cardCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                            break;
                        }
                    }
                }

                cardChangeSignalled = cardChanged;
                if (cardChangeSignalled) {
                    cardPresent = isCardPresent();
                }
            } catch (InterruptedException e) {
                throw new CardException("waitForCard() failed", e);
            }
            } finally {
                cardLock.unlock();
            }

            if (!cardChangeSignalled) {
                break;
            }
        }

        return cardChangeSignalled;
    }

    /**
     * Each callback sets the matching done flag and status under its lock and signals one waiter.
     * Read, write and descriptor results count only when they match the pending object.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only CONNECTED and DISCONNECTED are handled; other states just reach the trace.
            // connectionState is set before the waiter wakes, so connectGatt returns with
            // STATE_CONNECTED already visible.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                connectionState = BluetoothGatt.STATE_CONNECTED;

                connLock.lock();
                try {
                    connected = true;
                    connStatus = status;
                    connCondition.signal();
                } finally {
                    connLock.unlock();
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // A failed connection attempt is reported as a disconnect with an error status,
                // which ends the wait in connectGatt.
                connLock.lock();
                try {
                    connStatus = status;
                    connCondition.signal();
                } finally {
                    connLock.unlock();
                }

                connectionState = BluetoothGatt.STATE_DISCONNECTED;

                // Ends the bounded wait in closeGatt.
                disconnectLock.lock();
                try {
                    disconnected = true;
                    disconnectCondition.signal();
                } finally {
                    disconnectLock.unlock();
                }
            }

            Log.trace();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // No object is matched here, so any discovery result ends the wait; discoverServices
            // checks the status.
            servicesLock.lock();
            try {
                servicesDiscovered = true;
                servicesStatus = status;
                servicesCondition.signal();
            } finally {
                servicesLock.unlock();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            readLock.lock();
            try {
                if (characteristic == readCharacteristic) {
                    readDone = true;
                    readStatus = status;
                    readCondition.signal();
                }
            } finally {
                readLock.unlock();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            writeLock.lock();
            try {
                if (characteristic == writeCharacteristic) {
                    writeDone = true;
                    writeStatus = status;
                    writeCondition.signal();
                }
            } finally {
                writeLock.unlock();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Forwards every notification to the overridable hook; nothing is queued at this
            // point.
            BluetoothTerminal.this.onCharacteristicChanged(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            descriptorLock.lock();
            try {
                if (descriptor == writeDescriptor) {
                    descriptorDone = true;
                    descriptorStatus = status;
                    descriptorCondition.signal();
                }
            } finally {
                descriptorLock.unlock();
            }
        }

    };

    /**
     * XOR of len bytes starting at offset; a len of 0 gives 0. Example: 0x01, 0x02, 0x03 give
     * 0x01^0x02=0x03, then 0x03^0x03=0x00. offset+len must lie within buffer, or the array access
     * throws.
     */
    static byte checksum(byte[] buffer, int offset, int len) {
        byte lrc = 0x00;
        for (int i = 0; i < len; i++) {
            lrc ^= buffer[offset+i];
        }
        return lrc;
    }
}
