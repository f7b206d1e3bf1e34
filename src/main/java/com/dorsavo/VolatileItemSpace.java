/*
 * Holds items in memory in a MetaTree over a CellSpace and guards every tree access with the
 * object's lock. Two special keys bypass the tree: a key starting with char 0 is the start
 * sentinel and is ignored by insert and delete, and a key starting with chars 1, 0 is the end
 * marker, tracked only in hasEndMarker. move handles these keys itself and sends other keys to the
 * tree's seekAtLeast or findPrevious. writeItems decodes a packet and dispatches each item by
 * opcode.
 */
package com.dorsavo;

import java.io.IOException;

/**
 * This is a non-transactional, volatile ItemSpace held in memory
 */
public class VolatileItemSpace extends ItemSpace {
	CellSpace store = new CellSpace();
	MetaTree tree = new MetaTree(store, null, 0);
	boolean hasEndMarker;
	private boolean empty = true;

	boolean isEmpty() {
		return empty;
	}

	public synchronized int move(Cu cu, int prefixLength, boolean inclusive, boolean forward, boolean locate) {
		// empty is cleared only by storing a real item, so a space holding just the end marker
		// still answers -1 here.
		if (empty)
			return -1;
		char[] cubuf = cu.buf;
		char c0 = cubuf[0];
		// The end marker is the key whose first two chars are 1 and 0.
		boolean endMarkerStarted = c0 == 1 && cubuf[1] == 0;
		IndexPosition position = new IndexPosition();
		if (forward) {
			if (c0 == 0) { // start
				if (hasEndMarker) {
					cu.append(0l);
					return 0;
				} else {
					Cu tempCu = Cu.alloc();
					try {
						// Without an end marker, the first real item is found by seeking from a
						// key holding a single '\0' char.
						tempCu.append('\0');
						if (tree.seekAtLeast(tempCu, prefixLength, tree.root, position, true) == -1)
							return -1;
						cu.copyFrom(tempCu);
						return 0;
					} finally {
						tempCu.dispose();
					}
				}
			} else if (endMarkerStarted) {
				// Moving onto an end marker that exists, inclusive, returns 1 without touching cu.
				if (inclusive && hasEndMarker)
					return 1;
				else
					return tree.seekAtLeast(cu, prefixLength, tree.root, position, true);
			} else
				return tree.seekAtLeast(cu, prefixLength, tree.root, position, !inclusive);
		} else {
			// Nothing lies before the start sentinel.
			if (c0 == 0)
				return -1;
			else if (endMarkerStarted) {
				if (inclusive && hasEndMarker)
					return 1;
				else
					return -1;
			} else if (!tree.findPrevious(cu, tree.root, position, inclusive))
				reportTestFailure("vis: no 0 sentinel");
			// The position found by findPrevious is relocated before the key there is read into
			// keyBeyond.
			position.relocateOffset();
			Cu keyBeyond = Cu.alloc();
			try {
				position.putValue(keyBeyond);
				// If the previous key is the end marker, it is returned only when the marker is
				// recorded and no prefix is required.
				if (keyBeyond.buf[0] == 1 && keyBeyond.buf[1] == 0) {
					if (hasEndMarker && prefixLength == 0) {
						Cu.copyChars(cubuf, keyBeyond.buf);
						return 0;
					} else
						return -1;
				} else {
					// If the shared prefix is shorter than prefixLength, cu is left as it is and
					// -1 returned; otherwise cu takes the found key and the shared length is
					// returned.
					int common = Cu.commonPrefixLength(cubuf, keyBeyond.buf);
					if (common < prefixLength)
						return -1;
					else {
						Cu.copyChars(cubuf, keyBeyond.buf);
						return common;
					}
				}
			} finally {
				keyBeyond.dispose();
			}
		}
	}

	public synchronized void insert(Cu cu) {
		// Only keys stored in the tree clear empty; the end marker just sets its flag.
		if (cu.buf[0] == 0)
			return; // start sentinel
		else if (cu.buf[0] == 1 && cu.buf[1] == 0)
			hasEndMarker = true;
		else {
			empty = false;
			tree.insertSplittingRoot(cu, null);
		}
	}

