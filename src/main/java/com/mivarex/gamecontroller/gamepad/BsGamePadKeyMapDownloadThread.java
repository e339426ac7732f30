/*
 * Downloads the key-map file in the background. setContext must be called before start: it reads
 * the screen-size keyword stored by the control manager and creates a partial wake lock. run holds
 * a static lock, so only one download runs at a time in the process, and keeps the wake lock for
 * at most a minute. downloadLatestVersion POSTs the keyword to a config endpoint and reads a
 * FileUrl from the JSON reply. It downloads that file only when the URL differs from the last
 * stored one or the key-map file is missing, and downloadFile writes to a temporary file before
 * renaming it over the key-map file.
 */
package com.mivarex.gamecontroller.gamepad;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.mivarex.gamecontroller.bluetooth.BsGamePadDownloadThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class BsGamePadKeyMapDownloadThread extends Thread {
    private static final String TAG = "BsGamePadDownloadThread";
    /**
     * Static, so it is shared by all instances and serializes their runs.
     */
    private static final Object sDownloadLock = new Object();
    /**
     * Screen-size text such as "W1080H2340", read from the preferences the control manager writes.
     */
    private String mKeyWord;
    /**
     * Always 0 as set in setContext; sent as "cmpmethod".
     */
    private int mCmpMethod;
    private Context mContext;
    private FinishListener mListener;
    private PowerManager.WakeLock mDownloadWakeLock;

    public void setFinishListener(FinishListener listener) {
        mListener = listener;
    }

    private void getKeyWord() {
        mKeyWord = mContext.getSharedPreferences(Constant.SP_GAME_PAD, Context.MODE_PRIVATE)
                .getString(Constant.SP_SCREEN_SIZE, "");
    }

    private void setWakeupLock() {
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mDownloadWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    /**
     * Must precede start, because run uses the context, the keyword and the wake lock created
     * here.
     */
    public void setContext(Context context) {
        mContext = context;
        mCmpMethod = 0;
        getKeyWord();
        setWakeupLock();
    }

    private void acquireDownloadWakeLock() {
        // The 60 000 ms timeout releases the lock automatically even if the download takes longer.
        mDownloadWakeLock.acquire(60 * 1000L);
    }

    private void releaseDownloadWakeLock() {
        // The timed acquire may already have expired, so release is called only while the lock is
        // still held.
        if (mDownloadWakeLock.isHeld()) {
            mDownloadWakeLock.release();
        }
    }

    @Override
    public void run() {
        synchronized (sDownloadLock) {
            acquireDownloadWakeLock();
            downloadLatestVersion();
            releaseDownloadWakeLock();
        }
    }

    private boolean downloadFile(String fileUrl, String localPath) {
        HttpURLConnection urlConnection = null;
        FileOutputStream fos = null;
        boolean result = false;
        // Temporary file in the same directory as the key-map file it will replace.
        File newFile = new File(localPath, "bsgamepadmapper.xml.new");
        File oldFile = new File(localPath, Constant.GAMEPAD_KEYMAP_FILE);

        try {
            URL url = new URL(fileUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Only a read timeout is set here; connecting uses the default.
            urlConnection.setReadTimeout(30000);

            // A non-200 reply returns before any file is created.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            InputStream inputStream = urlConnection.getInputStream();

            Log.d(TAG, "mLocalAppPath = " + newFile.getAbsolutePath());
            fos = new FileOutputStream(newFile);

            byte[] buf = new byte[1024];
            int len = 0;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = inputStream.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }

            fos.flush();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // a finished download replaces the key map file, a failed one leaves no partial file
        if (result) {
            // The old file is deleted first so the new file can take its name.
            try {
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                newFile.renameTo(oldFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (newFile.exists()) {
                    newFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Any URL that differs from the one stored after the last successful download counts as an
     * update.
     */
    private boolean isServerUpdate(String fileUrl) {
        String last = mContext.getSharedPreferences(Constant.SP_GAME_PAD, Context.MODE_PRIVATE)
                .getString(Constant.SP_LATEST_CONFIG_FILE_URL, "");
        return last.compareTo(fileUrl) != 0;
    }

    /**
     * Checks the same path that downloadFile replaces.
     */
    private boolean isDefaultFileExist(Context context) {
        String filePath = context.getFilesDir().getAbsolutePath() + File.separator
                + Constant.GAMEPAD_KEYMAP_FILE;
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Called only after a successful download, so a failed one is tried again on the next run.
     */
    private void updateLatestVersion(String fileUrl) {
        mContext.getSharedPreferences(Constant.SP_GAME_PAD, Context.MODE_PRIVATE)
                .edit().putString(Constant.SP_LATEST_CONFIG_FILE_URL, fileUrl).apply();
    }

    private boolean downloadLatestVersion() {
        boolean result = false;
        HttpURLConnection urlConnection;
        URL url;

        try {
            // isOversea chooses which of the two endpoints is used.
            if (isOversea()) {
                url = new URL("http://cfg-intl.example:8088/api/checkcfg/YOUR_APP_ID");
            } else {
                url = new URL("http://cfg.example:8088/api/checkcfg/YOUR_APP_ID");
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestProperty("AppID", "YOUR_APP_ID");

            // The timestamp uses the device's local time zone and default locale.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = fmt.format(new Date(System.currentTimeMillis()));
            urlConnection.setRequestProperty("Timestamp", date);
            urlConnection.setRequestProperty("Sign", "");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("keywords", mKeyWord);
            jsonBody.put("cmpmethod", mCmpMethod);

            // The IMEI is added only when the other thread's static field has been set.
            String imei = BsGamePadDownloadThread.IMEI;
            if (imei != null) {
                jsonBody.put("IMEI", imei);
            }
            OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
            os.write(jsonBody.toString());
            os.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The "\A" delimiter reads the whole body as one token; an empty body leaves "",
                // which fails JSON parsing and ends in the JSONException catch.
                Scanner scanner = new Scanner(urlConnection.getInputStream(), "UTF-8").useDelimiter("\\A");
                String responseMsg = "";
                if (scanner.hasNext()) {
                    responseMsg = scanner.next();
                }
                scanner.close();
                Log.d(TAG, "responseMsg = " + responseMsg);
                JSONObject json = new JSONObject(responseMsg);
                // A nonzero Code logs the server message and stops, leaving the stored URL
                // unchanged.
                if (json.getInt("Code") != 0) {
                    Log.d(TAG, "message = " + json.getString("Message"));
                    return false;
                }

                JSONObject data = json.getJSONObject("Data");
                String fileUrl = data.getString("FileUrl");
                Log.d(TAG, "fileUrl = " + fileUrl);
                // For example, the same URL with the file present means no download, result stays
                // false and nothing is stored.
                if (isServerUpdate(fileUrl) || !isDefaultFileExist(mContext)) {
                    result = downloadFile(fileUrl, mContext.getFilesDir().getAbsolutePath());
                }
                if (result) {
                    updateLatestVersion(fileUrl);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (mListener != null) {
                mListener.onFinish();
            }
        }

        return false;
    }

    /**
     * Called on the download thread once a download attempt ends.
     */
    public interface FinishListener {
        void onFinish();
    }

    /**
     * Constant false, so the first endpoint above is never chosen.
     */
    public static boolean isOversea() {
        return false;
    }
}
