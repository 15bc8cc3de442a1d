/*
 * Bluetooth LE card terminal that turns Android's asynchronous GATT callbacks into blocking calls
 * and leaves the reader protocol itself to subclasses. Each GATT operation has its own lock,
 * condition, done flag and status: the caller clears the flag, starts the operation and waits, and
 * the matching gattCallback method sets the flag and signals. Notifications reach subclasses
 * through onCharacteristicChanged, and frames can be queued with enqueueResponse for
 * receiveResponse to take. State numbers kept in ReaderState drive the card logic: 1 or below
 * means no card, 2 or above means present, and 6 is required before APDUs are sent. updateState
 * keeps the last two snapshots of that number so insertions and removals can be detected.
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
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

abstract class BluetoothReader extends CardTerminal {
	/**
	 * Told after each present/absent change; the instance is taken from the manager when the
	 * reader is built.
	 */
	interface Owner {
		void onCardStateChanged();
	}

	/**
	 * Shared with atrParser; every read here locks this object first.
	 */
	final ReaderState state;
	ReaderAtrParser atrParser;
	private final BluetoothTerminalManager manager;
	private Owner owner;
	private final BluetoothDevice device;
	private BluetoothGatt gatt;
	private TerminalTimeouts timeouts;
	private ReaderCard cardConnection;
	/**
	 * Volatile because the GATT callback writes it on another thread while callers read it without
	 * a lock.
	 */
	private volatile int connectionState;
	/**
	 * previousState and lastState are the two latest snapshots from updateState, compared by
	 * isCardInserted and isCardRemoved.
	 */
	private int previousState;
	private int lastState;
	private boolean connected;
	private int connectStatus;
	private ReentrantLock connectLock;
	private Condition connectCondition;
	private boolean disconnected;
	private ReentrantLock disconnectLock;
	private Condition disconnectCondition;
	private boolean servicesDiscovered;
	private int servicesStatus;
	private ReentrantLock servicesLock;
	private Condition servicesCondition;
	private boolean readDone;
	private int readStatus;
	private ReentrantLock readLock;
	private Condition readCondition;
	private BluetoothGattCharacteristic readCharacteristic;
	private boolean writeDone;
	private int writeStatus;
	private ReentrantLock writeLock;
	private Condition writeCondition;
	private BluetoothGattCharacteristic writeCharacteristic;
	private boolean descriptorDone;
	private int descriptorStatus;
	private ReentrantLock descriptorLock;
	private Condition descriptorCondition;
	private BluetoothGattDescriptor descriptor;
	/**
	 * Guarded by its own monitor; responseAvailable, under responseLock, is the separate signal
	 * that an entry was added.
	 */
	private final LinkedList<NotificationData> responses;
	private boolean responseAvailable;
	private ReentrantLock responseLock;
	private Condition responseCondition;
	private boolean cardPresenceChanged;
	private ReentrantLock cardPresenceLock;
	private Condition cardPresenceCondition;
	private BluetoothGattCallback gattCallback;

	BluetoothReader(BluetoothTerminalManager manager, BluetoothDevice device) {
		this.state = new ReaderState();
		this.atrParser = new ReaderAtrParser(this.state);
		this.timeouts = new TerminalTimeouts();
		this.connectLock = new ReentrantLock();
		this.connectCondition = this.connectLock.newCondition();
		this.disconnectLock = new ReentrantLock();
		this.disconnectCondition = this.disconnectLock.newCondition();
		this.servicesLock = new ReentrantLock();
		this.servicesCondition = this.servicesLock.newCondition();
		this.readLock = new ReentrantLock();
		this.readCondition = this.readLock.newCondition();
		this.writeLock = new ReentrantLock();
		this.writeCondition = this.writeLock.newCondition();
		this.descriptorLock = new ReentrantLock();
		this.descriptorCondition = this.descriptorLock.newCondition();
		this.responses = new LinkedList<>();
		this.responseLock = new ReentrantLock();
		this.responseCondition = this.responseLock.newCondition();
		this.cardPresenceLock = new ReentrantLock();
		this.cardPresenceCondition = this.cardPresenceLock.newCondition();
		// Every method in this callback runs on a thread other than the waiting caller, so each
		// one writes its flag and status under the lock the caller waits on before signalling.
		this.gattCallback = new BluetoothGattCallback() {
			public final void onConnectionStateChange(BluetoothGatt gatt,
					int status, int newState) {
				// Connecting and disconnecting states leave connectionState unchanged and wake no
				// one.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					connectionState = BluetoothProfile.STATE_CONNECTED;
					connectLock.lock();
					try {
						connected = true;
						connectCondition.signal();
					} finally {
						connectLock.unlock();
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// A failed connection attempt is reported as a disconnect with an error
					// status, which ends the wait in connectGatt.
					connectLock.lock();
					try {
						connectStatus = status;
						connectCondition.signal();
					} finally {
						connectLock.unlock();
					}

					// Written after the connect waiter is woken, so a failed connect is already
					// reported through connectStatus.
					connectionState = BluetoothProfile.STATE_DISCONNECTED;
					disconnectLock.lock();
					try {
						disconnected = true;
						disconnectCondition.signal();
					} finally {
						disconnectLock.unlock();
					}
				}
			}

			public final void onServicesDiscovered(BluetoothGatt gatt,
					int status) {
				servicesLock.lock();
				try {
					servicesDiscovered = true;
					servicesStatus = status;
					servicesCondition.signal();
				} finally {
					servicesLock.unlock();
				}
			}

			public final void onCharacteristicRead(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				readLock.lock();
				try {
					// Callbacks for any other characteristic are ignored, so only the read that is
					// being awaited can end the wait.
					if (characteristic == readCharacteristic) {
						readDone = true;
						readStatus = status;
						readCondition.signal();
					}
				} finally {
					readLock.unlock();
				}
			}

			public final void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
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

			public final void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				BluetoothReader.this.onCharacteristicChanged(characteristic);
			}

			public final void onDescriptorWrite(BluetoothGatt gatt,
					BluetoothGattDescriptor descriptor, int status) {
				descriptorLock.lock();
				try {
					// Compared by identity with the descriptor stored in enableNotifications.
					if (descriptor == BluetoothReader.this.descriptor) {
						descriptorDone = true;
						descriptorStatus = status;
						descriptorCondition.signal();
					}
				} finally {
					descriptorLock.unlock();
				}
			}
		};
		this.manager = manager;
		this.device = device;
		this.owner = this.manager.getOwner();
	}

	public String getName() {
		return this.device.getName();
	}

	/**
	 * Defaults for subclasses without these features: no data handling, battery status 0, battery
	 * level -1 and no device info.
	 */
	void onDataReceived(byte[] response) {
	}

	abstract int getDeviceType();

	int getBatteryStatus(long timeout) throws CardException {
		return 0;
	}

	int getBatteryLevel(long timeout) throws CardException {
		return -1;
	}

	String getDeviceInfo(int infoId, long timeout) throws CardException {
		return null;
	}

	abstract void setMasterKey(byte[] key);

	/**
	 * Makes sure the reader is initialized, so reader queries work before any card is connected.
	 */
	void checkConnected() throws CardException {
		initialize();
	}

	/**
	 * Returns at once if the state is already 6 and the current value overlaps preferredProtocols.
	 * With no card (state 1 or below) it throws CardRemovedException. Negotiation runs outside
	 * the state lock.
	 */
	final synchronized int setProtocol(int preferredProtocols) throws ReaderException, InterruptedException, TimeoutException {
		// The state lock is held for the checks and ATR parsing, so state and the selected
		// protocol change together.
		synchronized (this.state) {
			if (this.state.getState() == 6
					&& (this.atrParser.getSelectedProtocol() & preferredProtocols) != 0) {
				return this.atrParser.getSelectedProtocol();
			}

			if (this.state.getState() <= 1) {
				throw new CardRemovedException("Card is removed");
			}

			// The top bit of preferredProtocols picks PTS mode 0, otherwise mode 1; the mode is
			// set before parseAtr runs.
			if ((preferredProtocols & 0x80000000) != 0) {
				this.atrParser.getPtsParams().setPtsMode(0);
			} else {
				this.atrParser.getPtsParams().setPtsMode(1);
			}

			this.atrParser.parseAtr();
			// After parseAtr the state has to be 5 or 6 before a protocol can be chosen.
			if (this.state.getState() < 5) {
				throw new IllegalStateException("Current state must be either negotiable or specific: " + this.state.getState());
			}

			// For example, with preferredProtocols 0x2 and protocol flags 0x1 the AND is 0, so the
			// state falls back to 5, no protocol is selected and the mismatch is thrown.
			if ((this.atrParser.getProtocolFlags() & preferredProtocols) == 0) {
				this.state.setState(5);
				this.atrParser.setSelectedProtocol(0);
				throw new ProtocolMismatchException("Preferred protocols does not match with the card");
			}
		}

		return this.negotiateProtocol(preferredProtocols, this.timeouts.getProtocolTimeout());
	}

	abstract void initializeReader(long timeout) throws ReaderException, InterruptedException, TimeoutException;

	abstract int negotiateProtocol(int preferredProtocols, long timeout) throws ReaderException, InterruptedException, TimeoutException;

	/**
	 * Closes any earlier connection first, so at most one BluetoothGatt is open. A timeout of 0 or
	 * less waits without limit. connectGatt returning null means the connection could not start,
	 * and a failed attempt ends in GattStatusException.
	 */
	final synchronized void connectGatt(long timeout) throws ReaderException, InterruptedException, TimeoutException {
		this.disconnect();
		this.connectLock.lock();

		try {
			this.connected = false;
			// connectStatus is reset so that only an error from this attempt can end the wait
			// below.
			this.connectStatus = BluetoothGatt.GATT_SUCCESS;

			this.gatt = this.device.connectGatt(this.manager.getContext(), false, this.gattCallback);
			if (this.gatt != null) {
				// The loop guards against spurious wakeups and ends on a connect, on an error
				// status, or when a timed await lapses.
				while (!this.connected && this.connectStatus == BluetoothGatt.GATT_SUCCESS) {
					if (timeout <= 0L) {
						this.connectCondition.await();
					} else if (!this.connectCondition.await(timeout, TimeUnit.MILLISECONDS)) {
						break;
					}
				}

				if (!this.connected) {
					if (this.connectStatus != BluetoothGatt.GATT_SUCCESS) {
						throw new GattStatusException("connectGatt", this.connectStatus);
					}
					throw new TimeoutException("Operation timed out");
				}

				// Cleared so the next connectGatt waits for a fresh connection callback instead of
				// seeing this one.
				this.connected = false;
			} else {
				// A null BluetoothGatt is reported as missing Bluetooth LE support.
				throw new BleNotSupportedException("Bluetooth LE not supported");
			}
		} finally {
			this.connectLock.unlock();
		}

	}

	/**
	 * Waits for the disconnect callback in steps of at most 5000 ms and stops at the first step
	 * that times out; an interrupt ends the wait silently. The GATT is then closed and dropped,
	 * and connectionState is marked disconnected even when there was no GATT.
	 */
	synchronized void disconnect() {
		if (this.gatt != null) {
			if (this.connectionState != BluetoothProfile.STATE_DISCONNECTED) {
				this.disconnectLock.lock();

				try {
					this.disconnected = false;

					this.gatt.disconnect();

					while (!this.disconnected && this.disconnectCondition.await(
							5000L,
							TimeUnit.MILLISECONDS)) {
					}

					// Cleared so that a later disconnect waits for its own callback.
					this.disconnected = false;
				} catch (InterruptedException e) {
				} finally {
					this.disconnectLock.unlock();
				}
			}

			this.gatt.close();
			this.gatt = null;
		}

		this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
	}

	/**
	 * Needs a GATT from connectGatt; a timeout of 0 or less waits without limit.
	 */
	final void discoverServices(long timeout) throws ReaderException, InterruptedException, TimeoutException {
		this.servicesLock.lock();

		try {
			this.servicesDiscovered = false;

			boolean success = this.gatt.discoverServices();

			if (!success) {
				throw new ServiceDiscoveryException("Service discovery not started");
			} else {
				while (!this.servicesDiscovered) {
					if (timeout <= 0L) {
						this.servicesCondition.await();
					} else if (!this.servicesCondition.await(timeout,
							TimeUnit.MILLISECONDS)) {
						break;
					}
				}

				if (!this.servicesDiscovered) {
					throw new TimeoutException("Operation timed out");
				} else {
					if (this.servicesStatus != BluetoothGatt.GATT_SUCCESS) {
						throw new GattStatusException("discoverServices",
								this.servicesStatus);
					} else {
						// Cleared so the next discovery waits for a fresh callback.
						this.servicesDiscovered = false;
					}
				}
			}
		} finally {
			this.servicesLock.unlock();
		}

	}

	int getConnectionState() {
		return this.connectionState;
	}

	final List<BluetoothGattService> getServices() {
		// The local copy keeps a concurrent disconnect, which nulls the field, from landing
		// between the check and the call.
		BluetoothGatt gatt = this.gatt;
		return gatt == null ? null : gatt.getServices();
	}

	/**
	 * If an entry is already queued it is returned at once; otherwise the call waits for
	 * enqueueResponse to raise the flag. For example, after two enqueues the first call takes one
	 * entry and clears the flag, the second takes the remaining entry without waiting, and a third
	 * call waits.
	 */
	final byte[] receiveResponse(long timeout) throws ReaderException, InterruptedException, TimeoutException {
		NotificationData response = null;
		synchronized (this.responses) {
			response = this.responses.poll();
		}

		if (response == null) {
			this.responseLock.lock();

			try {
				while (!this.responseAvailable) {
					if (timeout <= 0L) {
						this.responseCondition.await();
					} else if (!this.responseCondition.await(timeout,
							TimeUnit.MILLISECONDS)) {
						break;
					}
				}

				if (!this.responseAvailable) {
					throw new TimeoutException("Operation timed out");
				}

				this.responseAvailable = false;
			} finally {
				this.responseLock.unlock();
			}

			synchronized (this.responses) {
				response = this.responses.poll();
			}
		} else {
			// The flag the entry raised is spent too, so the next call waits
			this.responseLock.lock();

			try {
				this.responseAvailable = false;
			} finally {
				this.responseLock.unlock();
			}
		}

		// Null when the queue was emptied between the wakeup and the poll, for example by
		// clearResponses.
		return response != null ? response.getData() : null;
	}

	/**
	 * Only the queue is emptied; responseAvailable keeps its value.
	 */
	final void clearResponses() {
		synchronized (this.responses) {
			this.responses.clear();
		}

	}

	/**
	 * The entry is queued before the flag is raised, so a woken waiter finds it when it polls.
	 */
	final void enqueueResponse(byte[] buffer) {
		NotificationData response = new NotificationData();
		response.setData(buffer);
		synchronized (this.responses) {
			this.responses.offer(response);
		}

		this.responseLock.lock();

		try {
			this.responseAvailable = true;
			this.responseCondition.signal();
		} finally {
			this.responseLock.unlock();
		}

	}

	/**
	 * The characteristic is stored under readLock before the read starts, so the callback can
	 * match it.
	 */
	final void readCharacteristic(BluetoothGattCharacteristic characteristic,
			long timeout) throws ReaderException, InterruptedException, TimeoutException {
		this.readLock.lock();

		try {
			this.readDone = false;
			this.readCharacteristic = characteristic;

			boolean success = this.gatt.readCharacteristic(characteristic);

			if (!success) {
				throw new ReadException("Characteristic read not initiated");
			} else {
				while (!this.readDone) {
					if (timeout <= 0L) {
						this.readCondition.await();
					} else if (!this.readCondition.await(timeout,
							TimeUnit.MILLISECONDS)) {
						break;
					}
				}

				// Cleared so a late callback for this read no longer matches.
				this.readCharacteristic = null;
				if (!this.readDone) {
					throw new TimeoutException("Operation timed out");
				} else {
					if (this.readStatus != BluetoothGatt.GATT_SUCCESS) {
						throw new GattStatusException("readCharacteristic",
								this.readStatus);
					} else {
						this.readDone = false;
					}
				}
			}
		} finally {
			this.readLock.unlock();
		}

	}

	/**
	 * Two steps are needed: notifications are first enabled locally with
	 * setCharacteristicNotification, then the device is told by writing the characteristic's
	 * configuration descriptor. Throws at once unless the connection is up and a GATT exists.
	 */
	final void enableNotifications(
			BluetoothGattCharacteristic characteristic, boolean enable,
			long timeout) throws ReaderException, InterruptedException, TimeoutException {
		if (this.connectionState != BluetoothProfile.STATE_CONNECTED || this.gatt == null) {
			throw new DeviceNotConnectedException("Device not connected");
		} else {
			boolean success = this.gatt.setCharacteristicNotification(
					characteristic, enable);

			if (!success) {
				throw new NotificationException();
			} else {
				// Client Characteristic Configuration descriptor
				UUID uuid = UUID
						.fromString("00002902-0000-1000-8000-00805f9b34fb");
				BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(uuid);
				if (descriptor == null) {
					throw new DescriptorNotFoundException("Descriptor not found");
				} else {
					byte[] data;
					if (enable) {
						// Android's standard values for the configuration descriptor.
						data = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
					} else {
						data = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
					}

					success = descriptor.setValue(data);
					if (!success) {
						throw new DescriptorValueException();
					} else {
						this.descriptorLock.lock();

						try {
							this.descriptorDone = false;
							// Stored for the identity check in onDescriptorWrite.
							this.descriptor = descriptor;

							success = this.gatt.writeDescriptor(descriptor);
							if (!success) {
								throw new DescriptorWriteException();
							} else {
								while (!this.descriptorDone) {
									if (timeout <= 0L) {
										this.descriptorCondition.await();
									} else if (!this.descriptorCondition.await(
											timeout, TimeUnit.MILLISECONDS)) {
										break;
									}
								}

								this.descriptor = null;
								if (!this.descriptorDone) {
									throw new TimeoutException(
											"Operation timed out");
								} else {
									if (this.descriptorStatus != BluetoothGatt.GATT_SUCCESS) {
										throw new GattStatusException(
												"writeDescriptor",
												this.descriptorStatus);
									} else {
										this.descriptorDone = false;
									}
								}
							}
						} finally {
							this.descriptorLock.unlock();
						}
					}
				}
			}
		}
	}

	void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
	}

	/**
	 * Signals only when the state crosses the boundary between 1 and 2. For example, 2 to 6 is
	 * ignored, while 6 to 1 wakes waitForCard and tells the owner.
	 */
	final void onCardStateChanged(int oldState, int newState) {
		if ((oldState > 1 && newState <= 1) || (oldState <= 1 && newState > 1)) {
			this.cardPresenceLock.lock();

			try {
				this.cardPresenceChanged = true;
				this.cardPresenceCondition.signal();
			} finally {
				this.cardPresenceLock.unlock();
			}

			// The owner is read into a local variable once, so the null check and the call see the
			// same value.
			Owner owner = this.owner;
			if (owner != null) {
				owner.onCardStateChanged();
			}
		}
	}

	final void updateState() {
		try {
			// A failed initialization is ignored here, so the snapshot below still records the
			// current state.
			this.initialize();
		} catch (CardException e) {
		}

		this.previousState = this.lastState;
		synchronized (this.state) {
			this.lastState = this.state.getState();
		}
	}

	/**
	 * For example, a previous state of 1 and a last state of 2 gives true; 2 and 6 gives false.
	 */
	final boolean isCardInserted() {
		return this.previousState <= 1 && this.lastState > 1;
	}

	final boolean isCardRemoved() {
		return this.previousState > 1 && this.lastState <= 1;
	}

	/**
	 * The cached card connection is dropped while disconnected, so connect builds a new one. Any
	 * reader failure disconnects the GATT and is wrapped in a CardException.
	 */
	final synchronized void initialize() throws CardException {
		try {
			if (this.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
				this.cardConnection = null;
			}

			this.initializeReader(this.timeouts.getConnectionTimeout());
		} catch (ReaderException | InterruptedException | TimeoutException e) {
			this.disconnect();
			throw new CardException("init() failed", e);
		}
	}

	final synchronized byte[] resetCard() throws ReaderException, InterruptedException, TimeoutException {
		synchronized (this.state) {
			if (this.state.getState() <= 1) {
				throw new CardRemovedException("Card is removed");
			}
		}

		// The ATR is fetched again with the power timeout.
		return this.getAtr(this.timeouts.getPowerTimeout());
	}

	final synchronized byte[] transmitApdu(byte[] commandApdu, int length) throws ReaderException, InterruptedException, TimeoutException {
		synchronized (this.state) {
			if (this.state.getState() != 6) {
				throw new IllegalStateException("Current state must be specific: " + this.state.getState());
			}
		}

		// A selected protocol of 0 means none is chosen, so nothing is sent.
		if (this.atrParser.getSelectedProtocol() != 0) {
			return this.transmitTpdu(commandApdu, length, this.timeouts.getApduTimeout());
		} else {
			throw new IllegalStateException("Active protocol must be either T=0 or T=1");
		}
	}

	final synchronized byte[] transmitControl(int controlCode, byte[] command, int length) throws ReaderException, InterruptedException, TimeoutException {
		return this.transmitControlCommand(controlCode, command, length, this.timeouts.getControlTimeout());
	}

	abstract byte[] getAtr(long timeout) throws ReaderException, InterruptedException, TimeoutException;

	abstract byte[] transmitTpdu(byte[] commandApdu, int length, long timeout) throws ReaderException, InterruptedException, TimeoutException;

	abstract byte[] transmitControlCommand(int controlCode, byte[] command, int length, long timeout) throws ReaderException, InterruptedException, TimeoutException;

	final void writeCharacteristic(
			BluetoothGattCharacteristic characteristic, byte[] buffer)
			throws ReaderException, InterruptedException, TimeoutException {
		// Each chunk is written and acknowledged before the next one starts. For example, 45 bytes
		// go out as 20, 20 and 5; an empty buffer writes nothing.
		int remaining = buffer.length;
		int offset = 0;

		// Data is written in chunks of at most 20 bytes
		while (remaining > 0) {
			int length;
			if (remaining > 20) {
				length = 20;
			} else {
				length = remaining;
			}

			byte[] data = new byte[length];
			System.arraycopy(buffer, offset, data, 0, length);

			boolean success = characteristic.setValue(data);
			if (!success) {
				throw new SetValueException("Characteristic failed to set the value");
			}

			this.writeLock.lock();

			try {
				this.writeDone = false;
				this.writeCharacteristic = characteristic;
				success = this.gatt.writeCharacteristic(characteristic);
				if (!success) {
					throw new WriteException("Characteristic write not initiated");
				}

				while (!this.writeDone) {
					// Each chunk waits a fixed 5000 ms, whatever the caller's other timeouts are.
					if (!this.writeCondition.await(5000L,
							TimeUnit.MILLISECONDS)) {
						break;
					}
				}

				this.writeCharacteristic = null;
				if (!this.writeDone) {
					throw new TimeoutException("Operation timed out");
				}

				if (this.writeStatus != BluetoothGatt.GATT_SUCCESS) {
					throw new GattStatusException("writeCharacteristic",
							this.writeStatus);
				}

				this.writeDone = false;
			} finally {
				this.writeLock.unlock();
			}

			offset += length;
			remaining -= length;
		}

	}

	/**
	 * XOR of length bytes starting at offset. For example, {0x01, 0x02, 0x03} gives 0x00, and a
	 * length of 0 gives 0.
	 */
	static byte computeChecksum(byte[] buffer, int offset, int length) {
		byte result = 0;

		for (int i = 0; i < length; ++i) {
			result ^= buffer[offset + i];
		}

		return result;
	}

	public final String toString() {
		return "Bluetooth terminal " + this.device.getName();
	}

	public final boolean isCardPresent() throws CardException {
		// Every presence check first initializes the reader, so it can block for up to the
		// connection timeout.
		this.initialize();
		synchronized (this.state) {
			return this.state.getState() >= 2;
		}
	}

	public final boolean waitForCardPresent(long timeout) throws CardException {
		return this.waitForCard(true, timeout);
	}

	public final boolean waitForCardAbsent(long timeout) throws CardException {
		return this.waitForCard(false, timeout);
	}

	/**
	 * Returns true at once if the card is already in the wanted state, and false when a timed wait
	 * lapses; a timeout of 0 waits without limit.
	 */
	private boolean waitForCard(boolean present, long timeout) throws CardException {
		if (timeout < 0L) {
			throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
		} else {
			boolean isPresent = this.isCardPresent();
			if (present == isPresent) {
				return true;
			} else {
				boolean success = false;

				// The loop repeats because a signalled change may flip back before presence is
				// read again.
				while (present != isPresent) {
					this.cardPresenceLock.lock();

					try {
						// A change since the presence check above counts, so clearing cannot lose it
						this.cardPresenceChanged = this.isCardPresent() != isPresent;

						// A timeout of zero waits without limit
						while (!this.cardPresenceChanged) {
							if (timeout == 0L) {
								this.cardPresenceCondition.await();
							} else if (!this.cardPresenceCondition.await(timeout, TimeUnit.MILLISECONDS)) {
								break;
							}
						}

						success = this.cardPresenceChanged;
						if (!success) {
							return success;
						}

						// Read again after the wakeup, because the signal only says that the
						// boundary was crossed.
						isPresent = this.isCardPresent();
					} catch (InterruptedException e) {
						throw new CardException("waitForCard() failed", e);
					} finally {
						this.cardPresenceLock.unlock();
					}
				}

				return success;
			}
		}
	}

	/**
	 * A usable existing session is reused. "*" accepts it only if it runs T=0 or T=1, while any
	 * other protocol must match it without regard to case; an unusable session is dropped and a
	 * new ReaderCard is made.
	 */
	public final synchronized Card connect(String protocol) throws CardException {
		this.initialize();
		if (this.cardConnection != null) {
			if (this.cardConnection.isUsable()) {
				String sessionProtocol = this.cardConnection.getProtocol();
				if (protocol.equals("*")) {
					if (!sessionProtocol.equalsIgnoreCase("T=0")
							&& !sessionProtocol.equalsIgnoreCase("T=1")) {
						throw new CardException("Cannot connect using "
								+ protocol
								+ ", connection already established using "
								+ sessionProtocol);
					}

					return this.cardConnection;
				}

				if (!protocol.equalsIgnoreCase(sessionProtocol)) {
					throw new CardException("Cannot connect using "
							+ protocol
							+ ", connection already established using "
							+ sessionProtocol);
				}

				return this.cardConnection;
			}

			this.cardConnection = null;
		}

		try {
			this.cardConnection = new ReaderCard(this, protocol);
			return this.cardConnection;
		} catch (CardRemovedException e) {
			// No card at connect time is reported with the standard CardNotPresentException.
			throw new CardNotPresentException("No card present", e);
		} catch (ReaderException | InterruptedException | TimeoutException e) {
			throw new CardException("connect() failed", e);
		}
	}

	final BluetoothTerminalManager getManager() {
		return this.manager;
	}

	final BluetoothDevice getDevice() {
		return this.device;
	}

	final TerminalTimeouts getTimeouts() {
		return this.timeouts;
	}
}
