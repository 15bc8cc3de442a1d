/*
 * Drives a Bluetooth LE smart-card reader over GATT. initializeReader connects and finds the
 * device-information, battery and reader characteristics. It then enables notifications, reads the
 * firmware version to choose block chaining, and runs an AES challenge that yields a session key.
 * Requests nest an inner frame from buildFrame inside an outer frame from exchangeApdu, which is
 * encrypted once authenticated. Replies arrive as notifications that onCharacteristicChanged
 * joins, checks, decrypts, and then either applies as card state or queues for exchangeApdu to
 * match by sequence byte. sequenceNumber, authenticated, sessionKey and the shared state object
 * tie these paths together.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.CardException;

/**
 * Card traffic goes through the reader service's write and notify characteristics, while device
 * details and battery level come from plain GATT reads.
 */
class SecureBluetoothCardReader extends BluetoothReader {

	/**
	 * Service and characteristic UUIDs matched in initializeReader; the device-information ones
	 * back getDeviceInfo and the battery one backs getBatteryLevel.
	 */
	private static final UUID deviceInfoServiceUuid = UUID
			.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private static final UUID systemIdCharUuid = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
	private static final UUID modelNumberCharUuid = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	private static final UUID serialNumberCharUuid = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
	private static final UUID versionCharUuid = UUID
			.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	private static final UUID hardwareRevisionCharUuid = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
	private static final UUID softwareRevisionCharUuid = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
	private static final UUID manufacturerNameCharUuid = UUID
			.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	private static final UUID batteryServiceUuid = UUID
			.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID batteryCharUuid = UUID
			.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	/**
	 * Filled only by initializeReader's service scan and left null when the device lacks them;
	 * initializeReader fails unless version, battery, write and notify are all found.
	 */
	private BluetoothGattCharacteristic systemIdCharacteristic;
	private BluetoothGattCharacteristic modelNumberCharacteristic;
	private BluetoothGattCharacteristic serialNumberCharacteristic;
	private BluetoothGattCharacteristic versionCharacteristic;
	private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
	private BluetoothGattCharacteristic softwareRevisionCharacteristic;
	private BluetoothGattCharacteristic manufacturerNameCharacteristic;
	private BluetoothGattCharacteristic batteryCharacteristic;

	/**
	 * Default UUIDs of the reader's own service, its write characteristic and its notify
	 * characteristic.
	 */
	private static final UUID defaultServiceUuid = UUID
			.fromString("5a1c0001-8f3e-4b6a-9c2d-7e4f10b2a6c3");
	private static final UUID defaultWriteUuid = UUID
			.fromString("5a1c0002-8f3e-4b6a-9c2d-7e4f10b2a6c3");
	private static final UUID defaultNotifyUuid = UUID
			.fromString("5a1c0003-8f3e-4b6a-9c2d-7e4f10b2a6c3");

	/**
	 * Package-visible UUIDs matched during the service scan; they start at the defaults and are
	 * only read in initializeReader.
	 */
	UUID notifyServiceUuid = defaultServiceUuid;
	UUID writeCharUuid = defaultWriteUuid;
	UUID notifyCharUuid = defaultNotifyUuid;

	private BluetoothGattCharacteristic writeCharacteristic;
	private BluetoothGattCharacteristic notifyCharacteristic;

	static final UUID[] serviceUuids = { defaultServiceUuid };

	/**
	 * Sequence byte put at offset 4 of each inner frame and increased after every request; being a
	 * byte it wraps from 127 to -128, and exchangeApdu matches replies by it.
	 */
	private byte sequenceNumber;
	/**
	 * Holds the outer frame being joined from notifications; reset whenever a new first fragment
	 * arrives.
	 */
	private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
	/**
	 * Fragments still expected; 0 means the next notification must start a new frame.
	 */
	private int remainingFragments;
	private int lastFragmentLength;
	/**
	 * Key for the challenge in initializeReader; setMasterKey overwrites this array in place.
	 */
	private byte[] masterKey = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Built from the two random challenges on success; encrypts outgoing payloads and decrypts
	 * replies while authenticated is true.
	 */
	private byte[] sessionKey = new byte[16];
	private boolean authenticated;
	/**
	 * Last known battery level from a read or a notification, -1 while unknown; guarded by
	 * batteryLock.
	 */
	private int batteryLevel = -1;
	private final Object batteryLock = new Object();
	/**
	 * True when the firmware major version is not 0, 1 or 3; transmitTpdu then splits commands
	 * into chained blocks of at most 256 bytes.
	 */
	private boolean extendedMode;

