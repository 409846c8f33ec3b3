/*
 * Message posted on the EventBus to LoadingActivity: action picks the behaviour, message supplies
 * text for UpdateMsg and DismissDelay, and delay in milliseconds is read only for DismissDelay.
 */
package com.telvebex.fwyzl.event;

import com.telvebex.fwyzl.enums.LoadingAction;

public class LoadingEvent {

    private LoadingAction action;
    private String message;
    private long delay;

    public LoadingAction getAction() {
        return action;
    }

    public long getDelay() {
        return delay;
    }

    public String getMessage() {
        return message;
    }

    public void setAction(final LoadingAction action) {
        this.action = action;
    }

    public void setDelay(final long delay) {
        this.delay = delay;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
}
