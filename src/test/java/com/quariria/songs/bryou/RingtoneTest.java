/*
 * Robolectric tests of making a playlist track the ringtone, alarm or notification sound through
 * the track's context menu. Each test sets the write-settings app-op and the storage permission
 * through shadows, picks a choice and a row with chooseContext, and waits until the receiver
 * registered in beforeLaunch logs a RINGTONE_SET or ERROR reply. Results are read back from
 * RingtoneManager's defaults, the host's media store rows and the copied file's bytes. Tests that
 * lack a grant also answer the dialogs, the settings screen and the permission request as a user
 * and the system would.
 */
package com.quariria.songs.bryou;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RingtoneTest extends AppTestCase {
    /**
     * Reply actions cut to their last segment, in arrival order; tests wait on it, and one test
     * counts it to show that a cancelled request sent nothing.
     */
    final List<String> replies = new ArrayList<>();

    @Override
    void beforeLaunch() {
        IntentFilter filter = new IntentFilter("com.quariria.songs.bryou.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.quariria.songs.bryou.SetRingtoneService.ERROR");
        // An intent matches only when each of its categories is in the filter, so this lets
        // replies that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, com.quariria.songs.bryou.SetRingtoneService.ERROR is stored as
                // ERROR.
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** The write-settings grant, which the user gives on the system's settings screen. */
    void allowWriteSettings(boolean allowed) {
        // A refusal is MODE_ERRORED for this uid and package; tests flip it between steps to play
        // a grant that comes late or is taken back.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    void grantStorage() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The file that the default sound of a type is. */
    File defaultSoundFile(int type) {
        // Resolves the type's default to a media URI and reads that row's DATA column as a path;
        // it is only called once a RINGTONE_SET reply shows that a default exists.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        try (Cursor row = activity.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            return new File(row.getString(0));
        }
    }

    @Test
    public void withBothGrantsTheTrackBecomesTheRingtone() throws Exception {
        allowWriteSettings(true);
        grantStorage();
        // As the checks bear out, the first argument picks the kind (1 ringtone, 2 notification, 3
        // alarm) and the second picks the playlist row; row 0 is the bundled morning_bell.wav.
        chooseContext(1, 0);
        waitFor(() -> replies.contains("RINGTONE_SET"));
        File ringtone = defaultSoundFile(RingtoneManager.TYPE_RINGTONE);
        // The asset is copied into the public Ringtones directory under its own name.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "morning_bell.wav"), ringtone);
        try (InputStream asset = activity.getAssets().open("audio/morning_bell.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(ringtone.toPath()));
        }
        assertEquals(Boolean.TRUE, host.mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void aRemoteTrackIsFetchedForTheAlarm() throws Exception {
        allowWriteSettings(true);
        grantStorage();
        // Row 2 is a remote track, so the app downloads it before setting the alarm.
        chooseContext(3, 2);
        waitFor(() -> replies.contains("RINGTONE_SET"));
        File alarm = defaultSoundFile(RingtoneManager.TYPE_ALARM);
        assertArrayEquals(Files.readAllBytes(new File(AppHost.MEDIA, "river_song.wav").toPath()),
                Files.readAllBytes(alarm.toPath()));
        assertEquals(Boolean.TRUE, host.mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void aFailedCopyAnswersError() throws Exception {
        allowWriteSettings(true);
        grantStorage();
        // With the server down, row 2 cannot be fetched, so the service answers ERROR and the
        // notification default stays unset, hence null.
        server.stop();
        chooseContext(2, 2);
        waitFor(() -> replies.contains("ERROR"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Presses a button of the screen's latest dialog. */
    void press(int button) throws Exception {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        // The condition never holds, so the host runs its whole limit of 50, which lets the
        // click's posted work finish.
        host.runUntil(() -> false, 50);
    }

    @Test
    public void withoutTheSettingsGrantTheScreenAsksAndGoesOnWhenItComesBack() throws Exception {
        allowWriteSettings(false);
        grantStorage();
        // Cancel drops the request, even if the grant comes later.
        chooseContext(2, 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        allowWriteSettings(true);
        // A settings result arrives after the cancel while the grant is on; no reply may follow,
        // as the count of one below checks.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        allowWriteSettings(false);

        chooseContext(2, 1);
        // The positive button starts the system's write-settings screen for a result.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.quariria.songs.bryou", settings.getDataString());
        allowWriteSettings(true);
        // Coming back with the grant now on lets the held request for row 1 go ahead.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        waitFor(() -> replies.contains("RINGTONE_SET"));
        assertEquals(1, replies.size());
        assertEquals("evening_chime.wav", defaultSoundFile(RingtoneManager.TYPE_NOTIFICATION).getName());
    }

    /** The user's answer to the storage request, as the system hands it back. */
    void answerStorageRequest(int result) throws Exception {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers in the system's form, with names and results extras and one result for the one
        // permission asked.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        // Runs the full 100, since the condition is never true, so the answer is handled before
        // the checks.
        host.runUntil(() -> false, 100);
    }

    @Test
    public void withoutStorageTheScreenRequestsItAndGoesOnOnlyWhenGranted() throws Exception {
        allowWriteSettings(true);
        chooseContext(3, 0);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The request code is 3, the same as the alarm choice's first argument.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        // A denial ends the request without any reply.
        assertTrue(replies.isEmpty());

        // After a denial the reason comes first.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        chooseContext(3, 0);
        // With the rationale flag set, a reason dialog comes first, and its positive button makes
        // the same request.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granted on the shadow too, so that later permission checks agree with the answer.
        grantStorage();
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        waitFor(() -> replies.contains("RINGTONE_SET"));
        assertEquals("morning_bell.wav", defaultSoundFile(RingtoneManager.TYPE_ALARM).getName());
    }

    @Test
    public void streamsMissingStorageAndPhonelessDevicesAreRefused() throws Exception {
        allowWriteSettings(true);
        grantStorage();
        chooseContext(2, 3);
        // Row 3 is a live stream, which is refused with a toast.
        assertEquals("A live stream cannot be set as notification sound", latestToast());
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        chooseContext(1, 0);
        assertEquals("This device has no phone to ring", latestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        chooseContext(3, 0);
        assertEquals("No storage to save the alarm sound", latestToast());
        // None of the three refusals produced a reply.
        assertTrue(replies.isEmpty());
    }
}
