/*
 * Downloads the gamepad key-map file on a background thread. It asks a config server for the
 * current file URL and fetches the file into the app's files directory when that URL differs from
 * the stored one or the local file is missing, then saves the new URL. setContext must run before
 * start, since it loads the request keyword, creates the wake lock and resolves the IMEI. run
 * holds a class-wide lock, so threads download one at a time under a partial wake lock, and a set
 * finish listener is called when the request ends.
 */
package com.mivarex.bsperipheral.gamepad;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.mivarex.bsperipheral.base.security.SHA256Util;
import com.mivarex.gamecontroller.util.Utils;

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
    private String mKeyWord;
    private int mCmpMethod;
    private Context mContext;
    private String mIMEI;
    private PowerManager.WakeLock mDownloadWakeLock;

    private FinishListener mListener;

    /**
     * Shared by every instance, so two threads started close together never write the key-map file
     * at the same time.
     */
    private final static Object sDownloadLock = new Object();

    public void setFinishListener(FinishListener listener) {
        mListener = listener;
    }


    public interface FinishListener {
        void onFinish();
    }

    private void getKeyWord() {
        // The keyword sent to the server is the stored screen-size value from the gamepad
        // preferences.
        mKeyWord = mContext.getSharedPreferences(Constant.SP_GAME_PAD, Context.MODE_PRIVATE).getString(Constant.SP_SCREEN_SIZE, "");
    }

    private void setWakeupLock() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mDownloadWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    private void setImei() {
        // Only fetches when no IMEI is set or the current one is the literal "unknown".
        if (mIMEI == null || mIMEI.equals("unknown")) {
            mIMEI = Utils.getMiuiImei(mContext);
        }
    }

    public void setContext(Context context) {
        mContext = context;
        mCmpMethod = 0;
        getKeyWord();
        setWakeupLock();
        setImei();
    }

    private void acquireDownloadWakeLock() {
        // The 60-second timeout releases the lock on its own if the download runs longer or the
        // release below is never reached.
        mDownloadWakeLock.acquire(60000L);
    }

    private void releaseDownloadWakeLock() {
        // Checking isHeld first avoids the exception from releasing a lock whose timeout has
        // already expired.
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

    private boolean downloadFile(String fileUrl,String localPathStr) {
        HttpURLConnection conn = null;
        // The body is written to a separate .new file so the existing key map stays intact until
        // the download completes.
        File newFile = new File(localPathStr, "bsgamepadmapper.xml.new");
        File oldFile = new File(localPathStr, Constant.GAMEPAD_KEYMAP_FILE);
        FileOutputStream fos = null;
        boolean isFinished = false;
        try {
            URL url = new URL(fileUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000);
            // A non-200 reply returns before the file is created; the finally block still
            // disconnects, and the swap below is skipped.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream is = conn.getInputStream();
            Log.d(TAG,"mLocalAppPath = " + newFile.getAbsolutePath());
            fos = new FileOutputStream(newFile);
            byte[] buf = new byte[1024];
            int len = 0;
            // Copies in 1 KB chunks; a 2,500-byte body is written as 1024, 1024 and 452 bytes
            // before read returns -1.
            while ((len=is.read(buf))!=-1) {
                fos.write(buf,0,len);
            }
            fos.flush();
            isFinished = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // close stream
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // also closes the input stream and frees the socket
            if (conn != null) {
                conn.disconnect();
            }
        }
        // replace the old file with the new one on success, otherwise drop the partial file
        try {
            if (isFinished) {
                if (oldFile.exists()) oldFile.delete();
                newFile.renameTo(oldFile);
            } else {
                if (newFile.exists()) newFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFinished;
    }

    private boolean isServerUpdate(String currentURL) {
        String oldURL = mContext.getSharedPreferences(Constant.SP_GAME_PAD, Context.MODE_PRIVATE).getString(Constant.SP_LATEST_CONFIG_FILE_URL, "");
        // Compares the stored URL with the server's by exact string equality; any difference
        // counts as an update.
        if (oldURL.compareTo(currentURL) == 0) return false;
        return true;
    }

    private boolean isDefaultFileExist(Context context) {
        // Looks for the same file name that downloadFile renames into place inside getFilesDir.
        String path = context.getFilesDir().getAbsolutePath() + File.separator + Constant.GAMEPAD_KEYMAP_FILE;
        File defaultFile = new File(path);
        return defaultFile.exists();
    }

    private void updateLatestVersion(String fileUrl) {
        mContext.getSharedPreferences(Constant.SP_GAME_PAD, Context.MODE_PRIVATE).edit().putString(Constant.SP_LATEST_CONFIG_FILE_URL,fileUrl).apply();
    }

    public static boolean isOversea() {
        try {
            // Reads a static boolean feature flag by reflection; a missing class or field, or
            // blocked access, is treated as not oversea.
            return ((Boolean) Class.forName("com.zeusis.android.feature.ZSFeature").getField("ZEUSIS_FEATURE_OVERSEA").get(null)).booleanValue();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean downloadLatestVersion() {
        URL url = null;
        String fileUrl = null;
        try {
            // The oversea flag picks both the server endpoint and, below, whether the IMEI is sent
            // as a SHA-256 hash or unchanged.
            if (isOversea()) {
                url = new URL("https://oversea-appcfg.vendor.example:443/api/checkcfg/YOUR_APP_ID");
            } else {
                url = new URL("http://appcfg.vendor.example:8088/api/checkcfg/YOUR_APP_ID");
            }
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestProperty("AppID", "YOUR_APP_ID");
            // The timestamp uses the device's default time zone at the moment the request is
            // built.
            conn.setRequestProperty("Timestamp",
                    (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
                            .format(new Date(System.currentTimeMillis())));
            conn.setRequestProperty("Sign", "");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("keywords", mKeyWord);
            jsonBody.put("cmpmethod", mCmpMethod);
            if (isOversea()) {
                jsonBody.put("IMEI", SHA256Util.str2SHA256(mIMEI));
            } else {
                jsonBody.put("IMEI", mIMEI);
            }

            OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
            osw.write(jsonBody.toString());
            osw.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The \A delimiter matches only the start of input, so the single token is the
                // whole response body; an empty body becomes an empty string, which then fails
                // JSON parsing.
                Scanner s = new Scanner(conn.getInputStream(), "UTF-8")
                        .useDelimiter("\\A");
                String responseMsg = s.hasNext() ? s.next() : "";
                s.close();
                Log.d(TAG, "responseMsg = " + responseMsg);
                JSONObject jsonResult = new JSONObject(responseMsg);
                int result = jsonResult.getInt("Code");
                // Any nonzero Code stops here after logging the server's Message; nothing is
                // downloaded or saved.
                if (result != 0) {
                    Log.d(TAG, "message = " + jsonResult.getString("Message"));
                    return false;
                }
                JSONObject data = jsonResult.getJSONObject("Data");
                fileUrl = data.getString("FileUrl");
                Log.d(TAG, "fileUrl = " + fileUrl);
                boolean needDownload = false;
                // download when the server has a new file or no local file exists yet
                if (isServerUpdate(fileUrl) || !isDefaultFileExist(mContext)) {
                    needDownload = true;
                }

                // needDownload is reused to hold the download result, so the URL is saved only
                // once the new file is in place; after a failed download the old URL remains and
                // the next run tries again.
                if (needDownload) {
                    File file = mContext.getFilesDir();
                    needDownload = downloadFile(fileUrl, file.getAbsolutePath());
                }
                if (needDownload) {
                    updateLatestVersion(fileUrl);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (InternalError e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit, including early returns and the caught exceptions, so a set
            // listener always hears that the request ended.
            if (mListener != null) {
                mListener.onFinish();
            }
        }
        return false;
    }
}
