package com.nordatra.eseenet.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordatra.eseenet.util.ThreadPoolService;
import com.nordatra.eseeplugin.utils.MResource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;

/**
 * 分享的实时预览：与 TestEseeNetActivity 相同，另外显示 videoList 第 6 项中的广告，点击打开广告链接
 */
public class ShareEseeNetActivity extends TestEseeNetActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject ads = videoList == null ? null : videoList.optJSONObject(5);
        JSONArray list = ads == null ? null : ads.optJSONArray("list");
        if (list == null) {
            return;
        }
        LinearLayout adsView = findViewById(MResource.getIdByName(this, "id", "ll_ads"));
        for (int i = 0; i < list.length(); i++) {
            final String img = list.optJSONObject(i).optString("adv_img");
            final String url = list.optJSONObject(i).optString("adv_url");
            final ImageView iv = new ImageView(this);
            iv.setLayoutParams(new LinearLayout.LayoutParams(0, 160, 1));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
            adsView.addView(iv);
            ThreadPoolService.instance().sumbit(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in = new URL(img).openStream()) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                iv.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        Log.e("ShareEseeNetActivity", "广告图片加载失败:" + img, e);
                    }
                }
            });
        }
    }
}
