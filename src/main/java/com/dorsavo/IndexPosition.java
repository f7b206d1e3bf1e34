/*
 * Pairs a Cell with an offset into it and forwards each read, write and navigation call to that
 * Cell at the stored offset. Callers set the pair through a constructor or assign, then move it
 * with refreshOffset or relocateOffset; every method but toString dereferences cell, so it must be
 * set first.
 */
package com.dorsavo;

/** A position in a Cell.
 */
class IndexPosition {
	Cell cell;
	int offset;

	IndexPosition() {
	}

	IndexPosition(Cell cell, int offset) {
		this.cell = cell;
		this.offset = offset;
	}

	void assign(Cell cl, int offset) {
		this.cell = cl;
		this.offset = offset;
	}

	/**
	 * Replaces offset with Cell.nextOff's result, so later calls act on the item it names.
	 */
	void refreshOffset() {
		offset = cell.nextOff(offset);
	}

	void relocateOffset() {
		offset = cell.prevOff(offset);
	}

	int getLength() {
		return cell.getNumber(offset);
	}

	void setValueAt(int v) {
		cell.setNumber(offset, v);
	}

	long getPosition() {
		return cell.getFileOffs(offset);
	}

	void putValue(Cu cu) {
		cell.expandItem(cu, offset);
	}

	int getIndexIn(Cu cu) {
		return cell.commonPrefixLen(cu, offset);
	}

	boolean isNull() {
		return cell.isEnd(offset);
	}

	void removeValue(Cu cu) {
		cell.readItem(cu, offset);
	}

	int getSize() {
		return cell.prefixLen(offset);
	}

	boolean isEmpty() {
		return cell.hasMaxSuffix(offset);
	}

	/**
	 * Checks for a null cell so that a position made by the no-argument constructor can still be
	 * printed.
	 */
	public String toString() {
		return cell == null ? "[ cl==null off=" + offset + "]" :
		"[#" + cell.getCellNum() +
		" end=" + cell.getEnd() + " off=" + offset + "]";
	}

}
