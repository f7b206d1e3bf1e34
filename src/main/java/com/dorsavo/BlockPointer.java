package com.dorsavo;

// file offset and length of a block
// offset is an 8-byte long

class BlockPointer
{
  /**
   * Fields are never changed after construction; the no-argument form leaves both at zero.
   */
  BlockPointer(long fileOffset, int length) {
    this.fileOffset = fileOffset;
    this.length = length;
  }

  BlockPointer() {}

  long getFileOffset() { return this.fileOffset; }

  int getLength() { return this.length; }

  @Override public String toString() { return "BlockPointer["+fileOffset+","+length+"]"; }

  private long fileOffset;
  private int length;
}
