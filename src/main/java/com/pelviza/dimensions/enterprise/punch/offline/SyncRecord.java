package com.pelviza.dimensions.enterprise.punch.offline;

/**
 * Plain holder with no checks. Fields default to 0, false or null, and setters store values as
 * given. No order is enforced between created, sent and expires. The enabled, locked and dirty
 * flags are independent, and nothing here keeps them consistent with each other.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SyncRecord {

    private int code;
    private boolean enabled;
    private boolean locked;
    private boolean dirty;
    // The units of these long values are set by callers; nothing here converts them.
    private long created;
    private long sent;
    private long expires;
    private String tag;
    private String hint;
    private String data;
    private String owner;

    // ------------------------------------------------------------------------

    public long getExpires() {
        return expires;
    }

    public String getOwner() {
        return owner;
    }

    public String getHint() {
        return hint;
    }

    public int getCode() {
        return code;
    }

    public long getCreated() {
        return created;
    }

    public String getData() {
        return data;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getSent() {
        return sent;
    }

    public boolean isDirty() {
        return dirty;
    }

    public String getTag() {
        return tag;
    }

    public boolean isLocked() {
        return locked;
    }

    // ------------------------------------------------------------------------

    public void setExpires(final long value) {
        expires = value;
    }

    public void setOwner(final String value) {
        owner = value;
    }

    public void setHint(final String value) {
        hint = value;
    }

    public void setCode(final int value) {
        code = value;
    }

    public void setCreated(final long value) {
        created = value;
    }

    public void setData(final String value) {
        data = value;
    }

    public void setEnabled(final boolean value) {
        enabled = value;
    }

    public void setLocked(final boolean value) {
        locked = value;
    }

    public void setSent(final long value) {
        sent = value;
    }

    public void setDirty(final boolean value) {
        dirty = value;
    }

    public void setTag(final String value) {
        tag = value;
    }
}
