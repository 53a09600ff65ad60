package com.nordatra.eseenet.model;

/**
 * find_File_Next 返回的一批录像记录
 */
public class RecordFileInfo {
    private FileRecord[] fileRecords;

    public RecordFileInfo(FileRecord[] fileRecords) {
        this.fileRecords = fileRecords;
    }

    public int getRecordCount() {
        return fileRecords.length;
    }

    public Object[] getFileRecords() {
        return fileRecords;
    }
}