	/**
	 * Starts with supported protocol mask 2 and state 0; negotiateProtocol checks requests against
	 * that mask.
	 */
	SecureBluetoothCardReader(BluetoothTerminalManager manager,
			BluetoothDevice bluetoothDevice) {
		super(manager, bluetoothDevice);
		state.setSupportedProtocols(2);
		state.setState(0);

		state.setDefaultClock(4000);
		state.setDefaultDataRate(10752);
		state.setMaxDataRate(129032);
	}

	/**
	 * Joins notifications into one outer frame and returns true when the last piece arrives. A
	 * first fragment starts with 5 and holds payload length L in bytes 1 and 2, and the whole
	 * frame is L+5 bytes. For L = 40 the frame is 45 bytes, so lastFragmentLength is 5 and three
	 * fragments are expected: this one, one of 20 bytes, then one of exactly 5. For L = 15 the
	 * frame fits in a single 20-byte notification and completes at once.
	 */
	private boolean assembleFragment(byte[] response) {
		boolean complete = false;
		// While idle, notifications that do not start with 5 are dropped.
		if (remainingFragments == 0) {
			if (response.length > 2 && response[0] == 5) {
				lastFragmentLength = (((response[1] & 255) << 8
						| response[2] & 255) + 5) % 20;
				if (lastFragmentLength == 0) {
					lastFragmentLength = 20;
				}

				remainingFragments = (((response[1] & 255) << 8
						| response[2] & 255) + 5) / 20;
				if (lastFragmentLength != 20) {
					++remainingFragments;
				}

				responseBuffer.reset();

				try {
					responseBuffer.write(response);
				} catch (IOException e) {
				}

				// The count still includes this first fragment, so it is reduced here; a count of
				// 1 means the frame was already whole.
				if (remainingFragments == 1) {
					remainingFragments = 0;
					complete = true;
				} else if (remainingFragments > 1) {
					--remainingFragments;
				}
			}
		} else if (remainingFragments == 1) {
			// The final fragment must have exactly the computed length, otherwise the frame is
			// abandoned and false returned.
			remainingFragments = 0;
			if (response.length == lastFragmentLength) {
				try {
					responseBuffer.write(response);
				} catch (IOException e) {
				}

				complete = true;
			}
		} else if (remainingFragments > 1) {
			// Middle fragments must be a full 20 bytes; a shorter one abandons the frame.
			if (response.length == 20) {
				--remainingFragments;

				try {
					responseBuffer.write(response);
				} catch (IOException e) {
				}
			} else {
				remainingFragments = 0;
			}
		}

		return complete;
	}

	/**
	 * Sends command 99 with no data and expects reply type -127; getAtr calls it before each
	 * reset.
	 */
	private void powerOffCard(long timeout) throws ReaderException,
			InterruptedException, TimeoutException {
		byte[] request = buildFrame((byte) 99, sequenceNumber++,
				(byte) 0, null, 0, 0);
		exchangeApdu(request,
				(byte) -127, timeout);
	}

	/**
	 * Sends one block with its chain parameter in the inner frame's parameter byte. It returns the
	 * reply payload after the 7-byte header, together with the reply's own chain parameter taken
	 * from byte 5.
	 */
	private TransferBlock transceiveBlock(TransferBlock param,
			long timeout) throws ReaderException, InterruptedException,
			TimeoutException {
		byte[] request = buildFrame((byte) 111, sequenceNumber++,
				param.chainParameter, param.data, param.offset, param.length);
		byte[] response = exchangeApdu(request, (byte) -128,
				timeout);
		TransferBlock result = new TransferBlock();
		result.length = response.length - 7;
		result.data = new byte[result.length];
		System.arraycopy(response, 7, result.data, 0,
				result.length);
		result.chainParameter = response[5];
		return result;
	}

	/**
	 * Sends raw data as command 107, expecting reply type -125, and returns the payload after the
	 * 7-byte header; used for the challenge and for control commands.
	 */
	private byte[] transceiveData(byte[] data, int length,
			long timeout) throws ReaderException, InterruptedException,
			TimeoutException {
		byte[] request = buildFrame((byte) 107, sequenceNumber++,
				(byte) 0, data, 0, length);
		byte[] response = exchangeApdu(request, (byte) -125,
				timeout);
		byte[] result = new byte[response.length - 7];
		System.arraycopy(response, 7, result, 0, result.length);
		return result;
	}

