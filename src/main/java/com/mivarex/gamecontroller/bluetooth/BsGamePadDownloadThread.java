/*
 * Asks an update server, on a background thread, whether a patch or full firmware image exists for
 * one gamepad, and downloads it into the app's cache directory. run tries the patch check first
 * when the device reports a patch version, and falls back to the full-firmware check when that
 * check returns false. Both checks POST the same JSON shape and read a JSON reply whose Code 0
 * carries KeyWords and FileUrl. They then ask the onFinishListener whether to download, call
 * downloadFile and report the local path. The listener should be set before start, because while
 * it is null nothing is downloaded or reported.
 */
package com.mivarex.gamecontroller.bluetooth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mivarex.gamecontroller.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class BsGamePadDownloadThread extends Thread {

	private static final String TAG = "BsGamePadDownloadThread";
	private static final boolean DEBUG = true;

	/**
	 * Not final, because the static initializer swaps in the overseas host when Utils.isOversea()
	 * returns true, so the host is fixed once per class load.
	 */
	private static String HOST = "http://appcfg.gamepad-vendor.example:8088";
	private static final String HOST_OVERSEA = "http://oversea-appcfg.gamepad-vendor.example:8088";

	/**
	 * Shared by every instance. When non-null it is added to each request body as imei; when null
	 * the key is left out.
	 */
	public static String IMEI;

	private Context mContext;
	private ExtendedBluetoothDevice mExtendedBluetoothDevice;
	private String mPatchVersion;
	private String mRemoteAppVersion;
	private onFinishListener mListener;

	public void setOnFinishListener(onFinishListener listener) {
		this.mListener = listener;
	}

	static {
		if (Utils.isOversea()) {
			HOST = HOST_OVERSEA;
		}
	}

	public BsGamePadDownloadThread(Context context, ExtendedBluetoothDevice device) {
		mContext = context;
		mExtendedBluetoothDevice = device;
		// Both version strings are read once here, so later changes to the device's fields do not
		// affect a running check. An empty or null patchVersion makes run skip the patch check.
		mRemoteAppVersion = mExtendedBluetoothDevice.version;
		mPatchVersion = mExtendedBluetoothDevice.patchVersion;
	}

	@Override
	public void run() {
		// The fallback runs only when downloadPatchVersion returns false, and a patch the listener
		// declines still counts as handled. An exception from either check is printed and ends the
		// thread, so no fallback and no callback follow.
		try {
			if (!TextUtils.isEmpty(mPatchVersion)) {
				if (!downloadPatchVersion()) {
					downloadLatestVersion();
				}
			} else {
				downloadLatestVersion();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the reply had Code 0, the listener agreed and downloadFile produced a
	 * path. After a Code 0 reply, onFinish is called even with a null path. A non-200 status or a
	 * nonzero Code returns false with no callback.
	 */
	private boolean downloadLatestVersion() throws IOException, JSONException {
		boolean isFileExist = false;
		String appID = "YOUR_FIRMWARE_APP_ID";
		URL url = new URL(HOST + "/api/checkcfg/" + appID);
		HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
		httpUrlConnection.setConnectTimeout(30 * 1000);
		httpUrlConnection.setReadTimeout(30 * 1000);
		httpUrlConnection.setRequestMethod("POST");
		httpUrlConnection.setRequestProperty("Content-type", "application/json");
		httpUrlConnection.setRequestProperty("AppID", appID);
		httpUrlConnection.setRequestProperty("Timestamp",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
		httpUrlConnection.setRequestProperty("Sign", "");

		httpUrlConnection.setDoInput(true);
		httpUrlConnection.setDoOutput(true);
		JSONObject jsonParam = new JSONObject();
		jsonParam.put("keywords", mRemoteAppVersion);
		jsonParam.put("cmpmethod", 1);
		jsonParam.put("version", mExtendedBluetoothDevice.getDeviceName());

		if (IMEI != null) {
			jsonParam.put("imei", IMEI);
		}
		// The body is written and the writer closed before getResponseCode, because reading the
		// response code completes the request.
		OutputStreamWriter output = new OutputStreamWriter(httpUrlConnection.getOutputStream());
		output.write(jsonParam.toString());
		output.close();

		if (HttpURLConnection.HTTP_OK == httpUrlConnection.getResponseCode()) {
			InputStream in = httpUrlConnection.getInputStream();
			String responseMsg = null;
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body as one token. An empty body becomes "", which the JSONObject constructor
			// rejects with a JSONException.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			if (scanner.hasNext()) {
				responseMsg = scanner.next();
			} else {
				responseMsg = "";
			}
			scanner.close();
			if (DEBUG) {
				Log.d(TAG, "responseMsg = " + responseMsg);
			}

			JSONObject jsonObject = new JSONObject(responseMsg);
			int code = jsonObject.getInt("Code");
			// 0 means ResponseCode.SUCCESS
			if (code == 0) {
				jsonObject = jsonObject.getJSONObject("Data");
				String version = jsonObject.getString("KeyWords");
				String fileUrl = jsonObject.getString("FileUrl");
				if (DEBUG) {
					Log.d(TAG, "fileUrl = " + fileUrl);
				}
				String appPath = null;
				// The listener is asked with the server's KeyWords. Answering false skips the
				// download, but onFinish below still fires with a null appPath.
				if (mListener != null && mListener.downloadNewVersion(version)) {
					appPath = downloadFile(fileUrl, mContext.getCacheDir().getAbsolutePath());
					if (appPath != null) {
						isFileExist = true;
					}
				}
				if (mListener != null) {
					mListener.onFinish(appPath, version, mExtendedBluetoothDevice);
				}
			} else if (DEBUG) {
				String message = jsonObject.getString("Message");
				Log.d(TAG, "message = " + message);
			}
		} else {
			isFileExist = false;
		}
		return isFileExist;
	}

	/**
	 * Returns false for a non-200 status, a nonzero Code or a failed download, which makes run try
	 * the full image. It returns true when the patch was downloaded or the listener declined it.
	 */
	private boolean downloadPatchVersion() throws IOException, JSONException {
		String appID = "YOUR_PATCH_APP_ID";
		URL url = new URL(HOST + "/api/checkcfg/" + appID);
		HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
		httpUrlConnection.setConnectTimeout(30 * 1000);
		httpUrlConnection.setReadTimeout(30 * 1000);
		httpUrlConnection.setRequestMethod("POST");
		httpUrlConnection.setRequestProperty("Content-type", "application/json");
		httpUrlConnection.setRequestProperty("AppID", appID);
		httpUrlConnection.setRequestProperty("Timestamp",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
		httpUrlConnection.setRequestProperty("Sign", "");

		httpUrlConnection.setDoInput(true);
		httpUrlConnection.setDoOutput(true);
		JSONObject jsonParam = new JSONObject();
		jsonParam.put("keywords", mPatchVersion);
		jsonParam.put("cmpmethod", 1);
		jsonParam.put("version", mExtendedBluetoothDevice.getDeviceName());

		if (IMEI != null) {
			jsonParam.put("imei", IMEI);
		}
		OutputStreamWriter output = new OutputStreamWriter(httpUrlConnection.getOutputStream());
		output.write(jsonParam.toString());
		output.close();

		if (HttpURLConnection.HTTP_OK == httpUrlConnection.getResponseCode()) {
			InputStream in = httpUrlConnection.getInputStream();
			String responseMsg = null;
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			if (scanner.hasNext()) {
				responseMsg = scanner.next();
			} else {
				responseMsg = "";
			}
			scanner.close();
			if (DEBUG) {
				Log.d(TAG, "responseMsg = " + responseMsg);
			}

			JSONObject jsonObject = new JSONObject(responseMsg);
			int code = jsonObject.getInt("Code");
			if (code == 0) {
				jsonObject = jsonObject.getJSONObject("Data");
				String patchVersion = jsonObject.getString("KeyWords");
				String patchFileUrl = jsonObject.getString("FileUrl");
				if (DEBUG) {
					Log.d(TAG, "patchFileUrl = " + patchFileUrl + " version:" + patchVersion);
				}

				String patchPath = null;
				if (mListener != null && mListener.downloadPatchVersion(patchVersion)) {
					patchPath = downloadFile(patchFileUrl, mContext.getCacheDir().getAbsolutePath());
					// Returning before onPatchFinish means the listener never hears of the failed
					// patch, and run moves on to the full image.
					if (patchPath == null) {
						return false;
					}
				}
				if (mListener != null) {
					mListener.onPatchFinish(patchPath, patchVersion, mExtendedBluetoothDevice);
				}
				return true;
			} else if (DEBUG) {
				String message = jsonObject.getString("Message");
				Log.d(TAG, "message = " + message);
			}
		}
		return false;
	}
	
	/**
	 * download a file into the given directory
	 * @param fileUrl url of the file
	 * @param outputDirPath directory to store the file in
	 * @return local path of the file, or null on failure
	 */
	private String downloadFile(String fileUrl, String outputDirPath) {
		InputStream input = null;
		FileOutputStream fos = null;
		HttpURLConnection connection = null;
		String fileOutPath = null;
		try {
			URL url = new URL(fileUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(30 * 1000); // 30s

			if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
				input = connection.getInputStream();
				// The saved name is the URL's last path segment with its leading slash. For
				// example, a URL ending in /pad.bin with cache dir /data/cache gives
				// /data/cache/pad.bin, and an existing file of that name is overwritten.
				fileOutPath = outputDirPath + fileUrl.subSequence(fileUrl.lastIndexOf("/"), fileUrl.length());
				if (DEBUG) {
					Log.d(TAG, "mLocalAppPath = " + fileOutPath);
				}
				fos = new FileOutputStream(new File(fileOutPath));
				byte[] buf = new byte[1024];
				int read = 0;
				while ((read = input.read(buf)) != -1) {
					fos.write(buf, 0, read);
				}
				fos.flush();
			} else {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An I/O error mid-copy returns null, but the partly written file stays in the cache
			// directory.
			fileOutPath = null;
		} finally {
			// This block runs on every path, including the early null return for a non-200 status.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return fileOutPath;
	}

	/**
	 * Callbacks run on the download thread, not the main thread, so a listener that touches UI has
	 * to post to the main thread. The two download questions are asked before each download, and
	 * the finish calls report the result.
	 */
	public interface onFinishListener {
		/**
		 * return true if you want download new version according to version number.
		 * @param version version number
         * @return true means download new version
         */
		boolean downloadNewVersion(String version);

		/**
		 * return true if you want download patch version according to version number.
		 * @param version version number
		 * @return true means download patch version
		 */
		boolean downloadPatchVersion(String version);
		/**
		 * appPath is null when the listener declined or the download failed; version is the
		 * server's KeyWords in both cases.
		 */
		void onFinish(String appPath, String version, ExtendedBluetoothDevice device);
		/**
		 * Called only when the patch was declined or downloaded, so a null patchPath here means it
		 * was declined.
		 */
		void onPatchFinish(String patchPath, String patchVersion, ExtendedBluetoothDevice device);

	}
}
