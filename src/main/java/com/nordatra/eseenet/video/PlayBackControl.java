/*
 * Drives remote recording playback for devices reached through the EseeLive singleton. It connects
 * and logs in, searches a time range for recorded files, then starts, pauses, resumes and stops
 * playback by handle. Connect and search run as runnables submitted to ThreadPoolService and
 * report back through the login and search listeners. The search rebuilds a shared list of
 * start/end time maps that both the search callback and getTimeInfoList read, and it overwrites
 * the stored search handle each time.
 */
package com.nordatra.eseenet.video;

import android.content.Context;
import android.util.Log;

import com.nordatra.eseenet.model.FileRecord;
import com.nordatra.eseenet.model.RecordFileInfo;
import com.nordatra.eseenet.util.ThreadPoolService;
import com.nordatra.eseeplugin.login.EseeLive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayBackControl {
    private EseeLive mEseeLive;
    private Context mContext;
    private static PlayBackControl instance;

    private int mSearchHandler;
    private int mPlaybackHandler;
    private static final boolean DEBUG = true;

    /**
     * Called from inside the runnable that AplConnect submits, without a null check, so it must be
     * set before AplConnect.
     */
    public interface loginRecordListener {
        /*
        * login:
        * 0 successful
        * 1 failed
        * 2 connect failed
        * */
        void onLogin(int handler, int login);
    }

    public interface searchRecordListener {
        /**
         * When isSearch is false, beginTime and endTime are the values kept from an earlier
         * successful search, or 0 before any.
         */
        void onSearchRecordListener(boolean isSearch, long beginTime, long endTime, int searchHandler);
    }

    private PlayBackControl(Context context) {
        mEseeLive = EseeLive.instance();
        mContext = context;
    }

    /**
     * Creates the instance on the first call only; the context from that call is kept and later
     * arguments are ignored.
     */
    public static PlayBackControl instance(Context context) {
        if (instance == null) {
            instance = new PlayBackControl(context);
        }
        return instance;
    }

    /**
     * Reports through the login listener with code 0 on login success, 1 when login is refused and
     * 2 when connectDevice3 returns nonzero; pushId must be non-null, since its length is read
     * unchecked.
     */
    private void plConnect(String deviceid, int p2phandler, String deviceUser, String devicePwd, String pushId, int fl_defOrSub) {
        // Any dot in deviceid marks it as an address, so it goes in the address slot with a null
        // ID and the caller's stream choice.
        boolean isIP = deviceid.contains(".");
        Log.d("Testplay", "isIP:" + isIP);
        int result;
        if (isIP) {
            Log.d("TestPlay", "用户使用ip登陆");
            result = mEseeLive.connectDevice3(p2phandler, null, deviceid, fl_defOrSub);
        } else {
            // With a push ID the connection goes through connectDecice2, its return value is
            // ignored, no login is tried and success is reported at once.
            if (pushId.length() != 0) {
                mEseeLive.connectDecice2(p2phandler, deviceid, pushId);
                mLoginRecordListener.onLogin(p2phandler, 0);
                return;
            } else {
                // ID connections without a push ID always pass 1 instead of fl_defOrSub.
                result = mEseeLive.connectDevice3(p2phandler, deviceid, null, 1);
            }
        }

        if (result == 0) {
            int login = mEseeLive.loginDevices(deviceUser, devicePwd, p2phandler);
            if (login == 0) {
                mLoginRecordListener.onLogin(p2phandler, 0);
            } else {
                mLoginRecordListener.onLogin(p2phandler, 1);

            }
        } else {
            mLoginRecordListener.onLogin(p2phandler, 2);
        }
    }

    public void AplConnect(final String deviceid, final int p2phandler, final String deviceUser, final String devicePwd, final String pushId, final int fl_defOrSub) {
        ThreadPoolService.instance().sumbit(new Runnable() {
            @Override
            public void run() {
                plConnect(deviceid, p2phandler, deviceUser, devicePwd, pushId, fl_defOrSub);
            }
        });
    }

    private List<Map<String, String>> list = new ArrayList<>();
    /**
     * Returns true only when the search task starts and finds at least one file; it also sets
     * mSearchHandler (0 when the task did not start) and rebuilds list.
     */
    private boolean searchRecord(int P2pHandler, char[] channel, int channelCount, long startTime, long endTime, int recordType) {
        boolean isSearch = false;
        // Converts milliseconds to seconds and shifts by TIME_OFF_SET, e.g. 1000 ms becomes 1 +
        // 28800 = 28801.
        startTime = startTime / 1000 + TIME_OFF_SET;
        endTime = endTime / 1000 + TIME_OFF_SET;
        mSearchHandler = mEseeLive.find_File_Task_Start(P2pHandler, channel, channelCount, startTime, endTime, recordType);
        if (mSearchHandler == 0) {
            isSearch = false;
            Log.d("PlayBackControl", "searchRecord faile");
        } else {
            Log.d("PlayBackControl", "searchRecord success:" + mSearchHandler);

            int fileCount = mEseeLive.find_File_Count(mSearchHandler);

            Log.d("playback", "msg" + fileCount);

            if (fileCount > 0) {
                isSearch = true;
                int count = 0;
                RecordFileInfo recordFileInfo;
                int j = 0;
                int counter = 0;
                FileRecord allRec[] = new FileRecord[fileCount];

                list.clear();
                // count advances only by the records taken, so a batch of zero leaves it unchanged
                // and another batch is fetched.
                while (count < fileCount) {
                    recordFileInfo = (RecordFileInfo) mEseeLive.find_File_Next(mSearchHandler);
                    Log.d("JIN", "有没有跳过来了");

                    int recordCount = recordFileInfo.getRecordCount();

                    counter += recordCount;
                    // trim the last batch so no more than fileCount records are taken
                    if (fileCount - counter < 0) {
                        // Example: fileCount 10 with batches of 6 and 6 gives counter 12, so the
                        // second batch is cut to 6 + (10 - 12) = 4 and count reaches 10.
                        recordCount += fileCount - counter;
                    }
                    Log.d("recCount", "recCount:" + recordCount + "counter:" + counter);
                    if (recordCount > 0) {
                        Object obj[] = recordFileInfo.getFileRecords();

                        for (int i = 0; i < recordCount; i++) {
                            allRec[j++] = (FileRecord) obj[i];
                            Log.d("Playback", j + ";" + allRec[j - 1].toString());
                            Map<String, String> map = new HashMap<>();
                            long startRecord = allRec[j - 1].getStartTime();
                            long endRecord = allRec[j - 1].getEndTime();

                            map.put("startTime", String.valueOf(startRecord));
                            map.put("endTime", String.valueOf(endRecord));
                            // Inserting at index 0 stores the maps in reverse arrival order.
                            list.add(0, map);

                        }

                    }
                    count += recordCount;
                }
            } else {
                Log.d("Testplay", "没有录像记录");
            }
        }
        return isSearch;
    }

    public void AsearchRecord(final int P2pHandler, final char[] channel, final int channelCount, final long startTime, final long endTime, final int recordType) {
        ThreadPoolService.instance().sumbit(new Runnable() {
            @Override
            public void run() {
                boolean isSearch = searchRecord(P2pHandler, channel, channelCount, startTime, endTime, recordType);
                if (mSearchRecordListener != null) {
                    if (isSearch) {
                        // Begin comes from the front of list (the last record received) and end
                        // from the back (the first received); both persist for later failed
                        // searches.
                        mPlayBeginTime = Long.valueOf(list.get(0).get("startTime"));
                        mPlayEndTime = Long.valueOf(list.get(list.size() - 1).get("endTime"));
                    }
                    mSearchRecordListener.onSearchRecordListener(isSearch, mPlayBeginTime, mPlayEndTime, mSearchHandler);
                }
            }
        });
    }

    public int startPlayback(int P2pHandle, char[] channel, long startTime, long endTime, int format) {
        // Only one channel is requested, and the times go to the library unchanged, without the
        // seconds conversion and offset that searchRecord applies; 0 means failure.
        mPlaybackHandler = mEseeLive.playback_Start(P2pHandle, channel, 1, startTime, endTime, format);
        if (mPlaybackHandler == 0) {
            Log.d("Playback", "startplay faile");
        } else {
            Log.d("Playback", "startplay success:" + mPlaybackHandler);
        }
        return mPlaybackHandler;
    }

    public boolean pausePlayback(int playbackHandle) {
        // A zero return maps to true; resumePlayback and stopPlayback follow the same rule.
        int ret = mEseeLive.playback_Pause(playbackHandle);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean resumePlayback(int playbackHandle) {
        int ret = mEseeLive.playback_Continue(playbackHandle);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean stopPlayback(int playbackHandle) {
        int ret = mEseeLive.playback_Stop(playbackHandle);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    public List<Map<String, String>> getTimeInfoList() {
        // Returns the live list, which each search clears and refills inside the submitted
        // runnable.
        return list;
    }

    private searchRecordListener mSearchRecordListener;
    public void setOnSearchRecordListener(searchRecordListener searchRecordListener) {
        mSearchRecordListener = searchRecordListener;
    }

    private loginRecordListener mLoginRecordListener;
    public void setOnLoginListener(loginRecordListener l) {
        mLoginRecordListener = l;
    }

    private long mPlayBeginTime;
    private long mPlayEndTime;

    private static final long MINUTES_PER_HOUR = 60;
    private static final long SECONDS_PER_MINUTE = 60;
    private static final long HOUR = 8;
    /**
     * Equals HOUR * MINUTES_PER_HOUR * SECONDS_PER_MINUTE = 8 * 60 * 60.
     */
    private static final long TIME_OFF_SET = 28800;
}