	/**
	 * Wraps an inner frame as [5, length high, length low, payload, checksum, 10], encrypting the
	 * payload under sessionKey once authenticated. It then writes the frame and waits for the
	 * reply carrying the same sequence byte.
	 */
	private byte[] exchangeApdu(byte[] request, byte responseCode,
			long timeout) throws ReaderException, InterruptedException,
			TimeoutException {
		if (getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
			throw new DeviceNotConnectedException("Device not connected");
		} else if (writeCharacteristic != null
				&& notifyCharacteristic != null) {
			byte[] responseMessage = null;
			byte[] data = request;
			// During the challenge authenticated is still false, so those frames go out
			// unencrypted.
			if (authenticated) {
				try {
					data = AesCipher.encrypt(sessionKey,
							request);
				} catch (GeneralSecurityException e) {
					// A failed encryption leaves no payload, so only the five framing bytes are
					// sent.
					data = null;
				}
			}

			int dataLength = 0;
			if (data != null && data.length > 0) {
				dataLength = data.length;
			}

			byte[] frame = new byte[5 + dataLength];
			frame[0] = 5;
			frame[1] = (byte) (dataLength >> 8 & 255);
			frame[2] = (byte) (dataLength & 255);
			if (data != null && data.length > 0) {
				System.arraycopy(data, 0, frame, 3, data.length);
			}

			// The checksum covers the two length bytes and the payload, starting at index 1.
			frame[frame.length
					- 2] = BluetoothReader
					.computeChecksum(frame, 1, dataLength + 2);
			frame[frame.length - 1] = 10;

			// Queued replies are cleared before writing so that an old one cannot be taken for
			// this request.
			clearResponses();
			writeCharacteristic(writeCharacteristic, frame);
			boolean isResponseReceived = false;
			int retries = 10;

			// Replies with another sequence byte are skipped, and after 10 of them the exchange
			// fails; a null from receiveResponse does not count against that limit.
			while (!isResponseReceived) {
				responseMessage = receiveResponse(timeout);
				if (responseMessage != null) {
					if (responseMessage[4] == request[4]) {
						isResponseReceived = true;
					} else {
						--retries;
						if (retries <= 0) {
							throw new InvalidSequenceException(
									"Invalid sequence number: "
											+ responseMessage[4]
											+ " (" + request[4] + ")");
						}
					}
				}
			}

			// Type 81 carries an error status in byte 5. Otherwise a value of 1 in the top two
			// bits of byte 5 is reported as status 1000, and only then is the type compared with
			// the expected code.
			if (responseMessage[0] == 81) {
				throw new ResponseStatusException(
						responseMessage[5] & 255);
			} else if (((responseMessage[5] & 255) >> 6 & 3) == 1) {
				throw new ResponseStatusException(1000);
			} else {
				if (responseMessage[0] != responseCode) {
					throw new UnexpectedMessageException(
							"Unexpected message type: "
									+ responseMessage[0] + " ("
									+ responseCode + ")");
				} else {
					return responseMessage;
				}
			}
		} else {
			throw new CharacteristicNotFoundException("Characteristic not found");
		}
	}

	/**
	 * Builds the 7-byte inner header [command, length high, length low, 0, sequence, parameter,
	 * checksum] followed by length bytes of data from offset. The checksum is taken over bytes 0
	 * to 5 and, when there is data, combined by XOR with the data's checksum;
	 * onCharacteristicChanged checks replies the same way.
	 */
	private static byte[] buildFrame(byte commandCode,
			byte sequenceNumber, byte parameter, byte[] data, int offset,
			int length) {
		int dataLength = 0;
		if (data != null && length > 0) {
			dataLength = length;
		}

		byte[] frame = new byte[7 + dataLength];
		frame[0] = commandCode;
		frame[1] = (byte) (length >> 8 & 255);
		frame[2] = (byte) (length & 255);
		frame[3] = 0;
		frame[4] = sequenceNumber;
		frame[5] = parameter;
		frame[6] = BluetoothReader.computeChecksum(frame, 0, 6);
		if (data != null && length > 0) {
			frame[6] ^= BluetoothReader.computeChecksum(data, offset, length);
			System.arraycopy(data, offset, frame, 7, length);
		}

		return frame;
	}

