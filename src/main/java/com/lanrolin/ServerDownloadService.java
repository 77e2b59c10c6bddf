/*
 * Checks a server for a newer version of the locally stored zip and, when asked, rebuilds that
 * newer zip by streaming a delta into an xdelta executable. onHandleIntent validates storage and
 * the saved zip, then calls downloadFileInfo, which checks an RSA signature on a JSON info file
 * and hands it to readDataFromJson to record the update in the "fileInfo" preferences and set
 * updateFileName and updateDelta. downloadZip then runs xdelta on the old zip while a download
 * thread feeds the delta to its stdin and a status thread reports progress. All progress and
 * results go out as local "operationStatus" broadcasts, and preference keys such as localZipName,
 * localZipSHA1 and updateZipName are the state shared with the rest of the app.
 */
package com.lanrolin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ServerDownloadService extends IntentService {
	public static final String TAG = "ServerDownloadService";

	private NotificationManager notifyManager;
	private int NOTIFICATION = 38723;
	/**
	 * Reused by onHandleIntent and downloadZip for the broadcast currently being built;
	 * showResultMessage uses its own local intent instead.
	 */
	private Intent opStatus;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the download thread sets it while the handler thread reads it after the
	 * stderr loop and the join.
	 */
	private volatile boolean downloadFailed;
	private SharedPreferences prefs;
	
	// if true a notification is shown when a new update is found
	private boolean showUpdateNotification = false;
	
	private static final String exeFilename = "deltaexe";
	/**
	 * getLocalPath(exeVersion) names the copied executable, and checkExeFile deletes only version
	 * exeVersion-1, so a bump should be by one.
	 */
	private static final int exeVersion = 2; // change it if the xdelta executable is changed;
	
	public static final String infoFileBaseUrl = "http://www.updates.example/info";
	public static final String deltaFileBaseUrl = "http://www.updates.example/delta";
	public static final String PUBLIC_KEY_FILE = "pubkey1";
	/**
	 * Set only after the executable has been copied, so later calls on this instance skip the file
	 * checks.
	 */
	private boolean isChecked = false;
	
	// used to store informations about the new update
	private String updateFileName;
	/**
	 * Only assigned when the latest update lists exactly one delta; onHandleIntent treats null as
	 * "no updates available".
	 */
	private Delta updateDelta;

	public ServerDownloadService() {
		super("ServerDownloadService");
	}

	@Override 
	// executed when the service is created
	public void onCreate() {
		super.onCreate();
		// The same "fileInfo" file is read by SetAlarmBroadcastReceiver to pick the check
		// interval.
		prefs = getSharedPreferences("fileInfo",MODE_PRIVATE);
		notifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// delete the temporary delta and zip files if requested
		if(MyApp.deleteTempFiles)
		{
			// Cleared before deleting so the cleanup happens once per request, whatever the
			// deletes return.
			MyApp.deleteTempFiles = false;

			String deltaTempPath = prefs.getString("deltaTempPath", "");
			File deltaTempFile = new File(deltaTempPath);
			deltaTempFile.delete();

			String newZipTempPath = prefs.getString("newZipTempPath", "");
			File newZipTempFile = new File(newZipTempPath);
			newZipTempFile.delete();
	
			Editor editor = prefs.edit();
			editor.remove("deltaTempPath");
			editor.remove("newZipTempPath");
			editor.apply();
		}	
	}
	
	@Override
	protected void onHandleIntent(Intent intent){
		// Without mounted external storage a single error broadcast is sent and neither the info
		// nor the zip is touched.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			opStatus = new Intent("operationStatus");
			opStatus.putExtra("error", getString(R.string.external_storage_umounted_error));
			broadcastManager.sendBroadcast(opStatus);
			return;
		}
		String dirPath = prefs.getString("dirPath", "");
		String oldSha1 = prefs.getString("localZipSHA1", "");
		// An empty SHA-1 means no local zip is recorded; the SHA-1 is also the name of the info
		// file asked from the server, so nothing can be checked.
		if(oldSha1.equals("")){
			Log.i(TAG, "no zip on sharedprefs, do nothing");
			return;
		}
		// check if previous zip exists
		String zipName = prefs.getString("localZipName", "fdsjogfj");
		File zipFile = new File(dirPath + "/" + zipName);
		// Every key describing the vanished zip is removed, and the broadcast both ends any
		// progress display and clears the "updating info" state.
		if(!zipFile.exists()){
			Log.e(TAG, "zip on sharedprefs doesn't exist!! maybe you have deleted it. I remove it from shared prefs");
			Editor edit = prefs.edit();
			edit.remove("localZipSHA1");
			edit.remove("localZipName");
			edit.remove("updateZipName");
			edit.remove("unsupportedZip");
			edit.commit();		
			Intent opStatus = new Intent("operationStatus");
			opStatus.putExtra("progressTerminated",true);
			opStatus.putExtra("updatingFileInfo", 0);
			opStatus.putExtra("error",getText(R.string.zip_not_exist_anymore));
			broadcastManager.sendBroadcast(opStatus);
			return;
		}	

		// With updateZip false only the info is refreshed: the start broadcast sets
		// updatingFileInfo to 1 and the method returns after downloadFileInfo; with true a
		// progress message is shown and the download follows.
		boolean updateZip = intent.getBooleanExtra("updateZip", false);
		// show "update info" message
		opStatus = new Intent("operationStatus");
		if(updateZip){
			opStatus.putExtra("progressMessage",getText(R.string.update_info_progress));
		} else{
			opStatus.putExtra("updatingFileInfo", 1);
		}
		broadcastManager.sendBroadcast(opStatus);
		
		showUpdateNotification = intent.getBooleanExtra("showUpdateNotification", false);
		
		// On success this intent only clears updatingFileInfo; on failure it also carries the
		// error and sets progressTerminated to updateZip, so a progress display is closed only
		// when one was opened.
		opStatus = new Intent("operationStatus");
		opStatus.putExtra("updatingFileInfo", 0);

		// download json file
		try {
			// Also returns normally on a 404, after marking the zip unsupported, which is why
			// updateDelta can still be null below.
			downloadFileInfo(oldSha1);
			broadcastManager.sendBroadcast(opStatus);	
			if(updateZip == false) return;
			// the update is gone from the server, or it has no single delta to download
			if(updateDelta == null){
				showResultMessage(getString(R.string.no_updates_available));
				return;
			}
		} catch (IOException e) {
			opStatus.putExtra("error", getText(R.string.update_info_ioexception));
			opStatus.putExtra("progressTerminated", updateZip);
			broadcastManager.sendBroadcast(opStatus);	
			return;
		}		
		
		// The rebuild can be long, so it runs in the foreground with a wake lock whose timeout is
		// 3,000,000 ms, i.e. 50 minutes.
		startForegroundAndNotification();
		
		PowerManager power = (PowerManager)getSystemService(Context.POWER_SERVICE);
		WakeLock mWakeLock = power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "lanrolin");
		mWakeLock.acquire(3000000L);

		downloadZip(dirPath);
		
		mWakeLock.release();	
		
		stopForegroundAndNotification();
	}

	/**
	 * Rebuilds the new zip from the stored old zip and the delta: xdelta decodes with the old file
	 * as source, reads the delta from stdin and writes to stdout, which the shell redirects into
	 * outziptemp. Only when xdelta wrote nothing to stderr, the download succeeded and the output
	 * length equals finalZipSize is the temp file renamed to updateFileName and the preferences
	 * switched to it.
	 */
	private void downloadZip(String dirPath){
		opStatus = new Intent("operationStatus");
		opStatus.putExtra("progressMessage",getText(R.string.downloading_delta));
		broadcastManager.sendBroadcast(opStatus);		
		// prepare the names of the temp file and the new zip file
		File newZipTempFile = new File(dirPath + "/" + "outziptemp");
		newZipTempFile.delete();
		
		File newZipFile = new File(dirPath + "/" + updateFileName);
		newZipFile.delete();

		// delete previous previous zip and save previous zip name
		String previousZipName = prefs.getString("previousZipName", "fdskfm");
		File previousZip = new File(dirPath + "/" + previousZipName);
		previousZip.delete();
	
		final Process proc;
		String oldZipName;
		// 1024*1024*32 = 33,554,432 bytes, passed to xdelta as -B.
		long xdeltaBSizeBytes = 1024*1024*32;
		try {
			// Makes sure the executable exists in the files dir before the shell tries to run it.
			checkExeFile();
			oldZipName = prefs.getString("localZipName", "kyugnk");
			String oldFilePath = dirPath + "/" + oldZipName;
			// the paths are handed to sh as its $0, $1 and $2, so spaces in them stay in one argument
			String parameters = "-B"+xdeltaBSizeBytes+" -W131072 -d -c -s \"$1\"";
			// The shell is needed for the stdout redirection into the temp file.
			String[] cmd = new String[] {"sh", "-c", "\"$0\" " + parameters + " > \"$2\"",
					getLocalPath(exeVersion), oldFilePath, newZipTempFile.getAbsolutePath()};

			proc = Runtime.getRuntime().exec(cmd);
			
		} catch (IOException e) {
			e.printStackTrace();
			showResultMessage(getString(R.string.xdelta_error));
			return;
		}

		// Every 300 ms it broadcasts percent2 = 100 * output length / finalZipSize, e.g. 12 MB
		// written of 48 MB gives 25, until it is interrupted; totalExecTime counts only the loop
		// bodies, not the sleeps.
		final Thread statusUpdateThread = new Thread(){
			public void run()
			{
				super.run();
				long startTime;
				long totalExecTime = 0;
				try {
					while (!Thread.currentThread().isInterrupted()) {
						startTime = System.currentTimeMillis();
						int percent = (int)(100*newZipTempFile.length()/updateDelta.getFinalZipSize());
						
						Intent status = new Intent("operationStatus"); 
						status.putExtra("percent2", percent);
						broadcastManager.sendBroadcast(status);
						totalExecTime += System.currentTimeMillis() - startTime;
						Thread.sleep(300);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i("statusUpdateThread", "total execution time: " + totalExecTime/1000 + " seconds");
			}
		};

		downloadFailed = false;
		
		// Feeds the delta into xdelta's stdin; downloadAndVerifyToOutputStream closes that stream
		// when done, which gives xdelta end of input so it can exit.
		final Thread downloadThread = new Thread(){
			public void run()
			{
				super.run();
				try {
					updateDelta.downloadAndVerifyToOutputStream(proc.getOutputStream());
				} catch (IOException e) {
					e.printStackTrace();
					downloadFailed = true;
					// a delta that can't be fetched leaves xdelta waiting for its input
					try {
						proc.getOutputStream().close();
					} catch (IOException e1) {
					}
					statusUpdateThread.interrupt();
					showResultMessage(getString(R.string.download_delta_ioexception));
				}
			}
		};
		
		downloadThread.start();
		statusUpdateThread.start();
		
		// This thread blocks here until xdelta exits and stderr reaches end of stream; any stderr
		// text counts as failure.
		InputStreamReader stderr = new InputStreamReader(proc.getErrorStream());
		char []buffer = new char[64];
	    int read;
	    StringBuilder stderrOut = new StringBuilder();
	    try {
	    	while (true) {
	    		read = stderr.read(buffer);
	    		if(read<=0) break;
	    		stderrOut.append(buffer, 0, read);
	    	}
	    	stderr.close();
	    	
	    	if(!stderrOut.toString().equals("")) throw new IOException("stderr: " + stderrOut);
	    	// the delta's SHA-1 is checked after xdelta has read all of it
	    	downloadThread.join();
	    } catch (InterruptedException e) {
	    	e.printStackTrace();
	    	return;
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	// When the download failed, the download thread has already sent its message, so no
	    	// second one is sent.
	    	if(!downloadFailed){
				showResultMessage(getString(R.string.xdelta_error) + " : " + e.getMessage());	    
				statusUpdateThread.interrupt();
				downloadThread.interrupt();
	    	}
	    	return;
		}
	    if(!downloadFailed){
			statusUpdateThread.interrupt();

			// Guards against a truncated or oversized result before it replaces the stored zip.
			if(newZipTempFile.length() != updateDelta.getFinalZipSize()){
		    	showResultMessage("the generated zip file is invalid");
		    	return;
			}
		   
			newZipTempFile.renameTo(newZipFile);	    
		    Editor editor = prefs.edit();
		    editor.putString("localZipName", updateFileName);
	    	editor.putString("localZipSHA1", updateDelta.finalZipSHA1);
	    	// save the name of the previous zip so that it can be deleted later
	    	editor.putString("previousZipName", oldZipName);
	    	editor.remove("updateZipName");
		    editor.commit();
		    
		    showResultMessage(getString(R.string.zip_updated));
		    // Posted after stopForeground cannot remove it, since it uses its own id.
		    showZipCreatedNotification();
	    }
	}

	/**
	 * Final broadcast of a run: closes the progress display, clears the "updating info" state and
	 * puts the text under "error", including success texts such as zip_updated.
	 */
	private void showResultMessage(String message){
		Intent opStatus = new Intent("operationStatus"); 
		opStatus.putExtra("progressTerminated",true);
		opStatus.putExtra("updatingFileInfo", 0);
		opStatus.putExtra("error",message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(opStatus);
	}
	
	/**
	 * The ongoing notification shares NOTIFICATION with startForeground; tapping it brings back an
	 * existing LanrolinActivity instead of stacking a new one.
	 */
	private void startForegroundAndNotification(){
		Intent notificationIntent = new Intent(this,LanrolinActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this,0,notificationIntent,0);
		 
		 Notification notification = new NotificationCompat.Builder(this)
		         .setContentTitle(getText(R.string.lanrolin_service_label))
		         .setContentText(getText(R.string.lanrolin_service_downloading))
		         .setSmallIcon(R.drawable.ic_notification)
		         .setContentIntent(contentIntent)
		         .setOngoing(true)
		         .build();
		 notifyManager.notify(NOTIFICATION, notification);

		 startForeground(NOTIFICATION, notification);
	}
		 
	private void stopForegroundAndNotification(){
		// Passing true also removes the NOTIFICATION notification posted above.
		stopForeground(true);
	}
	
	/**
	 * Uses the service's own id, so it replaces any notification with that id, and it disappears
	 * when tapped.
	 */
	private void showUpdateNotification(){
		Intent notificationIntent = new Intent(this,LanrolinActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(this,0,notificationIntent,0);
		 
		 Notification notification = new NotificationCompat.Builder(this)
		         .setContentTitle(getText(R.string.lanrolin_service_label))
		         .setContentText(getText(R.string.update_available_notification))
		         .setSmallIcon(R.drawable.ic_notification)
		         .setContentIntent(contentIntent)
		         .setAutoCancel(true)
		         .build();
		 notifyManager.notify(NOTIFICATION, notification);
	}

	private void showZipCreatedNotification(){
		Intent notificationIntent = new Intent(this,LanrolinActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this,0,notificationIntent,0);
		 Notification notification = new NotificationCompat.Builder(this)
		         .setContentTitle(getText(R.string.lanrolin_service_label))
		         .setContentText(getText(R.string.new_zip_created_notification))
		         .setSmallIcon(R.drawable.ic_notification)
		         .setContentIntent(contentIntent)
		         .setAutoCancel(true)
		         .build();
		 // its own id: stopForeground(true) removes the notification of the service's id
		 notifyManager.notify(NOTIFICATION + 1, notification);
	}
	
	//used to store informations about the delta
	private class Delta{
		/**
		 * sha1 is the delta's own digest, oldZipSHA1 and finalZipSHA1 form its file name on the
		 * server, size drives the "percent" progress and finalZipSize the "percent2" progress and
		 * the final length check.
		 */
		private String baseUrl = deltaFileBaseUrl;
		private String sha1, oldZipSHA1, finalZipSHA1;
		private long finalZipSize, size;
		LocalBroadcastManager broadcastManager;
		public Delta(String oldZipSHA1, String finalZipSHA1, String sha1, long size, long finalZipSize){
			// Taken from the service at construction, so a Delta must be built after onCreate has
			// set it.
			broadcastManager = ServerDownloadService.this.broadcastManager;
			this.oldZipSHA1 = oldZipSHA1;
			this.finalZipSHA1 = finalZipSHA1;
			this.sha1 = sha1;
			this.size = size;
			this.finalZipSize = finalZipSize;
		}
		
		public long getFinalZipSize(){
			return finalZipSize;
		}
		
		/**
		 * Same download as the stream variant, written to the file at deltaPath; the callee closes
		 * the file stream.
		 */
		public void downloadAndVerifyToFile(String deltaPath) throws IOException{
			    // writing delta file to memory card
			    FileOutputStream fileOut = new FileOutputStream(deltaPath);
			    downloadAndVerifyToOutputStream(fileOut);
		}
		
		/**
		 * Every byte passes through a DigestInputStream, so the SHA-1 covers exactly what was
		 * written; since the check runs only after the output is closed, a mismatch arrives as an
		 * IOException after all bytes were delivered, and the caller must discard what it
		 * produced.
		 */
		public void downloadAndVerifyToOutputStream(OutputStream out) throws IOException{
			String deltaFileName = oldZipSHA1 + "-" + finalZipSHA1 + ".delta";
			URL url = new URL(baseUrl + "/" + deltaFileName);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			try {
				

				MessageDigest inDigest = MessageDigest.getInstance("SHA-1");
				// create the digest stream
				DigestInputStream digestIn = new DigestInputStream(in, inDigest);
				
				long bytesFromLastProgressUpdate = 0;
				// interval between progress updates
				long progressUpdateBytesInterval = size/100; 
				int percentCompleted = 0;
				int count; 
				byte[] buffer = new byte[1024*64];
				long cycles = 0;
				try {
					while (0 < (count = digestIn.read(buffer))) {
						// An interrupted thread stops copying; the finally block still closes both
						// streams.
						if(Thread.currentThread().isInterrupted()) break;
						
						out.write(buffer, 0, count);
						cycles++;

						bytesFromLastProgressUpdate += count;
						if(bytesFromLastProgressUpdate > progressUpdateBytesInterval){
							bytesFromLastProgressUpdate = 0;
							percentCompleted++;
							Intent status = new Intent("operationStatus"); 
							status.putExtra("percent", percentCompleted);
							broadcastManager.sendBroadcast(status);
						}
					}
				} finally {
					// Closing out on every path matters for xdelta's stdin: it gets end of input
					// and can finish even when reading fails.
					digestIn.close();
					out.flush();
					out.close();
				}
				Log.i("downloadAndVerify", "completed with cycles: " + cycles);
		
				// Compared as a string with the hex value from the info file, so both must use the
				// same hex format.
				String inSHA1 = Utils.asHex(inDigest.digest());
				if(!sha1.equals(inSHA1)) throw new IOException("sha1 does not match");
				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Fetches <sha1>.info for the current zip: one or more base64 signature lines, up to the first
	 * line ending in "=", then the JSON. The SHA1withRSA signature is checked over the UTF-8 bytes
	 * of the joined JSON with the X.509 RSA key from the assets before readDataFromJson parses it.
	 * A 404 marks the zip unsupported and returns normally; any other failure, including a bad
	 * signature or JSON, is thrown as IOException.
	 */
	private void downloadFileInfo(String sha1) throws IOException{
		URL url = new URL(infoFileBaseUrl + "/" + sha1 +".info");
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try {
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			InputStreamReader inReader = new InputStreamReader(in);
			StringBuilder sb = new StringBuilder();
			StringBuilder signsb = new StringBuilder();
			BufferedReader br = new BufferedReader(inReader);
			// Reading base64 signature and the json file 
			String response = br.readLine();
			boolean sigEnd = false; // true after reading the base64 signature
			while(response != null){
				// JSON lines are joined without line breaks, so the signature must be made over
				// the JSON with its line breaks removed.
				if(sigEnd == true) sb.append(response);
				else {
					signsb.append(response);
					// Padding marks the end of the signature, e.g. a 256-byte signature encodes to
					// 344 characters ending in "==".
					if(response.endsWith("=")) sigEnd = true; 
				}
				response = br.readLine();
			}
			response = sb.toString();
			byte[] sigToVerify = null;
			try {
				sigToVerify = Base64.decode(signsb.toString(), Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}

			// read the public key saved into the assets
			final InputStream keyStream = getAssets().open(PUBLIC_KEY_FILE);
			final byte[] encKey = new byte[keyStream.available()];
			keyStream.read(encKey);
			keyStream.close();
			// decode the key 
			final X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encKey);
			try{
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				final PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
				// Create a Signature object and initialize it with the public key
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initVerify(pubKey);
	
				byte[] dataToVerify = response.getBytes("UTF-8");
				sig.update(dataToVerify);
	
				if (!sig.verify(sigToVerify))
					throw new IOException("Invalid JSON signature!");
			}catch (GeneralSecurityException e) {
				e.printStackTrace();
				throw new IOException(e);
			}

			// signature verified
			try {
				JSONObject json = new JSONObject(response); 
				readDataFromJson(json, sha1);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		} catch (IOException e){
			// Asked only after a failure, so a bad signature or JSON on a 200 response is rethrown
			// below.
			final int responseCode = urlConnection.getResponseCode();
			// if json file has not been found the zip is marked as unsupported
			if(responseCode == 404){
				// updateDelta is not touched here, only the stored update name and the unsupported
				// flag.
				Editor editor = prefs.edit();
				editor.remove("updateZipName");
				editor.putBoolean("unsupportedZip", true);
				editor.apply();
				return;
			}
			// other unexpected io errors
			throw e;
		} finally{
			urlConnection.disconnect();
		}
	}

	/**
	 * Only the first entry of "updates" is used as the latest update; an empty array clears the
	 * stored update and marks the commit list old. A Delta is built, chained from the local zip's
	 * SHA-1, only when that update has exactly one delta; otherwise updateDeltaSize is saved as 0.
	 */
	private void readDataFromJson(JSONObject json, String oldZipSHA1) throws JSONException{
		String currZipName = json.getString("currZipName");
		JSONArray updatesArray = json.getJSONArray("updates");
		if(updatesArray.length() == 0){
			Editor edit = prefs.edit();
			edit.remove("updateZipName");
			edit.putBoolean("commitsOld", true);
			edit.putBoolean("unsupportedZip", false);
			edit.commit();
			return;
		}
		// read last update
		JSONObject lastUpdateObj = updatesArray.getJSONObject(0);
		updateFileName = lastUpdateObj.getString("fileName");
		// "commits" is optional
		JSONArray commits = lastUpdateObj.optJSONArray("commits");
		// read deltas
		JSONArray lastUpdateDeltas = lastUpdateObj.getJSONArray("deltas");
		long updateDeltaSize = 0;
		String prevZipSHA1 = oldZipSHA1;
		if(lastUpdateDeltas.length() == 1){
			JSONObject deltaObj = lastUpdateDeltas.getJSONObject(0);
			String finalZipSHA1 = deltaObj.getString("finalZipSHA1");
			String sha1 = deltaObj.getString("sha1");
			long size = deltaObj.getLong("size");
			long finalZipSize = deltaObj.getLong("finalZipSize");
			updateDeltaSize += size;
			updateDelta = new Delta(prevZipSHA1, finalZipSHA1, sha1, size, finalZipSize);
		}
		
		// save data in preferences
		boolean updateChanged = !prefs.getString("updateZipName","").equals(updateFileName);
		Editor edit = prefs.edit();
		edit.putString("updateZipName", updateFileName);
		edit.putBoolean("unsupportedZip", false);
		edit.putLong("updateDeltaSize", updateDeltaSize);
		
		String localCurrName = prefs.getString("localZipName", "");
		// The server's currZipName wins: the local file is renamed and its new name stored.
		if(!localCurrName.equals(currZipName)){
			// the names are different, rename on memory card and save name on preferences
			edit.putString("localZipName", currZipName);
			String dirPath = prefs.getString("dirPath", "");
			new File(dirPath + "/" + localCurrName).renameTo(new File(dirPath + "/" + currZipName));
		}
		if(commits != null){
			edit.putString("commits", commits.toString());
			edit.putBoolean("commitsOld", false);
		}else{
			edit.remove("commits");
		}
			
		edit.commit();
		
		if(updateChanged){
			// reschedule the update checks
			Intent broadcastIntent = new Intent(this,SetAlarmBroadcastReceiver.class);
			sendBroadcast(broadcastIntent);
			if(showUpdateNotification) showUpdateNotification();
		}
	}
	
	/**
	 * Copies the deltaexe<version> asset into the files dir, removes the immediately previous
	 * version, and sets mode 744 so the owner can execute it.
	 */
	private void checkExeFile() throws IOException{
		// check if the xdelta is present on phone memory
		// if not, copy it
		if(!isChecked) {
			File currVersion = new File(getLocalPath(exeVersion));

			if(!currVersion.exists()) {
				File oldVersion = new File(getLocalPath(exeVersion-1));
				if(oldVersion.exists()) oldVersion.delete();
				copyFromAssets("deltaexe"+exeVersion, getLocalPath(exeVersion));
				Utils.exec(new String[]{"chmod", "744", getLocalPath(exeVersion)});
				isChecked = true;
			}
		}
	}
	/**
	 * For version 2 this gives <filesDir>/deltaexe2.
	 */
	private String getLocalPath(int version){
		return getFilesDir() + "/" + exeFilename + version;
	}
	private void copyFromAssets(String assetPath, String localPath) throws IOException{
		InputStream in = getAssets().open(assetPath);
		FileOutputStream out = new FileOutputStream(localPath);
		byte[] buffer = new byte[1024*4];
		int count;
		while (0 < (count = in.read(buffer))) {
			out.write(buffer, 0, count);
		}
		out.close();
		in.close();
	}
	
}
