/*
 * Fetches one image asynchronously and saves it as a PNG named by the given hash. The URL is
 * checked and parsed first, then an OkHttp GET is queued, so the method returns before the
 * download ends. The callback decodes the body at reduced size when it is large, writes it to a
 * time-prefixed temporary file and renames that file to the hash name.
 */
package com.huawei.agconnect.appmessaging.display.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.huawei.agconnect.common.api.Logger;
import com.huawei.agconnect.config.impl.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an image and stores it as PNG under the given directory
 */
public class c {
    public static void a(String httpUrl, String sha256HttpUrl, File directory) {
        // A new client is built on every call, before the URL checks.
        OkHttpClient client = new OkHttpClient();
        if (TextUtils.isEmpty(httpUrl)) {
            Logger.e("OkHttpImageLoader", "download image error, url is empty");
            return;
        }
        HttpUrl url = HttpUrl.parse(httpUrl);
        if (url == null) {
            Logger.e("OkHttpImageLoader", "download image error, url is: " + httpUrl);
            return;
        }

        Request request = new Request.Builder().get().url(url).build();
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.e("OkHttpImageLoader", "download image error:" + e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.body() == null) {
                            return;
                        }

                        FileOutputStream fileOutputStream = null;
                        try {
                            byte[] data = response.body().bytes();

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // This first pass only reads dimensions into options and allocates no
                            // pixels.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, options);

                            // Scale images
                            int imageWidth = options.outWidth;
                            int imageHeight = options.outHeight;
                            int maxBit = Math.max(imageWidth, imageHeight);
                            // Integer division sets the factor: 2500x1800 gives 2500/1000 = 2,
                            // halving each side, while 1800x900 gives 1, so no reduction. An
                            // undecodable body leaves outWidth at -1, so the factor is 1 and the
                            // second decode returns null, writing nothing.
                            options.inSampleSize = maxBit > 1000 ? maxBit / 1000 : 1;
                            options.inJustDecodeBounds = false;

                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            if (bitmap != null) {
                                // Writing under a time-prefixed name and renaming afterwards means
                                // the hash-named file that b checks for appears only once the PNG
                                // is fully written.
                                File file = new File(directory, System.currentTimeMillis() + sha256HttpUrl);
                                fileOutputStream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                fileOutputStream.flush();
                                File destFile = new File(directory, sha256HttpUrl);
                                if (!file.renameTo(destFile)) {
                                    Logger.e("OkHttpImageLoader", "download image fail");
                                }
                            }
                        } catch (IOException e) {
                            // Catches failures from reading the body or writing the file; the
                            // finally block closes the stream on every path.
                            Logger.e("OkHttpImageLoader", "download image fail: " + e);
                        } finally {
                            Utils.closeQuietly(fileOutputStream);
                        }
                    }
                });
    }
}
