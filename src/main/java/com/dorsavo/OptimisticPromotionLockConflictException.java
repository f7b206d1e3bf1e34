package com.dorsavo;

import java.io.Serializable;

/**
 * Signals that conflicting changes have been detected during an optimistic
 * locking, e.g. a direct access on an ItemSpace that could potentially break
 * the promised level of isolation or an ItemSpace Item that has been found locked
 * (deleted/updated) by another concurrent transaction.
 * 
 * NB: This exception signals a failure of transactions, as opposed to
 * OptimisticPrefixLockedException that denotes a failure of access.
 * 
 * NB: This type is thrown immediately when this conflict is encountered, while
 * transactional code is encouraged to catch the exception using a parent type.
 */
public class OptimisticPromotionLockConflictException extends OptimisticLockConflictException implements Serializable {
    
    /**
     * Leaves msg null.
     */
    public OptimisticPromotionLockConflictException() {
    } 
    
    /**
     * Stores msg in the inherited field only. Catching the parent type, as ItemTransfer's retry
     * loop does, covers this type too.
     */
    public OptimisticPromotionLockConflictException(String msg) {
        this.msg = msg;
    }
}
