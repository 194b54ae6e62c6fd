/*
 * Measures download throughput by fetching each added URL in turn, summing the bytes read and
 * reporting megabits per second and elapsed seconds to a listener. test() does the work and can
 * run on this Thread through run(), or on an AsyncTask worker through StartTest; both paths share
 * the instance fields. One start time covers the whole run, so the timeout limits the total across
 * all URLs, not each one. StopTest sets the exit flag and resets the list and counters, and the
 * running loop checks the flag only before opening the next URL.
 */
package com.dormetix.netspeed;

import android.os.AsyncTask;
import android.util.Log;

import com.huawei.agconnect.apms.instrument.URLConnectionInstrumentation;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class JXNetSpeedTest extends Thread {

    List<String> fileUrls = new ArrayList<String>();
    private final static String TAG = "ImiNetSpeedTest";
    long startTime = 0;
    long endTime = 0;
    double downloadElapsedTime = 0;
    int downloadedByte = 0;
    HttpURLConnection httpConn;
    double finalDownloadRate = 0;
    boolean finished = false;
    double instantDownloadRate = 0;
    /**
     * Limit in seconds on total elapsed time since startTime; reaching it ends the whole run.
     */
    int timeout = 15;
    /**
     * Checked only at the top of each URL iteration, so a read already in progress continues until
     * its stream ends or the timeout is reached.
     */
    boolean exit = false;
    OnTestEndListener onTestEndListener = null;

    public JXNetSpeedTest() {
        httpConn = null;
    }

    public void AddTestUrl(String urlStr) {
        if (null != urlStr) {
            fileUrls.add(urlStr);
        }
    }

    /**
     * The listener is stored before the task starts so test() can call it; the work runs on the
     * AsyncTask background thread, not on this Thread.
     */
    public void StartTest(OnTestEndListener onTestEndListener) {
        this.onTestEndListener = onTestEndListener;
        new DownloadTest().execute();
    }

    public void StopTest() {
        this.exit = true;
        this.fileUrls.clear();
        this.startTime = 0;
        this.endTime = 0;
        this.downloadElapsedTime = 0;
        this.downloadedByte = 0;
        this.finalDownloadRate = 0;
        this.finished = false;
        this.instantDownloadRate = 0;
    }


    /**
     * BigDecimal rounding with HALF_UP, e.g. 3.14159 at place 2 gives 3.14; NaN or infinity make
     * the BigDecimal constructor throw, which is caught and turned into 0.0.
     */
    private double round(double value, int place) {
        if (place < 0)
            throw new IllegalArgumentException();
        BigDecimal bd;
        try {
            bd = new BigDecimal(value);
        } catch (Exception e) {
            return 0.0;
        }
        bd = bd.setScale(place, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Bytes to megabits per second: 2,500,000 bytes times 8L is 20,000,000 bits, divided by 1e6 is
     * 20.0, divided by 2.0 s gives 10.0; the long literal keeps the multiplication from
     * overflowing int. A zero elapsed time yields infinity or NaN, which round turns into 0.0.
     */
    private void setInstantDownloadRate(int downloadedByte, double downloadElapsedTime) {
        if (downloadedByte >= 0) {
            this.instantDownloadRate = round((downloadedByte * 8L / 1000000.0) / downloadElapsedTime, 2);
        } else {
            this.instantDownloadRate = 0;
        }
    }

    public interface OnTestEndListener {
        void onTestEnd(double downloadSpeed, double downloadTime);
    }

    @Override
    public void run() {
        // The constructor passes no Runnable, so super.run() does nothing here.
        super.run();
        test();
    }

    private void test() {
        this.downloadedByte = 0;
        int responseCode = 0;
        // Set once before the loop, so both the timeout and the rate cover all URLs together.
        startTime = System.currentTimeMillis();
        urlLoop:
        for (String link : new ArrayList<String>(fileUrls)) {
            if (exit) {
                break;
            }
            // Reset per URL so a failed open leaves 0 and the URL is skipped instead of reusing
            // the previous code.
            responseCode = 0;
            try {

                httpConn = (HttpURLConnection) URLConnectionInstrumentation.openConnection(new URL(link).openConnection());

                // getResponseCode sends the request; any failure while opening is only printed.
                responseCode = httpConn.getResponseCode();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                // Only HTTP 200 is read; any other code, including 0 after a failure, is logged
                // and skipped.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream;
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    inputStream = httpConn.getInputStream();

                    while ((bufferLength = inputStream.read(buffer)) != -1) {

                        this.downloadedByte += bufferLength;
                        // The rate is refreshed after every chunk of up to 1024 bytes, using time
                        // since the start of the run.
                        endTime = System.currentTimeMillis();
                        downloadElapsedTime = (endTime - startTime) / 1000.0;
                        setInstantDownloadRate(this.downloadedByte, this.downloadElapsedTime);
                        // time limit reached: stop testing the remaining urls
                        if (downloadElapsedTime >= timeout) {
                            // Leaves the outer URL loop; the finally block below still runs.
                            break urlLoop;
                        }
                    }
                    inputStream.close();
                    httpConn.disconnect();
                } else {
                    Log.i(TAG, "run: Link not found...");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }
        endTime = System.currentTimeMillis();
        downloadElapsedTime = (endTime - startTime) / 1000.0;
        // Same formula as the instant rate but unrounded, e.g. 15,000,000 bytes in 15.0 s gives
        // 120 Mbit / 15 = 8.0 Mbit/s.
        double speed = downloadedByte * 8L / 1E06 / downloadElapsedTime;
        finalDownloadRate = speed;
        if (null != onTestEndListener) {
            // Invoked on whichever thread ran test(), not necessarily the main thread.
            onTestEndListener.onTestEnd(speed, downloadElapsedTime);
        }
        // Set only after the listener returns.
        this.finished = true;
    }


    /**
     * The String parameters are ignored; execute() just runs test() off the calling thread.
     */
    private class DownloadTest extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            test();
            return null;
        }
    }
}
