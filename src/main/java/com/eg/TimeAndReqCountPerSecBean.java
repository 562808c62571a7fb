/*
 * Tracks the request window of one client IP: a start time, an end time, an atomic request count
 * and a flag for skipping the next sample. Each field can be read and written from several threads
 * without locks. toString sums them all up for logging.
 */
package com.eg;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one-second window of one client IP that Utility counts requests in. Requests of one IP
 * come on several threads at once, so every field is safe to read and write from any of them.
 */
public class TimeAndReqCountPerSecBean {
    private final String clientIp;
    private volatile long startTime;
    private volatile long endTime;
    /**
     * incrementAndGet makes concurrent increments each count exactly once. setCount, for example
     * with 0, resets the window's count.
     */
    private final AtomicInteger count = new AtomicInteger();
    private volatile boolean upcomingSampleToBeIgnored;

    public TimeAndReqCountPerSecBean(String clientIp) {
        this.clientIp = clientIp;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getCount() {
        return count.get();
    }

    public void setCount(int count) {
        this.count.set(count);
    }

    public void increment() {
        count.incrementAndGet();
    }

    public boolean isUpcomingSampleToBeIgnored() {
        return upcomingSampleToBeIgnored;
    }

    public void setUpcomingSampleToBeIgnored(boolean upcomingSampleToBeIgnored) {
        this.upcomingSampleToBeIgnored = upcomingSampleToBeIgnored;
    }

    @Override
    public String toString() {
        // Example: count 3, start 1000, end 2000 and the flag false give "3 from <ip> in
        // 1000-2000, upcoming sample ignored: false".
        return new StringBuilder().append(count.get()).append(" from ").append(clientIp).append(" in ")
                .append(startTime).append("-").append(endTime).append(", upcoming sample ignored: ")
                .append(upcomingSampleToBeIgnored).toString();
    }
}
