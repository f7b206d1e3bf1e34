package com.dorsavo;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A helper class for easily doing a set of operations within an auto-retry loop.
 */
public class DoTransactionally {
    /** The number of quick retries to do immediately after an OptimisticLockConflictException. */
    public static final int QUICK_INITIAL_RETRIES = 0;
    /**
     * The upper limit for the number of milliseconds to delay on an OptimisticLockConflictException
     * before trying the retry.
     */
    public static final long MAXIMUM_RETRY_DELAY_MILLIS = 1000;

    /** Read/write access to the database. */
    public final ItemSpace itemSpace;
    /** A Cu for the ItemSpace. */
    public final Cu cu;

    /** This parameter governs how long to retry Operations that throw OptimisticLockConflictException. */
    public final long transactionRetryTimeOutMillis;
    /** Whether the commit waits for the data of the transaction to be durable. */
    public final boolean isWaitingForDurable;
    /**
     * Whether the Operation is executed in a transaction. If false, the Operation is executed
     * nontransactionally.
     */
    public final boolean isTransactional;
    /**
     * Whether to close the transactional ItemSpace when an exception other than an
     * OptimisticLockConflictException occurs.
     */
    public final boolean isCloseOnException;

    /**
     * Build an object that carries the infrastructure for doing operations within an auto-retry
     * loop. If !isTransactional, Operation.executeNontransactionally() will be called, with the
     * nontransactional ItemSpace and a new Cu based on the Cu of this DoTransactionally. Otherwise
     * each OptimisticLockConflictException is rolled back and retried with an exponentially
     * growing delay, until success or until the summed delays exceed transactionRetryTimeOutMillis.
     * If isCloseOnException, any other exception rolls back the transaction and closes the
     * transactional ItemSpace.
     *
     * @param itemSpace
     *            used by Operation.execute(itemSpace, cu)
     * @param cu
     *            used by Operation.execute(itemSpace, cu)
     * @param transactionRetryTimeOutMillis
     *            the number of milliseconds of retry delay after which an
     *            OptimisticLockConflictException is rethrown.
     * @param isWaitingForDurable
     *            Whether the commit waits for durability.
     * @param isTransactional
     *            Whether the Operation is executed in a transaction. If false, Operation is executed
     *            nontransactionally.
     * @param isCloseOnException
     *            Whether to close the ItemSpace when an exception occurs. This parameter governs
     *            whether ItemSpace.close() is done when an exception occurs.
     */
    public DoTransactionally(ItemSpace itemSpace, Cu cu, long transactionRetryTimeOutMillis,
            boolean isWaitingForDurable, boolean isTransactional, boolean isCloseOnException) {
        this.itemSpace = itemSpace;
        this.cu = cu;
        this.transactionRetryTimeOutMillis = transactionRetryTimeOutMillis;
        this.isWaitingForDurable = isWaitingForDurable;
        this.isTransactional = isTransactional;
        this.isCloseOnException = isCloseOnException;
    }

    /**
     * The abstract base class for classes whose instances carry code to be executed in a retry loop.
     * User-defined Operations must implement {@code execute(ItemSpace, Cu)}. The framework
     * (see DoTransactionally.execute()) will retry execute() in case of OptimisticLockConflictException.
     */
    public static abstract class Operation  {
        /**
         * Execute the Operation.
         *
         * @param itemSpace
         * @param cu
         *            The Cu with which ItemSpace access is done.
         * @return The result, if any, of the execute() method (maybe null).
         * @throws IOException If an IOException occurs.
         */
        public abstract Object execute(ItemSpace itemSpace, Cu cu) throws IOException;

        /**
         * Executed instead of execute() when the DoTransactionally is not transactional. This
         * method defaults to executing execute().
         */
        public Object executeNontransactionally(ItemSpace itemSpace, Cu cu) throws IOException {
            return execute(itemSpace, cu);
        }

    }

    /**
     * A loop within which {@code operation.execute(ItemSpace, Cu)} is executed. Only
     * OptimisticLockConflictExceptions are retried; other exceptions roll back and are rethrown.
     */
    public Object execute(Operation operation) throws IOException {
        // Nontransactional execution runs once, with no begin, retry, rollback or close.
        if (!isTransactional) {

            // Execute the Operation nontransactionally.
            try (Cu cu = Cu.alloc(this.cu)) {
                Object o = operation.executeNontransactionally(itemSpace, cu);
                // The caller's Cu is updated only when the Operation returns normally.
                this.cu.copyFrom(cu);
                return o;
            }
        }

        // Every call gets its own transactional ItemSpace; isCloseOnException closes this one,
        // never this.itemSpace.
        ItemSpace itemSpace = this.itemSpace.getTransactionManager().getNewTransactionalItemSpace();
        ItemSpaceTransactionManager itemSpaceTransactionManager = itemSpace.getTransactionManager();
        // A local copy, so each call starts with the full retry budget and the field stays
        // unchanged.
        long transactionRetryTimeOutMillis = this.transactionRetryTimeOutMillis;

        // This causes the retry delay to grow exponentially up to MAXIMUM_RETRY_DELAY_MILLIS.
        long retryDelayMillis = 1;

        // conflicts counts OptimisticLockConflictExceptions; the loop exits only by return or
        // throw.
        for (int conflicts = 0;;) {
            try {
                itemSpaceTransactionManager.begin();
                try (Cu cu = Cu.alloc(this.cu)) {
                    Object o = operation.execute(itemSpace, cu);
                    itemSpaceTransactionManager.commit(isWaitingForDurable);
                    // this.cu is updated only after the commit, so a retry starts from the
                    // caller's Cu.
                    this.cu.copyFrom(cu);
                    return o;
                }
            } catch (OptimisticLockConflictException ex) {
                try {
                    // A failed rollback is ignored so the conflict is still retried or rethrown.
                    itemSpaceTransactionManager.rollback();
                } catch (Exception ex2) {
                }

                // Do up to QUICK_INITIAL_RETRIES quick retries without sleeping.
                if (conflicts++ < QUICK_INITIAL_RETRIES) {
                    // With QUICK_INITIAL_RETRIES at 0 this is never reached: the first test is 0 <
                    // 0.
                    continue;
                }

                // Retry with a sleep of exponentially increasing duration up to a fixed maximum:
                transactionRetryTimeOutMillis -= retryDelayMillis;
                // The budget is charged the previous delay, then the delay doubles and is capped.
                // A budget of 10 is charged 1, 2, 4 while sleeping 2, 4, 8, and the fourth
                // conflict rethrows at -5. Sleeps run 2, 4, ... 512, then 1000 each.
                retryDelayMillis <<= 1;
                if (retryDelayMillis > MAXIMUM_RETRY_DELAY_MILLIS) {
                    retryDelayMillis = MAXIMUM_RETRY_DELAY_MILLIS;
                }
                // A budget of 0 rethrows on the first conflict without retrying.
                if (transactionRetryTimeOutMillis < 0) {
                    throw ex;
                }
                try {
                    // Thread.sleep clears the interrupted status when it throws, so it is
                    // restored before the interrupt ends the loop.
                    Thread.sleep(retryDelayMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("interrupted while waiting to retry");
                }
                continue;

            } catch (Exception ex) {
                // Any other exception ends the loop. If rollback itself throws, that exception
                // propagates instead and the ItemSpace is not closed.
                itemSpaceTransactionManager.rollback();
                if (isCloseOnException) {
                    itemSpace.close();
                }
                // Rethrowing ex compiles because the try throws only IOException or unchecked
                // exceptions.
                throw ex;
            }
        }
    }

}