	/**
	 * Does the full GATT setup only when disconnected, resetting every session field first. The
	 * challenge below runs whenever authenticated is false, so a reader that is connected but not
	 * authenticated only goes through the challenge again.
	 */
	@Override
	final void initializeReader(long timeout) throws ReaderException, InterruptedException,
			TimeoutException {
		if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
			systemIdCharacteristic = null;
			modelNumberCharacteristic = null;
			serialNumberCharacteristic = null;
			versionCharacteristic = null;
			hardwareRevisionCharacteristic = null;
			softwareRevisionCharacteristic = null;
			manufacturerNameCharacteristic = null;
			batteryCharacteristic = null;
			writeCharacteristic = null;
			notifyCharacteristic = null;
			sequenceNumber = 0;
			responseBuffer.reset();
			remainingFragments = 0;
			lastFragmentLength = 0;
			authenticated = false;
			batteryLevel = -1;
			extendedMode = false;
			synchronized (state) {
				state.setState(0);
			}

			// Connection, discovery and the scan must come before any exchange, since exchangeApdu
			// needs both reader characteristics.
			connectGatt(timeout);
			discoverServices(timeout);
			List<BluetoothGattService> services = getServices();
			if (services != null) {
				Iterator<BluetoothGattService> iterator = services.iterator();
				while (iterator.hasNext()) {
					BluetoothGattService service = iterator.next();
					UUID serviceUuid = service.getUuid();
					if (serviceUuid != null) {
						if (serviceUuid.equals(deviceInfoServiceUuid)) {
							systemIdCharacteristic = service
									.getCharacteristic(systemIdCharUuid);
							modelNumberCharacteristic = service
									.getCharacteristic(modelNumberCharUuid);
							serialNumberCharacteristic = service
									.getCharacteristic(serialNumberCharUuid);
							versionCharacteristic = service
									.getCharacteristic(versionCharUuid);
							hardwareRevisionCharacteristic = service
									.getCharacteristic(hardwareRevisionCharUuid);
							softwareRevisionCharacteristic = service
									.getCharacteristic(softwareRevisionCharUuid);
							manufacturerNameCharacteristic = service
									.getCharacteristic(manufacturerNameCharUuid);
							continue;
						}

						if (serviceUuid.equals(batteryServiceUuid)) {
							batteryCharacteristic = service
									.getCharacteristic(batteryCharUuid);
							continue;
						}

						if (serviceUuid.equals(notifyServiceUuid)) {
							writeCharacteristic = service
									.getCharacteristic(writeCharUuid);
							notifyCharacteristic = service
									.getCharacteristic(notifyCharUuid);
						}
					}
				}
			}

			// Only version, battery, write and notify are required; the other characteristics are
			// optional, and getDeviceInfo returns null for a missing one.
			if (versionCharacteristic == null || batteryCharacteristic == null
					|| writeCharacteristic == null
					|| notifyCharacteristic == null) {
				throw new CharacteristicNotFoundException("Characteristic not found");
			}

			// Notifications must be on before the first exchange, since every reply arrives
			// through onCharacteristicChanged.
			enableNotifications(batteryCharacteristic, true, timeout);
			enableNotifications(notifyCharacteristic, true, timeout);

			readCharacteristic(versionCharacteristic,
					timeout);
			byte[] value = versionCharacteristic.getValue();
			String firmwareVersion = "";
			if (value != null && value.length > 0) {
				try {
					firmwareVersion = new String(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					firmwareVersion = "";
				}
			}

			// Because fieldCount is 1, only digits before the first dot are kept: "3.2.1" gives
			// "03", so 3; "v4.1" gives "04", so 4; an empty value gives "0".
			int dotCount = 0;
			String[] versionFields = new String[] { "0" };
			int fieldCount = 1;

			// Collect the digits of the major version number
			int v;
			for (v = 0; v < firmwareVersion.length(); ++v) {
				char character = firmwareVersion.charAt(v);
				if (dotCount < fieldCount) {
					if (character == '.') {
						++dotCount;
					} else if (character >= '0' && character <= '9') {
						int index = dotCount;
						versionFields[index] = versionFields[index]
								+ character;
					}
				}
			}

			v = Integer.parseInt(versionFields[0]);

			// Major versions 0, 1 and 3 keep single-block transfers, while any other, such as 2,
			// turns chaining on.
			extendedMode = true;
			if (v == 0 || v == 1 || v == 3) {
				extendedMode = false;
			}
		}

		// The reader's first reply carries 16 encrypted bytes that decrypt under masterKey to
		// randomB. The host then sends randomA followed by randomB, 32 bytes passed through AES
		// decrypt under masterKey, and the next reply must decrypt to randomA. Each reply must be
		// at least 21 bytes long, with 225 in byte 0, the step code (69, then 70) in byte 3, and 0
		// in byte 4.
		if (!authenticated) {
			byte[] key = masterKey;
			// Room for the 5-byte header plus 32 challenge bytes; the first request sends only the
			// header.
			byte[] data = new byte[32 + 5];
			data[0] = -32;
			data[1] = 0;
			data[2] = 0;
			data[3] = 69;
			data[4] = 0;
			byte[] response = transceiveData(
					data, 5, timeout);
			if (response.length < 16 + 5 || (response[0] & 255) != 225
					|| (response[3] & 255) != 69
					|| (response[4] & 255) != 0) {
				throw new AuthenticationException();
			}

			byte[] randomB = new byte[16];

			try {
				AesCipher.decrypt(key, response,
						5, 16, randomB, 0);
			} catch (GeneralSecurityException e) {
				throw new AuthenticationException();
			}

			SecureRandom random = new SecureRandom();
			byte[] randomA = new byte[16];
			random.nextBytes(randomA);
			byte[] randomBlob = new byte[randomA.length
					+ randomB.length];
			System.arraycopy(randomA, 0, randomBlob, 0,
					randomA.length);
			System.arraycopy(randomB, 0, randomBlob,
					randomA.length, randomB.length);

			try {
				AesCipher.decrypt(key, randomBlob, 0,
						randomBlob.length, data, 5);
			} catch (GeneralSecurityException e) {
				throw new AuthenticationException();
			}

			data[0] = -32;
			data[1] = 0;
			data[2] = 0;
			data[3] = 70;
			data[4] = 0;
			response = transceiveData(data,
					data.length, timeout);
			if (response.length < 16 + 5 || (response[0] & 255) != 225
					|| (response[3] & 255) != 70
					|| (response[4] & 255) != 0) {
				throw new AuthenticationException();
			}

			byte[] repliedRandomA = new byte[16];

			try {
				AesCipher.decrypt(key, response,
						5, repliedRandomA.length, repliedRandomA, 0);
			} catch (GeneralSecurityException e) {
				throw new AuthenticationException();
			}

			if (!Arrays.equals(randomA, repliedRandomA)) {
				throw new AuthenticationException();
			}

			// The session key is the first 8 bytes of randomB followed by the first 8 bytes of
			// randomA.
			System.arraycopy(randomB, 0, sessionKey, 0, 8);
			System.arraycopy(randomA, 0, sessionKey, 8, 8);

			// Set before the next two exchanges so that they are already encrypted with the
			// session key.
			authenticated = true;
			transceiveData(new byte[5], 5, timeout);
			// Command 101 asks for the slot status, which is read from byte 5 of the reply.
			byte[] request = buildFrame((byte) 101, sequenceNumber++,
					(byte) 0, null, 0, 0);
			response = exchangeApdu(request,
					(byte) -127, timeout);
			int slotStatus = response[5] & 255;
			synchronized (state) {
				// A status of 0 or 1 keeps any state above 1 and returns. Otherwise 0 or 1 sets
				// state 2, 2 sets state 1, and any other value sets state 0.
				if (slotStatus == 0 || slotStatus == 1) {
					if (state.getState() > 1) {
						return;
					}
				}

				switch (slotStatus) {
					case 0:
					case 1:
						state.setState(2);
						break;
					case 2:
						state.setState(1);
						break;
					default:
						state.setState(0);
				}
			}
		}

	}

