package com.wn.retail.jpos113.fiscal;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer to check result answer in timeout.
 */
public final class ExpirationTimer extends Timer {
    
    private long timeout;
    
    private TimerTask setExpiredTask;
    
    /**
     * The task only sets the flag. expired is volatile because the timer thread writes it and the
     * caller's thread reads it.
     */
    private class SetExpiredTask extends TimerTask {
        public void run() {
            expired = true;    
        }
    }
    
    
    /**
     * Returns a new instance.
     * 
     * @param timeout in milliseconds
     */
    public ExpirationTimer(long timeout) {
        this.timeout = timeout;
        setExpiredTask = new SetExpiredTask();
    }
    
    
    private volatile boolean expired = false;
    
    public boolean expired() {
        return expired;
    }
    
    
    private boolean started = false;
    
    /**
     * A TimerTask can be scheduled only once, so a second start needs reset() first, which creates
     * a new task.
     */
    public void start() {
        if(started) {
            throw new IllegalStateException("timer is already running");
        } else {
            started = true;
            schedule(setExpiredTask, timeout);
        }
    }
    
    
    /**
     * Resets the state of the timer. The scheduled expiration task is cancelled and replaced by a new one,
     * so the timer can be started again. 
     */
    public void reset() {
        setExpiredTask.cancel();
        started = false;
        expired = false;
        setExpiredTask = new SetExpiredTask();
    }
}
