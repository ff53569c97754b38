/*
 * Robolectric tests for the long-press menu on the first row, which copies the track into the
 * media store and makes it the default ringtone, notification sound or alarm sound. setUp mounts
 * external storage, binds the screen's services, starts the screen and records
 * SetRingtoneService's result broadcasts in received. The choose, press and cancelDialog helpers
 * act as the user, and run() acts as the host: it runs each started SetRingtoneService and reads
 * the resulting default. Tests cover the storage permission and write-settings flows, with their
 * dialogs and request codes, and the refusals shown as toasts.
 */
package com.mivorio.dev230101.app214417;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Setting a track as ringtone, notification sound or alarm sound, from a long press on its row.
 * The media store is Robolectric's fake one, as an Android 10+ device has it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Granted in some tests up front so no permission dialog appears; left out in others to reach
     * the request and rationale paths.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio20781 activity;
    /**
     * Only the latest result broadcast is kept; each one overwrites the one before.
     */
    private Intent received;

    @Before
    public void setUp() {
        Host.reset();
        // Mounted by default; one test switches it to removed to reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Bound before the activity is built so the screen's bindService calls find the services.
        Host.bindScreenServices();
        activity = Robolectric.buildActivity(Audio20781.class).setup().get();
        IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214417.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev230101.app214417.SetRingtoneService.ERROR");
        // IntentFilter matching fails for an intent carrying a category the filter lacks, so the
        // default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received = intent;
            }
        }, filter);
    }

    /** Long-presses the first row and picks the context menu entry with this title. */
    private void choose(String title) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
        // The context menu appears as a framework AlertDialog, read through its list; the dialogs
        // that press() uses are the support library's.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(title)) {
                shadowOf(menu).performItemClick(i);
            }
        }
    }

    /** The host's write-settings access, which the system's settings screen switches. */
    private void writeSettings(int mode) {
        // This app-op mode is what the app sees as its write-settings access; MODE_ERRORED refuses
        // it and MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the button click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void cancelDialog() {
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int pendingTrack() {
        // Row waiting for a permission answer, -1 when none is.
        return ReflectionHelpers.getField(activity, "pendingTrackPos");
    }

    private AudioItem firstItem() {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
                .getAdapter()).getItem(0);
    }

    /** Plays the host: runs the started SetRingtoneService and returns the default of the type. */
    private Uri run(int type) {
        Intent intent;
        // Only SetRingtoneService intents are run, each on a freshly created service, just as the
        // host would start them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no default has been set for that type.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    private void assertDefault(int type, String flag, String folder) throws Exception {
        Uri uri = run(type);
        // The success broadcast carries the same URI the default now points to.
        assertEquals(uri, received.getParcelableExtra("com.mivorio.dev230101.app214417.extra.URI"));
        // The copy holds exactly the bytes of the low tone asset.
        assertArrayEquals(ByteStreams.toByteArray(app.getAssets().open("Audio20781/low_tone.wav")),
                ByteStreams.toByteArray(app.getContentResolver().openInputStream(uri)));
        Cursor cursor = app.getContentResolver().query(uri,
                new String[]{flag, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE},
                null, null, null);
        cursor.moveToFirst();
        // The type's flag column reads 1, the copy sits in that type's standard folder and keeps
        // the track's title.
        assertEquals("1 " + folder + " Low tone",
                cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
        cursor.close();
    }

    @Test
    public void eachChoiceMakesACopyOfTheSoundTheDefaultOfItsType() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        choose("Ringtone");
        // One row goes through all three types in turn, each with its own flag and folder.
        assertDefault(TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES);
        choose("Notification sound");
        assertDefault(TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS);
        choose("Alarm sound");
        assertDefault(TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void refusedStoragePermissionLeavesTheDefaultAndClearsTheRequest() {
        choose("Notification sound");
        // While the request is open the first row, 0, waits; notification asks with request code
        // 2, ringtone with 1.
        assertEquals(0, pendingTrack());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial clears the waiting row, and no notification default is set.
        assertEquals(-1, pendingTrack());
        assertNull(run(TYPE_NOTIFICATION));
    }

    @Test
    public void writeSettingsDialog() throws Exception {
        // Without write-settings access, choosing a type shows a dialog before anything is copied.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose("Alarm sound");
        // Both the negative button and cancelling the dialog drop the waiting row.
        press(BUTTON_NEGATIVE);
        assertEquals(-1, pendingTrack());
        choose("Alarm sound");
        cancelDialog();
        assertEquals(-1, pendingTrack());
        // the user leaves the system's settings screen without allowing it
        choose("Alarm sound");
        press(BUTTON_POSITIVE);
        // The positive button opens the system's write-settings screen for a result.
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Result code 0 comes back while access is still errored, so the request is dropped.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(-1, pendingTrack());
        assertNull(run(TYPE_ALARM));
        // now with access allowed on that screen
        choose("Alarm sound");
        press(BUTTON_POSITIVE);
        // Access is allowed, and storage granted, before the result returns, so the copy goes
        // ahead at once.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(activity).receiveResult(settings, 0, null);
        assertDefault(TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void storagePermissionRationaleDialog() throws Exception {
        // With a rationale due, the storage request is preceded by a dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose("Ringtone");
        press(BUTTON_NEGATIVE);
        assertEquals(-1, pendingTrack());
        choose("Ringtone");
        cancelDialog();
        assertEquals(-1, pendingTrack());
        // Neither the negative button nor a cancel led to a permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        choose("Ringtone");
        press(BUTTON_POSITIVE);
        // The positive button makes the request, with code 1 for ringtone.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertDefault(TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void liveStreamMissingStorageAndNoPhoneAreRefusedWithToasts() {
        shadowOf(app).grantPermissions(STORAGE);
        // A live stream is refused before any permission or copy step.
        firstItem().type = AudioItem.Type.STREAM;
        choose("Notification sound");
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
        firstItem().type = AudioItem.Type.ASSET;
        // With storage removed, the choice is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose("Alarm sound");
        assertEquals("No external storage to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no phone, the menu holds two entries because Ringtone is left out.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
        assertEquals(2, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        // Because the entry is gone, the selection is sent directly: group 1, item 0, handled as
        // Ringtone and refused with the no-phone toast.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone for a ringtone.", ShadowToast.getTextOfLatestToast());
        // None of the refusals set any of the three defaults.
        assertNull(run(TYPE_RINGTONE));
        assertNull(run(TYPE_NOTIFICATION));
        assertNull(run(TYPE_ALARM));
    }

    @Test
    public void aSoundThatCannotBeReadIsReportedAsError() {
        shadowOf(app).grantPermissions(STORAGE);
        // A file missing from the assets, so copying fails.
        firstItem().uri = "missing.wav";
        choose("Alarm sound");
        assertNull(run(TYPE_ALARM));
        assertEquals("com.mivorio.dev230101.app214417.SetRingtoneService.ERROR", received.getAction());
        // The error broadcast carries the exception as text, with the asset folder in its path.
        assertEquals("java.io.FileNotFoundException: Audio20781/missing.wav",
                received.getStringExtra("com.mivorio.dev230101.app214417.extra.ERROR_MESSAGE"));
    }
}
