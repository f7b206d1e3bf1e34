package com.dorsavo;

import java.io.Serializable;

/**
 * OptimisticLockConflictException is the general type of errors which may occur
 * during transactional access using optimistic locking.
 */
public class OptimisticLockConflictException extends RuntimeException implements Serializable {
    /**
     * Set only by subclass constructors. It is not passed to the RuntimeException constructor.
     */
    protected String msg;

    /**
     * Returns the stored msg when present.
     */
    @Override
    public String getMessage() {
        return msg != null ? msg : super.getMessage();
    }
}
