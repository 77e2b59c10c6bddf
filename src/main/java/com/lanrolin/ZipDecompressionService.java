package com.lanrolin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrolin.ziplib.ZipEntry;
import com.lanrolin.ziplib.ZipException;
import com.lanrolin.ziplib.ZipFile;
import com.lanrolin.ziplib.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;

/**
 * An {@link IntentService} that rewrites a zip file, passed as an intent extra,
 * without compression into the directory stored in the preferences.
 */
public class ZipDecompressionService extends IntentService {

	/**
	 * The same id is used for notify and startForeground, so stopForeground(true) removes this
	 * notification.
	 */
	private int NOTIFICATION = 2748;
	private NotificationManager notifyManager;
	
	private LocalBroadcastManager broadcastManager;
	
	private Intent opStatus;
	
	
	public ZipDecompressionService() {
		
		super("ZipDecompressionService");
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// check if external storage is available and mounted
		String state = Environment.getExternalStorageState();
		// if it is not mounted terminate the service
		if ( !state.equals(Environment.MEDIA_MOUNTED) ) {
			opStatus = new Intent("operationStatus");
			opStatus.putExtra("error", getString(R.string.external_storage_umounted_error));
			broadcastManager.sendBroadcast(opStatus);
			return;
		}
		
		notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		startForegroundAndNotification();
		
		opStatus = new Intent("operationStatus");
		opStatus.putExtra("progressMessage", getText(R.string.zip_decompression_progress));
		broadcastManager.sendBroadcast(opStatus);
		
		SharedPreferences prefs = getSharedPreferences("fileInfo", MODE_PRIVATE);
		
		String dirPath = prefs.getString("dirPath", "");
		String zipInPath = intent.getStringExtra("zipInPath");
		final File zipInFile = new File( zipInPath );
		String zipOutPath = dirPath+"/"+zipInFile.getName();
		
		InputStream in = null;
		OutputStream out = null;
		ZipOutputStream zout = null;
		ZipFile zipf = null;
		try {
			
			// The first pass only sums uncompressed sizes for progress; a second ZipFile is opened
			// for copying.
			zipf = new ZipFile( zipInFile );
			// calculate approximate number of bytes
			Enumeration<? extends ZipEntry> entries = zipf.entries();
			long approxSize = 0;
			while( entries.hasMoreElements() )
				approxSize += entries.nextElement().getSize();
			
			long bytesFromLastProgressUpdate = 0;
			// Example: 250 MB in total gives one step per 2.5 MB. The count resets after each
			// step, so percent can lag behind the real share.
			long progressUpdateBytesInterval = approxSize/100;
			int percentCompleted = 0;
			
			zipf.close();
			zipf = new ZipFile( zipInFile );
			entries = zipf.entries();
			out = new BufferedOutputStream(new FileOutputStream(zipOutPath));
		    MessageDigest outDigest = MessageDigest.getInstance("SHA-1");
			// The digest wraps the file stream, so the SHA-1 covers exactly the bytes of the
			// written archive.
			out = new DigestOutputStream(out, outDigest);
			
			zout = new ZipOutputStream( out );
			byte[] data = new byte[100000];
			while ( entries.hasMoreElements() ) {
				ZipEntry zein = entries.nextElement();
				
				// copy the entry into a new one stored without compression
				ZipEntry zeout = new ZipEntry( zein.getName() );
				// A stored entry carries its CRC and sizes in the header, so they are copied from
				// the source before putNextEntry.
				zeout.setMethod(ZipEntry.STORED);
				zeout.setCrc(zein.getCrc());
				zeout.setCompressedSize(zein.getSize());
				zeout.setSize(zein.getSize());
				zeout.setTime(zein.getTime());
				zout.putNextEntry( zeout );
				
				in = zipf.getInputStream(zein);
				int count;
				while ( (count=in.read(data, 0, 100000)) != -1 ) {
					zout.write(data, 0, count);
					bytesFromLastProgressUpdate += count;
					if ( bytesFromLastProgressUpdate > progressUpdateBytesInterval ) {
						bytesFromLastProgressUpdate = 0;
						percentCompleted ++;
						// this will change every 1% of the total file size
						opStatus = new Intent("operationStatus");
						opStatus.putExtra("percent", percentCompleted);
						opStatus.putExtra("percent2", percentCompleted);
						broadcastManager.sendBroadcast(opStatus);
					}
				}
				
				in.close();
			}
			
			// finish writes the remaining archive data, so the digest is read only after it.
			zout.finish();
			zipf.close();
			
			String outSHA1 = Utils.asHex(outDigest.digest()); 
			
			zout.close();
			
			// delete previousZipName and localZipName files, unless one is the copy just written
			String oldZipName = prefs.getString("localZipName", "");
			if( !oldZipName.equals("") && !oldZipName.equals(zipInFile.getName()) ) {
				new File( dirPath+"/"+oldZipName ).delete();
			}
			oldZipName = prefs.getString("previousZipName", "");
			if( !oldZipName.equals("") && !oldZipName.equals(zipInFile.getName()) ) {
				new File( dirPath+"/"+oldZipName ).delete();
			}
			
			// save zip name in shared preferences
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("localZipName", zipInFile.getName() );
			// assume it is not supported
			editor.putBoolean("unsupportedZip", true);
			editor.putString("localZipSHA1", outSHA1 );
			// previousZipName is cleared because its file has just been deleted.
			editor.remove("previousZipName");
			editor.commit();
			
			// call the ServerDownloadService
			Intent serviceIntent = new Intent(this,ServerDownloadService.class);
			// commit is synchronous, so the new name and hash are stored before
			// ServerDownloadService starts.
			startService(serviceIntent);
			
			// wait some time before reporting the end of the process
			Thread.sleep(1000);
			opStatus = new Intent("operationStatus");
			opStatus.putExtra("progressTerminated", true);
			opStatus.putExtra("askForDeleteZipPath",zipInPath);
			broadcastManager.sendBroadcast( opStatus );
			
		} catch ( Exception e ) {
			
			e.printStackTrace();
			// A partial output file is closed and deleted, but only if output had begun.
			if( zout!=null ) {
				try {
					zout.close();
				} catch (IOException e1) {
				}
				new File( zipOutPath ).delete();
			}
			// closing the zip file closes its entry streams too
			if( zipf!=null ) {
				try {
					zipf.close();
				} catch (IOException e1) {
				}
			}
			
			Intent opStatus = new Intent("operationStatus");
			// report that the process has terminated with an error
			opStatus.putExtra("progressTerminated", true);
			String errorstr = e.toString();
			// Zip format errors get a localized message; other errors send e.toString().
			if ( e instanceof ZipException )
				errorstr = getString(R.string.zip_decoding_error);
			opStatus.putExtra("error", errorstr);
			LocalBroadcastManager.getInstance(this).sendBroadcast(opStatus);
		}
		
		// Reached after both success and failure.
		stopForegroundAndNotification();
	}
	
	private void startForegroundAndNotification() {

		// The PendingIntent to launch our activity if the user selects
		// this notification
		Intent intent = new Intent(this, LanrolinActivity.class);
		// bring an existing activity instance to the front, closing the
		// ones above it
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);

		// Set the info for the views that show in the notification panel.
		Notification notification =
				new NotificationCompat.Builder(this)
					.setContentTitle(getText(R.string.lanrolin_service_label))
					.setContentText(getText(R.string.lanrolin_service_decompressing_zip))
					.setSmallIcon(R.drawable.ic_notification)
					.setContentIntent(contentIntent)
					.setOngoing(true)
					.build();
		
		// Send the notification.
		notifyManager.notify(NOTIFICATION, notification);
		
		startForeground(NOTIFICATION, notification);
	}
	
	private void stopForegroundAndNotification() {
		
		stopForeground(true);
	}
}