	/**
	 * Powers the card off, waits 10 ms, then sends command 98. The reply payload after the 7-byte
	 * header is the ATR, which is handed to atrParser as a copy and parsed under the state lock;
	 * an empty payload means no card answered.
	 */
	@Override
	final byte[] getAtr(long timeout) throws ReaderException,
			InterruptedException, TimeoutException {
		atrParser.reset();

		powerOffCard(timeout);
		Thread.sleep(10L);
		byte[] request = buildFrame((byte) 98, sequenceNumber++,
				(byte) 0, null, 0, 0);
		byte[] response = exchangeApdu(request, (byte) -128,
				timeout);
		int responseLength = response.length - 7;
		if (responseLength > 0) {
			byte[] rawData = new byte[responseLength];
			System.arraycopy(response, 7, rawData, 0,
					rawData.length);
			atrParser.setAtr(rawData.clone());
			synchronized (state) {
				atrParser.parseAtr();
			}

			return rawData;
		} else {
			throw new CardNotRespondingException("Card is not responding to a reset");
		}
	}

	/**
	 * Accepts a request only when its mask shares a bit with the supported mask, which the
	 * constructor sets to 2. Bit 2 is chosen when both the request and the card's ATR offer it,
	 * otherwise bit 1 under the same test, and success moves the state to 6.
	 */
	@Override
	final int negotiateProtocol(int protocols, long timeout)
			throws ReaderException, InterruptedException, TimeoutException {
		if ((state.getSupportedProtocols() & protocols) == 0) {
			throw new ProtocolMismatchException(
					"Preferred protocols does not match with the terminal");
		} else {
			if ((protocols & 2) != 0
					&& (atrParser.getProtocolFlags() & 2) != 0) {
				atrParser.setSelectedProtocol(2);
			} else {
				if ((protocols & 1) == 0
						|| (atrParser.getProtocolFlags() & 1) == 0) {
					throw new ProtocolMismatchException(
							"Preferred protocols does not match with the card");
				}

				atrParser.setSelectedProtocol(1);
			}

			synchronized (state) {
				state.setState(6);
			}

			return atrParser.getSelectedProtocol();
		}
	}

