/*
 * Drives the app in Robolectric as a user and the phone would. A Phone mounts fresh external
 * storage when built; open launches LanrolinActivity and keeps its controller in screen and the
 * instance in activity, which the tap, text, pick and settings helpers need, so open comes first.
 * Robolectric does not run started services on its own, so runServices runs them one by one on the
 * test thread. The static helpers build release zips, write the machine's /system/build.prop, and
 * start the update server, routing the app's HTTP to it through proxy properties.
 */
package com.lanrolin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part for the tests and the start: mounted external storage, the launcher,
 * the file chooser's answer, the services that the app starts, the broadcasts and dialogs, and
 * the stand-in update server.
 */
class Phone {

    /**
     * File names of the two releases that releases builds; their build.prop versions make the
     * second one newer.
     */
    static final String OLD_ROM = "cm-11-20140101-falcon.zip";
    static final String NEW_ROM = "cm-11-20140201-falcon.zip";

    /**
     * The one application that a test's activities, services and preferences share.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; tests pause or destroy the screen through it.
     */
    ActivityController<LanrolinActivity> screen;
    LanrolinActivity activity;

    /**
     * External storage mounted, at the emulated card's path of a phone: .../emulated/0, in a folder
     * whose name has a space.
     */
    Phone() {
        // A new temporary folder for each Phone, so tests share no files on the card.
        File storage = new File(RuntimeEnvironment.getTempDirectory().create("phone storage").toFile(), "emulated/0");
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    LanrolinActivity open() {
        // Launched with the launcher's intent; setup takes it through create, start and resume
        // until it is visible.
        screen = Robolectric.buildActivity(LanrolinActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = screen.get();
        // Runs work the activity posted while starting, such as fragment commits and broadcasts.
        idle();
        return activity;
    }

    /**
     * Opens the settings from the menu.
     */
    SettingsFragment settings() {
        // The only menu item has id 0, so this taps it; idle lets the fragment transaction commit.
        shadowOf(activity).clickMenuItem(0);
        idle();
        // The settings live in the platform fragment manager, not the support one.
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * The "fileInfo" preferences, which the app and its services share.
     */
    SharedPreferences fileInfo() {
        // Read by its literal name, which must equal MyApp.PREFS_FILE_NAME to see what the app
        // stores.
        return app.getSharedPreferences("fileInfo", Context.MODE_PRIVATE);
    }

    /**
     * The texts of the notifications that are shown.
     */
    List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        // Every shown notification must carry EXTRA_TEXT, or the toString below throws a
        // NullPointerException.
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    void idle() {
        // Robolectric holds main-looper work until asked; this runs everything that is queued to
        // run now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a button, which a user can do only while it is shown and enabled.
     */
    void click(int id) {
        View button = activity.findViewById(id);
        // isShown also counts hidden parents, so a button on the gone update screen fails here.
        if (!button.isShown() || !button.isEnabled()) throw new IllegalStateException("the button can't be tapped");
        button.performClick();
        idle();
    }

    String text(int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps the select button, answers the chooser with the zip and runs what the app starts.
     */
    void pick(File zip) throws Exception {
        click(R.id.lastDownZipName);
        // The chooser intent that the status receiver started for a result.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A file Uri, so the activity passes the zip's own path to the decompression service.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // Runs the decompression service that the result started, and any service it starts in
        // turn.
        runServices();
    }

    /**
     * Runs each service that the app started, in turn, until none is left.
     */
    void runServices() throws Exception {
        Intent intent;
        // A service started by one that runs is queued too, so the loop ends only when the queue
        // is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Resolved from the intent's component, so each service runs as its own class.
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // the machine's own su, run as root, would carry out the install script's reboot
            if (service == RecoveryInstallService.class && !new File(System.getenv("PATH").split(":")[0], "su")
                    .equals(new File("stubs/su").getAbsoluteFile())) {
                // Reached when the first PATH entry is not stubs/su resolved against the working
                // folder; this stops the run before the install service starts.
                throw new IllegalStateException("stubs/su must come first on PATH");
            }
            // create makes the service without a start call, so IntentService's worker thread
            // never receives the intent.
            ServiceController<?> controller = Robolectric.buildService((Class) service, intent).create();
            // onHandleIntent is protected in IntentService, hence the reflection; invoke still
            // dispatches to the service's own override, on the test thread, so every started
            // service must be an IntentService.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(controller.get(), intent);
            // destroy ends the service as after its work; idle then delivers what it posted.
            controller.destroy();
            idle();
        }
    }

    /**
     * Answers the newest dialog with yes or no.
     */
    void answer(boolean yes) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Only the latest dialog is answered, so answers must come in the order the dialogs
        // appear.
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    boolean toasted(int string) {
        // True if any toast so far showed this text, not only the latest one.
        return ShadowToast.showedToast(app.getString(string));
    }

    /**
     * Writes the phone's /system/build.prop with the running version; the test removes it after.
     */
    static void buildProp(String version) throws Exception {
        // The real /system of the machine that runs the tests, so it must be writable there.
        new File("/system").mkdirs();
        Files.write(new File("/system/build.prop").toPath(), ("ro.modversion=" + version + "\n").getBytes());
    }

    static void removeBuildProp() {
        new File("/system/build.prop").delete();
        // Removes /system only while it is empty, since File.delete leaves a folder that holds
        // files.
        new File("/system").delete();
    }

    /**
     * A zip with one deflated entry for each name, its content the text that follows it.
     */
    static File zip(File file, String... namesAndTexts) throws Exception {
        // Parents are made first; closing the stream at the end of the try writes the archive's
        // directory.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Steps by two, a name and then its text; an odd count throws at the last name.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                // New java.util.zip entries are deflated by default.
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /**
     * The releases on the stand-in update server: an older ROM and a newer one with a changelog.
     */
    static File releases(File folder) throws Exception {
        // The fixed seed gives the same bytes on every run; random bytes hardly compress, so the
        // newer zip stays large.
        byte[] noise = new byte[1200000];
        new Random(1).nextBytes(noise);
        zip(new File(folder, OLD_ROM), "system/build.prop", "ro.modversion=11-20140101-falcon", "META-INF/x", "1");
        // ISO_8859_1 turns each byte into one char; zip then writes them as UTF-8, where chars of
        // 128 and above take two bytes.
        zip(new File(folder, NEW_ROM), "system/build.prop", "ro.modversion=11-20140201-falcon", "META-INF/x", "2",
                "system/app/Browser.apk", new String(noise, StandardCharsets.ISO_8859_1));
        // The newer release's changelog, named after its zip with .commits, as a JSON list of two
        // commits.
        Files.write(new File(folder, NEW_ROM + ".commits").toPath(), ("[{\"message\":\"Fix the camera\","
                + "\"repo\":\"android_device_falcon\",\"sha1\":\"a1\",\"isDeviceSpecific\":true},"
                + "{\"message\":\"Update the browser\",\"repo\":\"android_packages_apps_Browser\","
                + "\"sha1\":\"b2\",\"isDeviceSpecific\":false}]").getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    /**
     * Starts the stand-in update server on a folder of release zips and points the app at it.
     */
    static Process server(File releases, String... key) throws Exception {
        // Runs the server's source file with this JDK's java; the releases folder and "0" are its
        // arguments, and any keys follow them.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/UpdateServer.java", releases.getPath(), "0");
        for (String k : key) builder.command().add(k);
        // stderr joins stdout, so the single reader below sees both.
        Process server = builder.redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Lines before the one naming the port are echoed; the loop stops on that line.
        String line;
        while (!(line = output.readLine()).startsWith("serving on port ")) System.out.println(line);
        // Plain-HTTP requests from the app go to the server as their proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is the last word of the line the server printed.
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
        return server;
    }
}
