package com.nordatra.eseenet.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.nordatra.eseenet.util.PrintScreenUtil;
import com.nordatra.eseeplugin.utils.MResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本地截图与录像：按时间从新到旧列出，点击图片显示，点击录像播放
 */
public class MediaActivity extends Activity {
    private ListView mList;
    private ImageView mImage;
    private VideoView mVideo;
    private List<File> mFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(this, "layout", "media_activity"));
        mList = findViewById(MResource.getIdByName(this, "id", "lv_media"));
        mImage = findViewById(MResource.getIdByName(this, "id", "iv_media"));
        mVideo = findViewById(MResource.getIdByName(this, "id", "vv_media"));

        File[] files = PrintScreenUtil.getMediaDir(this).listFiles();
        if (files != null) {
            mFiles.addAll(Arrays.asList(files));
        }
        Collections.sort(mFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return b.getName().compareTo(a.getName());
            }
        });
        List<String> names = new ArrayList<>();
        for (File f : mFiles) {
            names.add(f.getName());
        }
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = mFiles.get(position);
                if (f.getName().endsWith(".mp4")) {
                    mVideo.setVisibility(View.VISIBLE);
                    mVideo.setVideoURI(Uri.fromFile(f));
                    mVideo.start();
                } else {
                    mImage.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
                    mImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