	/**
	 * Without extendedMode the command goes as one block and that block's reply is returned. With
	 * it, the command is cut into blocks of up to 256 bytes marked 1 for the first of a chain, 3
	 * for a middle one, 2 for the last, and 0 for a lone block. A 600-byte command therefore goes
	 * as 256 bytes with 1, 256 with 3, and 88 with 2.
	 */
	@Override
	final byte[] transmitTpdu(byte[] command, int length,
			long timeout) throws ReaderException, InterruptedException,
			TimeoutException {
		if (extendedMode) {
			boolean busy = false;
			int lc;
			byte chain;
			if (length > 256) {
				lc = 256;
				chain = 1;
				busy = true;
			} else {
				lc = length;
				chain = 0;
			}

			TransferBlock param = new TransferBlock();
			param.data = command;
			param.offset = 0;
			param.length = lc;
			param.chainParameter = chain;
			TransferBlock result = transceiveBlock(
					param, timeout);
			int lr = length - lc;
			int offset = lc;

			// Replies to intermediate blocks are overwritten, so only the reply to the final block
			// starts the collected response.
			while (lr > 0) {
				if (lr > 256) {
					lc = 256;
					chain = 3;
					busy = true;
				} else {
					lc = lr;
					chain = 2;
				}

				param.offset = offset;
				param.length = lc;
				param.chainParameter = chain;
				result = transceiveBlock(param,
						timeout);
				lr -= lc;
				offset = offset + lc;
			}

			// Empty blocks with parameter 16 ask for the next part of the reply; collection goes
			// on while the reply's own parameter is 16, 1 or 3.
			param.data = null;
			param.offset = 0;
			param.length = 0;
			param.chainParameter = 16;
			ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
			// From here busy means the reply is finished.
			busy = false;

			while (!busy) {
				if (result.data != null && result.length > 0) {
					try {
						responseBuffer.write(result.data);
					} catch (IOException e) {
					}
				}

				chain = result.chainParameter;
				if (chain == 16 || chain == 1
						|| chain == 3) {
					result = transceiveBlock(
							param, timeout);
				} else {
					busy = true;
				}
			}

			return responseBuffer.toByteArray();
		} else {
			TransferBlock param = new TransferBlock();
			param.data = command;
			param.offset = 0;
			param.length = length;
			param.chainParameter = 0;
			TransferBlock result = transceiveBlock(
					param, timeout);
			return result.data;
		}
	}

	/**
	 * Only control code 3500 is accepted; the command bytes go out as raw data, like the
	 * challenge, and the reply payload is returned.
	 */
	@Override
	final byte[] transmitControlCommand(int controlCode, byte[] command,
			int length, long timeout) throws ReaderException,
			InterruptedException, TimeoutException {
		if (controlCode != 3500) {
			throw new IllegalArgumentException("Invalid control code: "
					+ controlCode);
		} else {
			return transceiveData(command, length,
					timeout);
		}
	}