	public synchronized void writeItems(byte[] packetBuffer, int offset, int length) throws IOException {
		// empty is cleared before any item is decoded, even when the packet holds only deletes or
		// no items at all.
		empty = false;
		try (Cu cu = Cu.alloc();
		        Cu previousItem = Cu.alloc()) {
			int itemLength;
			// Items are processed until skipItem finds no further complete item in the remaining
			// length.
			while ((itemLength = ItemPacket.skipItem(packetBuffer, offset, length)) != -1) {
				int opcode = ItemPacket.getOpcode(packetBuffer, offset, length);
				switch (opcode) {
				case ItemPacket.INSERT_OPCODE:
					// insertFromPacket may consume several items at once. In that case offset advances
					// by that count and the normal per-item step is skipped.
					int consumed = tree.insertFromPacket(cu, previousItem, packetBuffer, offset, length);
					if (consumed != -1) {
						length -= consumed;
						offset += consumed;
						continue;
					}
					// When insertFromPacket consumes nothing, the single item is decoded and
					// inserted the normal way.
					ItemPacket.getCu(packetBuffer, offset, length, cu);
					insert(cu);
					break;
				case ItemPacket.DELETE_OPCODE:
					ItemPacket.getCu(packetBuffer, offset, length, cu);
					delete(cu);
					break;
				case ItemPacket.DELETE_SUBSPACE_OPCODE:
					ItemPacket.getCu(packetBuffer, offset, length, cu);
					deleteSubspace(cu,
					        ItemPacket.getIsDeletingPrefix(packetBuffer, offset, length));
					break;
				case ItemPacket.UPDATE_OPCODE:
					ItemPacket.getCu(packetBuffer, offset, length, cu);
					update(cu, ItemPacket.getPrefixLength(packetBuffer, offset, length),
					        ItemPacket.getIsDeletingPrefix(packetBuffer, offset, length));
					break;
				case ItemPacket.META_OPCODE:
					// Meta items are skipped without any effect.
					break;
				// Items before an unknown opcode have already been applied when this throws.
				default:
					throw new RuntimeException("unhandled opcode: " + opcode);
				}
				length -= itemLength;
				offset += itemLength;
			}
		}
	}

	/**
	 * Deleting leaves empty false even if the tree ends up with no items.
	 */
	public synchronized void delete(Cu cu) {
		if (cu.buf[0] == 0)
			return; // start sentinel
		else if (cu.buf[0] == 1 && cu.buf[1] == 0)
			hasEndMarker = false;
		else
			tree.removeItem(cu);
	}

	/**
	 * Returns a fixed value regardless of the keys given.
	 */
	public long getMaxDiff(Cu c0, Cu c1) throws IOException {
		return 0x7fffffffl;
	}

	public long getMinDiff(Cu c0, Cu c1) throws IOException {
		return 0;
	}

	public int getMaxItemLength() {
		return 1659;
	}

	public synchronized void validityTest(boolean countKeys) {
		tree.checkValidity(0, countKeys);
	}

	public synchronized ItemSpace clear() {
		// After the tree is disposed, both flags are reset, so move reports no items and a new end
		// marker must be inserted again; returning this allows chaining.
		tree.dispose(false);
		empty = true;
		hasEndMarker = false;
		return this;
	}

	/**
	 * check whether key is not empty and exists in tree
	 */
	public synchronized boolean exists(Cu key) throws IOException {
		if (empty)
			return false;
		else if (key.length() == 0)
			return false;
		// hasEndMarker is not consulted here; only the tree is searched.
		IndexPosition position = new IndexPosition();
		return tree.find(key, position);
	}

	@Override
	public void rollback() throws IOException {
		// rollback is not supported, nothing to do
	}

	private static void reportTestFailure(String feature) {
		throw new RuntimeException("mtvis: " + feature + " " + "6.0.0 2021.04.06_11:11 Trial version Expiration:2021-08-01");
	}

}
