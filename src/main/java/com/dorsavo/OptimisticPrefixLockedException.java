package com.dorsavo;

import java.io.Serializable;

/**
 * signals that an ItemSpace operation was prohibited because it was within the
 * prefix locked for optimistic transactional access.
 * 
 * This exception type is thrown immediately when this conflict is encountered,
 * while transactional code is encouraged to catch the exception using a parent
 * type.
 */
public class OptimisticPrefixLockedException extends OptimisticLockConflictException implements Serializable {
    
    /**
     * Leaves msg null.
     */
    public OptimisticPrefixLockedException() {      
    } 
    
    /**
     * Stores msg in the inherited field only.
     */
    public OptimisticPrefixLockedException(String msg) {
        this.msg = msg;
    }
}
