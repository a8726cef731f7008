/*
 * Tracks whether a connection is wanted plus a generation bumped on each start, stop and renewal.
 * Async work compares its captured generation before acting.
 */
package ru.weldaza.client;

final class ConnectionPolicy {
    private boolean wanted; private long generation;
    synchronized long start(){ wanted=true; return ++generation; }
    synchronized long renewIfWanted(){ return wanted ? ++generation : -1L; }
    synchronized long renewIfCurrent(long expectedGeneration){ return wanted && generation == expectedGeneration ? ++generation : -1L; }
    synchronized long stop(){ wanted=false; return ++generation; }
    synchronized boolean current(long expectedGeneration){ return wanted && generation == expectedGeneration; }
    synchronized boolean wanted(){ return wanted; }
    synchronized boolean stoppedAt(long expectedGeneration){ return !wanted && generation == expectedGeneration; }
    /**
     * Doubles from 2 seconds: failures 0 or 1 give 2 and 3 gives 8. Six or more give 64, clamped
     * to 60.
     */
    static long retrySeconds(int failureCount){ return Math.min(60L, 2L << Math.min(Math.max(failureCount - 1, 0), 5)); }
}
