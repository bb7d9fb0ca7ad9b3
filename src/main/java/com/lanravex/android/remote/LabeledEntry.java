/*
 * Holds a labeled entry in one of three forms chosen by constructor: a code entry, a key-value
 * entry, or a key-value entry with an extra value, told apart by isCodeEntry and isExtraEntry.
 */
package com.lanravex.android.remote;

class LabeledEntry implements Comparable<LabeledEntry> {
    String label;
    int code;
    int keyValue;
    int extra;
    boolean isCodeEntry;
    boolean isExtraEntry;

    LabeledEntry(int code, String label) {
        this.code = code;
        this.label = label;
        this.isCodeEntry = true;
        this.isExtraEntry = false;
    }

    LabeledEntry(String label, int keyValue) {
        this.label = label;
        this.keyValue = keyValue;
        this.isCodeEntry = false;
        this.isExtraEntry = false;
    }

    LabeledEntry(String label, int keyValue, int extra) {
        this.label = label;
        this.keyValue = keyValue;
        this.extra = extra;
        this.isCodeEntry = false;
        this.isExtraEntry = true;
    }

    /**
     * Orders entries by label text only, so sorting ignores code, keyValue and extra.
     */
    @Override
    public int compareTo(LabeledEntry another) {
        return label.compareTo(another.label);
    }
}
