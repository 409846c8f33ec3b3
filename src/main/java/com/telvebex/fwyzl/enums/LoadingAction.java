package com.telvebex.fwyzl.enums;

/**
 * What a LoadingEvent asks LoadingActivity to do.
 */
public enum LoadingAction {
    Dismiss,
    DismissDelay,
    UpdateMsg
}
