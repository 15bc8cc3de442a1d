/*
 * Lists the terminals held by a BluetoothTerminalManager, filtered by card state, and waits for
 * card changes, following the javax.smartcardio CardTerminals contract. Both public methods are
 * synchronized on this object and also lock the shared terminal list while they iterate it.
 * waitForChange refreshes every terminal's recorded state before and after waiting on the manager,
 * so a later list call can report insertions and removals that happened across that wait. Until
 * waitForChange has run once, insertion and removal queries are answered with present and absent
 * terminals instead.
 */
package com.obvario.smartcardio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

final class BluetoothCardTerminals extends CardTerminals {
	private BluetoothTerminalManager manager;
	private final List<CardTerminal> terminals;
	/**
	 * Set by the first waitForChange call and never cleared here, so the insertion and removal
	 * mapping in list stops from then on.
	 */
	private boolean waiting;

	BluetoothCardTerminals(BluetoothTerminalManager manager) {
		this.manager = manager;
		this.terminals = manager.getTerminals();
	}

	public final synchronized List<CardTerminal> list(CardTerminals.State state) throws CardException {
		List<CardTerminal> list = new ArrayList<>();
		if (state == null) {
			throw new NullPointerException();
		} else {
			// Insertion and removal are only known after waitForChange()
			if (!this.waiting) {
				if (state == CardTerminals.State.CARD_INSERTION) {
					state = CardTerminals.State.CARD_PRESENT;
				} else if (state == CardTerminals.State.CARD_REMOVAL) {
					state = CardTerminals.State.CARD_ABSENT;
				}
			}

			// The list object is the manager's own, and waitForChange locks the same object, so
			// neither method iterates it while the other is walking it.
			synchronized (this.terminals) {
				Iterator<CardTerminal> iter = this.terminals.iterator();

				while (iter.hasNext()) {
					BluetoothTerminal reader = (BluetoothTerminal) iter.next();
					switch (state) {
						case ALL:
							list.add(reader);
							break;
						case CARD_ABSENT:
							if (!reader.isCardPresent()) {
								list.add(reader);
							}
							break;
						case CARD_INSERTION:
							if (reader.isCardInserted()) {
								list.add(reader);
							}
							break;
						case CARD_PRESENT:
							if (reader.isCardPresent()) {
								list.add(reader);
							}
							break;
						case CARD_REMOVAL:
							if (reader.isCardRemoved()) {
								list.add(reader);
							}
							break;
						default:
							// Reached only if a new CardTerminals.State constant is added that
							// this switch does not cover.
							throw new CardException("Unknown state: " + state);
					}
				}
			}

			// The caller gets a read-only copy, so later changes to the terminal list do not show
			// in it.
			return Collections.unmodifiableList(list);
		}
	}

	public final synchronized boolean waitForChange(long timeout) throws CardException {
		boolean changed;
		if (timeout < 0L) {
			throw new IllegalArgumentException("Timeout must not be negative: "
					+ timeout);
		} else {
			this.waiting = true;

			Iterator<CardTerminal> iter;
			BluetoothTerminal reader;
			synchronized (this.terminals) {
				iter = this.terminals.iterator();

				while (iter.hasNext()) {
					reader = (BluetoothTerminal) iter.next();
					// Taking a snapshot before the wait makes the second snapshot below compare
					// against the state from just before the wait.
					reader.updateState();
				}
			}

			changed = this.manager.waitForChange(timeout);
			if (changed) {
				synchronized (this.terminals) {
					iter = this.terminals.iterator();

					while (iter.hasNext()) {
						reader = (BluetoothTerminal) iter.next();
						// The second refresh runs only when the manager reports a change, so
						// insertion and removal flags describe this wait alone.
						reader.updateState();
					}
				}
			}

			return changed;
		}
	}
}
