package com.zenritec.rave.ife.enums;

/**
 * Service status of the content server; entertainment is on only while READY.
 */
public enum ConfigStatus {
    READY,
    NOT_READY
}