	/**
	 * Copies into the existing key array, so a new key only takes effect at the next challenge,
	 * which runs only while not authenticated; null restores the default 16 bytes.
	 */
	@Override
	final void setMasterKey(byte[] masterKey) {
		if (masterKey == null) {
			System.arraycopy(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, 0, this.masterKey, 0,
					16);
		} else {
			if (masterKey.length != 16) {
				throw new IllegalArgumentException(
						"Key length must be 16 bytes");
			}

			System.arraycopy(masterKey, 0, this.masterKey, 0,
					masterKey.length);
		}

	}

	@Override
	int getDeviceType() {
		return 1;
	}

	/**
	 * Returns the cached level when it is known. Otherwise it reads the battery characteristic and
	 * stores the first byte, unless a notification stored a level in the meantime, in which case
	 * that level is returned; read failures are wrapped in CardException.
	 */
	@Override
	final synchronized int getBatteryLevel(long timeout) throws CardException {
		checkConnected();
		int batteryLevel;
		// batteryLock is needed alongside the method lock because onCharacteristicChanged writes
		// batteryLevel without holding the method lock.
		synchronized (batteryLock) {
			batteryLevel = this.batteryLevel;
		}

		if (batteryLevel < 0) {
			try {
				readCharacteristic(batteryCharacteristic, timeout);
				byte[] value = batteryCharacteristic.getValue();
				if (value == null || value.length <= 0) {
					throw new InvalidResponseException("Response length is incorrect");
				}

				int level = value[0] & 255;
				synchronized (batteryLock) {
					if (this.batteryLevel < 0) {
						this.batteryLevel = level;
					}

					batteryLevel = this.batteryLevel;
				}
			} catch (ReaderException | InterruptedException | TimeoutException rie) {
				throw new CardException("getBatteryLevel() failed", rie);
			}
		}

		return batteryLevel;
	}

