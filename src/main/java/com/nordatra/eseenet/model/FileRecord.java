package com.nordatra.eseenet.model;

/**
 * 一条录像记录，起止时间为设备时间（秒，含时区偏移）
 */
public class FileRecord {
    private long startTime;
    private long endTime;

    public FileRecord(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        return "FileRecord[" + startTime + "," + endTime + "]";
    }
}
