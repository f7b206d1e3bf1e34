package com.dorsavo;

import com.dorsavo.examples.PerformanceTimer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A portable atomic integer class that uses java.util.concurrent.AtomicInteger
 * when available and otherwise substitutes a similar class implemented with
 * synchronized methods to manage concurrency.
 * 
 * <p>A PortableAtomicInteger may be obtained using the static method:
 * </p>
 * 
 *  <pre>
 *  
 *    PortableAtomicInteger atomicInteger = PortableAtomicInteger.getAtomicInteger(true);
 *  
 * </pre>
 * 
 * When the parameter is true and the Java environment supports concurrency,
 * this will create an AtomicInteger equivalent. When the environment does not
 * support concurrency or when false is passed to this parameter, a
 * PortableAtomicInteger implemented without the direct support of atomic
 * primitives is returned.
 * 
 * In the current implementation, the true parameter is honored when it is
 * detected that java.util.concurrent.AtomicInteger is available.
 * 
 * <p>This class contains an internal main() method which will run some
 * benchmarks giving an idea of relative performance.
 * </p>
 */
public abstract class PortableAtomicInteger { 
    
    /**
     * Any Throwable, including a linkage error, means the atomic classes are unavailable.
     */
    static final boolean probeAtomicSupport() {
        try {
            // probe for java.util.concurrent.atomic
            new AtomicInteger();
            return true;
        } catch (Throwable e) {
        }
        return false;
    }
    
    /**
     * Probed once, when the class is initialized.
     */
    final static private boolean atomicsAvailable = probeAtomicSupport();
    
    /**
     * Returns a portable atomic integer.
     */
    public static PortableAtomicInteger getAtomicInteger(boolean atomic) {
        // Both the probe and the caller's request must hold. Otherwise the synchronized version is
        // returned.
        return atomicsAvailable && atomic ? 
                new AtomicIntegerDelegate() :
                new SynchronizedAtomicInteger();
    }
    
    public abstract int get();
    
    public abstract void set(int newValue);
    
    public abstract int getAndSet(int newValue);
    
    public abstract int getAndAdd(int delta);
    
    public abstract int getAndIncrement();
    
    public abstract int getAndDecrement();
    
    public abstract int incrementAndGet();
    
    public abstract int decrementAndGet();
    
    /**
     * Sets the value to update if it currently equals expect, and returns
     * whether it did so.
     */
    public abstract boolean compareAndSet(int expect, int update);

    private static class AtomicIntegerDelegate extends PortableAtomicInteger { 
        AtomicInteger atomic = new AtomicInteger();
        
        @Override
        public int get() {
            return atomic.get();
        }
        
        @Override
        public void set(int newValue) {
            atomic.set(newValue);
        }
        
        @Override
        public int getAndSet(int newValue) {
            return atomic.getAndSet(newValue);
        }
        
        @Override
        public int getAndAdd(int delta) {
            return atomic.getAndAdd(delta);
        }
        
        @Override
        public int getAndIncrement() {
            return atomic.getAndIncrement();
        }
        
        @Override
        public int getAndDecrement() {
            return atomic.getAndDecrement();
        }
        
        @Override
        public int incrementAndGet() {
            return atomic.incrementAndGet();
        }
        
        @Override
        public int decrementAndGet() {
            return atomic.decrementAndGet();
        }
        
        @Override
        public boolean compareAndSet(int expect, int update) {
            return atomic.compareAndSet(expect, update);
        }
    }
    
    private static class SynchronizedAtomicInteger extends PortableAtomicInteger { 
        SynchronizedAtomicInteger() {            
        }
        
        /**
         * Volatile, so get() needs no lock and still sees the latest write. The
         * read-modify-write methods are synchronized because ++ and += on a volatile are not
         * atomic, and set() is synchronized so its write cannot fall inside one of them.
         */
        volatile int value;

        @Override
        public int get() {
            return value;
        }
        
        @Override
        public synchronized void set(int newValue) {
            value = newValue;
        }
        
        @Override
        public synchronized int getAndSet(int newValue) {
            int oldValue = value;
            value = newValue;
            return oldValue;
        }
        
        @Override
        public synchronized int getAndAdd(int delta) {
            int oldValue = value;
            value += delta;
            return oldValue;
        }
        
        @Override
        public synchronized int getAndIncrement() {
            return value++;
        }
        
        @Override
        public synchronized int getAndDecrement() {
            return value--;
        }
        
        @Override
        public synchronized int incrementAndGet() {
            return ++value;
        }
        
        @Override
        public synchronized int decrementAndGet() {
            return --value;
        }
        
        @Override
        public synchronized boolean compareAndSet(int expect, int update) {
            if (value == expect) {
                value = update;
                return true;
            }
            return false;
        } 
    }
    
    /**
     * Develop some predictive intuition about non-contention (single thread)
     * performance.
     */
    public static void main(String args[]) {
        // The synchronized version runs first and the AtomicInteger version second, each in a
        // single thread.
        benchmark(getAtomicInteger(false));
        benchmark(getAtomicInteger(true));
    }
    
    static void benchmark(PortableAtomicInteger atomicInteger) {
        PerformanceTimer timer = new PerformanceTimer();
        
        // 100,000,000 fits in the int loop counter and in the counter's value, so neither wraps.
        long iterations = 100000000L;
        for (int i = 0; i < iterations; i++)
            atomicInteger.incrementAndGet();
        
        timer.print("incs", iterations);
    }
}