	/**
	 * Each case value is, in hex, the short part of the matched characteristic's UUID, for example
	 * 10787 is 0x2A23 for systemIdCharacteristic. An unknown property or a missing characteristic
	 * returns null. The system ID comes back as hex text and the others as UTF-8 strings, which
	 * are empty when the value is empty.
	 */
	@Override
	final synchronized String getDeviceInfo(int property, long timeout)
			throws CardException {
		checkConnected();
		String value = null;

		try {
			BluetoothGattCharacteristic characteristic = null;
			boolean stringValue = true;
			switch (property) {
				case 10787:
					characteristic = systemIdCharacteristic;
					stringValue = false;
					break;
				case 10788:
					characteristic = modelNumberCharacteristic;
					break;
				case 10789:
					characteristic = serialNumberCharacteristic;
					break;
				case 10790:
					characteristic = versionCharacteristic;
					break;
				case 10791:
					characteristic = hardwareRevisionCharacteristic;
					break;
				case 10792:
					characteristic = softwareRevisionCharacteristic;
					break;
				case 10793:
					characteristic = manufacturerNameCharacteristic;
			}

			if (characteristic == null) {
				return value;
			}

			readCharacteristic(characteristic, timeout);
			byte[] rawValue = characteristic.getValue();
			String strValue = "";
			if (rawValue != null && rawValue.length > 0) {
				if (stringValue) {
					try {
						strValue = new String(rawValue, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						strValue = "";
					}
				} else {
					strValue = HexUtil.toHexString(rawValue);
				}
			}

			value = strValue;
		} catch (ReaderException | InterruptedException | TimeoutException rie) {
			throw new CardException(
					"getDeviceInfo() failed", rie);
		}

		return value;
	}

	/**
	 * Battery notifications update the cache directly. Reader fragments go through
	 * assembleFragment. A whole frame then has its outer checksum checked against the byte before
	 * the trailing 10, and its payload is taken from offset 3 and decrypted when authenticated.
	 * The payload is then cut to the inner length plus 7 and its inner checksum checked. Any
	 * failed check drops the frame without notice.
	 */
	@Override
	final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		byte[] value = characteristic.getValue();
		if (value != null && value.length > 0) {
			if (characteristic == batteryCharacteristic) {
				synchronized (batteryLock) {
					batteryLevel = value[0] & 255;
				}
			} else if (characteristic == notifyCharacteristic) {
				boolean valid = assembleFragment(value);
				if (valid) {
					byte[] responseBlock = responseBuffer.toByteArray();
					byte[] decryptedResponseBlock = null;
					if (responseBlock != null
							&& responseBlock.length >= 6) {
						int bcc = 0;
						// Covers the length bytes and the payload, length - 3 bytes from index 1,
						// matching how exchangeApdu builds them.
						bcc = BluetoothReader.computeChecksum(responseBlock,
								1, responseBlock.length - 3);
						valid = bcc
								== responseBlock[responseBlock.length
								- 2];
					} else {
						valid = false;
					}

					if (valid) {
						int responseLength;
						if (authenticated) {
							responseLength = responseBlock.length - 5;
							// An encrypted payload shorter than 16 bytes cannot hold a cipher
							// block and is dropped.
							if (responseLength < 16) {
								decryptedResponseBlock = null;
							} else {
								byte[] decryptedBlock = new byte[responseLength];
								boolean decrypted = true;

								try {
									AesCipher.decrypt(
											sessionKey, responseBlock, 3,
											responseLength, decryptedBlock, 0);
								} catch (GeneralSecurityException e) {
									decrypted = false;
								}

								if (!decrypted) {
									decryptedResponseBlock = null;
								} else {
									// The decrypted payload may carry extra trailing bytes; the
									// inner header's length plus 7 gives the real size, so a
									// length of 2 keeps 9 bytes.
									responseLength = ((decryptedBlock[1] & 255) << 8
											| decryptedBlock[2] & 255) + 7;
									if (responseLength < decryptedBlock.length) {
										decryptedResponseBlock = new byte[responseLength];
										System.arraycopy(
												decryptedBlock, 0,
												decryptedResponseBlock, 0,
												decryptedResponseBlock.length);
									} else {
										decryptedResponseBlock = decryptedBlock;
									}
								}
							}
						} else {
							responseLength = responseBlock.length - 5;
							decryptedResponseBlock = new byte[responseLength];
							System.arraycopy(responseBlock, 3,
									decryptedResponseBlock, 0,
									decryptedResponseBlock.length);
						}

						if (decryptedResponseBlock != null) {
							if (decryptedResponseBlock.length >= 7) {
								byte bccd = 0;
								bccd = BluetoothReader.computeChecksum(
										decryptedResponseBlock, 0, 6);
								int len = decryptedResponseBlock.length - 7;
								if (len > 0) {
									bccd = (byte) (bccd ^ BluetoothReader.computeChecksum(
											decryptedResponseBlock, 7, len));
								}

								valid = bccd == decryptedResponseBlock[6];
							} else {
								valid = false;
							}

							if (!valid) {
								decryptedResponseBlock = null;
							}
						}
					}

					if (decryptedResponseBlock != null) {
						// Type 80 is a card notification that changes state instead of answering a
						// request, type 82 is ignored, and any other type is queued for
						// receiveResponse.
						byte responseType = decryptedResponseBlock[0];
						int oldState;
						int newState;
						switch (responseType) {
							case 80:
								synchronized (state) {
									oldState = state.getState();
									switch (decryptedResponseBlock[5]) {
										case 2:
											state.setState(1);
											break;
										case 3:
											// Status 3 raises the state to 2 only from 0 or 1, so
											// a higher state such as the 6 set by
											// negotiateProtocol is not lowered.
											if (state.getState()
													<= 1) {
												state.setState(2);
											}
									}

									newState = state.getState();
								}

								// Listeners are told outside the state lock, using the values
								// captured inside it.
								onCardStateChanged(oldState,
										newState);
								break;
							case 82:
								break;
							default:
								enqueueResponse(decryptedResponseBlock);
						}
					}
				}
			}

		}
	}

	/**
	 * Turns off both notifications before handing over to the base class, each with a 5-second
	 * limit; failures are ignored so that they do not stop the disconnect.
	 */
	@Override
	final synchronized void disconnect() {
		if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			if (batteryCharacteristic != null) {
				try {
					enableNotifications(batteryCharacteristic, false,
							5000L);
				} catch (ReaderException e) {
				} catch (InterruptedException e) {
				} catch (TimeoutException e) {
				}
			}

			if (notifyCharacteristic != null) {
				try {
					enableNotifications(notifyCharacteristic, false,
							5000L);
				} catch (ReaderException e) {
				} catch (InterruptedException e) {
				} catch (TimeoutException e) {
				}
			}
		}

		super.disconnect();
	}

	/**
	 * One block for transceiveBlock: a slice of data given by offset and length, plus the chain
	 * parameter sent in byte 5 of the inner frame or read from byte 5 of the reply.
	 */
	private final class TransferBlock {

		private byte[] data;
		private int offset;
		private int length;
		private byte chainParameter;

	}
}
