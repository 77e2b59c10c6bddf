package com.lanrolin;

import android.app.Application;
import android.preference.PreferenceManager;

/**
 * Application class holding app-wide keys and flags. Broadcast senders and receivers pair by these
 * values, and changing a preference key's value orphans data already stored under the old one.
 */
public class MyApp extends Application {

    @Override
    public void onCreate() {

        super.onCreate();

        // Static field, so it lasts only as long as the process. Every new process sets it true
        // here.
        deleteTempFiles = true; // to delete temp files the first time the app is started after being killed

        // initialize default values of the settings
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    // name at the end of the path of the root directory
    public static final String LANROLIN_DIR_NAME = "Lanrolin";

    // action of the local operation status broadcast
    public static final String OPERATION_STATUS_INTENT = "operationStatus";

    // key for progress bar update information
    public static final String PROGRESS_MESSAGE = "progressMessage";
    /**
     * Both percent extras are read only when 0 or above and are combined 2:1 by
     * DeltaUpdateFragment.
     */
    public static final String PROGRESS_PERCENT = "percent";
    public static final String PROGRESS_PERCENT_2 = "percent2";
    public static final String PROGRESS_TERMINATED = "progressTerminated";

    // key of the running rom version
    public static final String RUNNING_CM_VERSION = "runningCmVersion";

    // keys of operation status messages
    public static final String ERROR = "error";
    public static final String SHOW_FILE_CHOOSER = "showFileChooser";
    public static final String SHOW_UPDATE_NOTIFICATION = "showUpdateNotification";

    // intent extra : request the download of the update zip
    public static final String UPDATE_ZIP = "updateZip";

    // temp path of the delta file
    public static final String DELTA_TEMP_PATH = "deltaTempPath";

    // temp path of the new rom zip file
    public static final String NEW_ZIP_TEMP_PATH = "newZipTempPath";

    // key for the update information refresh status
    public static final String UPDATING_FILE_INFO = "updatingFileInfo";

    // true when temp files of old update jobs should be deleted
    public static boolean deleteTempFiles = false;

    // Name of SharedPreferences file
    public static final String PREFS_FILE_NAME = "fileInfo";

    // Name of SharedPreferences key
    public static final String LOCAL_ZIP_SHA1 = "localZipSHA1";
    /**
     * When true, ChangelogFragment shows changesText above the list.
     */
    public static final String COMMITS_OLD = "commitsOld";
    public static final String PREVIOUS_ZIP_NAME = "previousZipName";
    /**
     * JSON array of objects with "message", "repo", "sha1" and "isDeviceSpecific", listed in
     * reverse order.
     */
    public static final String COMMITS = "commits";
    public static final String LOCAL_ZIP_NAME = "localZipName";
    public static final String DIR_PATH = "dirPath";
    /**
     * Shown divided by 1024 * 1024 as whole megabytes; -1 when unset.
     */
    public static final String UPDATE_DELTA_SIZE = "updateDeltaSize";
    public static final String UPDATE_ZIP_NAME = "updateZipName";
    public static final String UNSUPPORTED_ZIP = "unsupportedZip";
    public static final String ASK_FOR_DELETE_ZIP_PATH = "askForDeleteZipPath";

    public static final String LICENSE_PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";
}
