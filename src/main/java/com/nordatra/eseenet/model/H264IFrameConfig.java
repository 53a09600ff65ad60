package com.nordatra.eseenet.model;

/**
 * 最近一个关键帧的尺寸、长度与 SPS，录像打包时使用
 */
public class H264IFrameConfig {
    private static H264IFrameConfig instance = new H264IFrameConfig();
    private int width;
    private int height;
    private int len;
    private byte[] sps;

    private H264IFrameConfig() {
    }

    public static H264IFrameConfig instance() {
        return instance;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public byte[] getSps() {
        return sps;
    }

    public void setSps(byte[] sps) {
        this.sps = sps;
    }
}
