package com.zenritec.rave.ife.enums;

/**
 * Categories of log lines; the prefix starts each line of the category.
 */
public enum LogCategory {
    CONNECTION("[CONNECTION] ");

    private String prefix;

    LogCategory(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
