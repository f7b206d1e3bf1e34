/*
 * Reads scanned items into the caller's Cu from offset prefixLength on, dropping the scanned
 * prefix. Each readItem advances the inherited position with space.next. Once next returns false,
 * readItem returns false and leaves cuTarget unchanged.
 */
package com.dorsavo;

import java.io.IOException;

public class ItemSubspaceScannerItemInput extends ItemSpaceScannerItemInput {

  public ItemSubspaceScannerItemInput(ItemSpace spScan) {
    super(spScan);
  }
  
  public ItemSubspaceScannerItemInput(ItemSpace spScan, Cu
      cuPrefix) {
    super(spScan, cuPrefix);
  }
  
  public ItemSubspaceScannerItemInput(ItemSpace spScan, Cu
      cuPrefix, int prefixLength) {
    super(spScan, cuPrefix, prefixLength);
  }
  
  @Override public boolean readItem(Cu cuTarget) throws IOException {
    if(space.next(position, prefixLength)) {
      cuTarget.copyFrom(position, prefixLength);
      return true;
    }
    return false;
  }
  
}
