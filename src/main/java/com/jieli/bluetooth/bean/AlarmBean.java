/*
 * Holds one alarm as plain mutable fields with matching getters and setters: index, hour, minute,
 * repeat mode, on flag, name and a reserved text.
 */
package com.jieli.bluetooth.bean;

/**
 * 闹钟
 */
public class AlarmBean {
    private byte index;
    private byte hour;
    private byte min;
    private byte repeatMode;
    private boolean open;
    /**
     * Name starts as a set String but reserved starts null, so a fresh bean's text shows
     * reserved='null'.
     */
    private String name = "";
    private String reserved;

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public byte getHour() {
        return hour;
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }

    public byte getMin() {
        return min;
    }

    public void setMin(byte min) {
        this.min = min;
    }

    public byte getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(byte repeatMode) {
        this.repeatMode = repeatMode;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    /**
     * Copies every field into a new bean; all are primitives or immutable Strings, so setters on
     * the copy never change this one, and the copy's toString text equals this one's.
     */
    public AlarmBean copy() {
        AlarmBean bean = new AlarmBean();
        bean.index = index;
        bean.hour = hour;
        bean.min = min;
        bean.repeatMode = repeatMode;
        bean.open = open;
        bean.name = name;
        bean.reserved = reserved;
        return bean;
    }

    /**
     * Lists every field, since alarms are compared by this text.
     */
    @Override
    public String toString() {
        return "AlarmBean{" +
                "index=" + index +
                ", hour=" + hour +
                ", min=" + min +
                ", repeatMode=" + repeatMode +
                ", open=" + open +
                ", name='" + name + '\'' +
                ", reserved='" + reserved + '\'' +
                '}';
    }
}
