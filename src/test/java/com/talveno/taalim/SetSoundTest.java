/*
 * Checks that choosing a track from a row's context menu sets it as the ringtone, notification or
 * alarm sound, asking first for write-settings access and then for storage permission. open() sets
 * both permissions, mounts storage and builds the screen; choose() picks a menu item whose group
 * selects the sound type and whose id selects the row. Dialogs are answered through answer(), the
 * settings page is returned through the shadow activity, and the results are read from started
 * services, SetRingtoneService broadcasts, the media store's recorded inserts and the default
 * sound URIs. A granted request ends in a started SetRingtoneService, and any refusal or
 * cancellation leaves nothing pending.
 */
package com.talveno.taalim;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    private TestHost host;
    private Audio437670 activity;

    /** The user's answer on the system's write-settings page. */
    private static void allowSettings(boolean allowed) {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the app op for the write-settings permission for this app, MODE_ALLOWED or
        // MODE_ERRORED.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void open(boolean canWriteSettings, boolean canWriteStorage) throws Exception {
        // Set before the screen is built, so its first check already sees this answer.
        allowSettings(canWriteSettings);
        // Robolectric starts with the storage removed; a device has it mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app targets 28, so the media store takes a copy's path as it takes a legacy app's.
        // Robolectric's fake one takes only scoped-storage inserts, so the inserts are recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        host = new TestHost();
        // Storage permission, when wanted, is granted before the activity exists.
        if (canWriteStorage) {
            host.shadowApplication.grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        activity = Robolectric.buildActivity(Audio437670.class).setup().get();
        // Runs the playlist work the screen started, so its rows are ready for choose().
        host.runStartedServices();
    }

    private void choose(int group, int position) {
        // Item id is the row position; the group selects the sound type: 1 ringtone, 2
        // notification, 3 alarm.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // The screen must report the item as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Presses a button of the latest dialog after checking that it shows messageId. */
    private void answer(int messageId, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(messageId),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A button of 0 stands for cancelling the dialog, as the back key would, instead of
        // pressing a button.
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        // Runs the main-looper work the answer posted, such as opening the settings page.
        TestHost.idleMain();
    }

    private List<String> listen() {
        List<String> actions = new ArrayList<>();
        // Records the service's success and error broadcasts in the order they arrive.
        IntentFilter filter = new IntentFilter("com.talveno.taalim.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.talveno.taalim.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        return actions;
    }

    @Test
    public void ringtoneChosenForARowBecomesTheDefaultRingtone() throws Exception {
        open(true, true);
        List<String> actions = listen();
        // Row 1 as the ringtone.
        choose(1, 1);
        host.runStartedServices();

        // The track is expected as a copy under the public Ringtones directory, named after its
        // asset.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "evening_tone.wav");
        byte[] track;
        try (InputStream in = activity.getAssets().open("audio/evening_tone.wav")) {
            // available() is used as the full asset size, and the single read must return that
            // many bytes, so the whole file is compared.
            track = new byte[in.available()];
            assertEquals(track.length, in.read(track));
        }
        assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        // The latest insert is the one made for the copy.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        // The insert points the media store at the copied file's path and marks it as a ringtone.
        assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone URI is the insert URI with a numeric id added, so the regex drops a
        // trailing "/" and digits: "/a/b/7" becomes "/a/b".
        assertEquals(insert.getUri().getPath(), sound.getPath().replaceAll("/\\d+$", ""));
        assertEquals("com.talveno.taalim.SetRingtoneService.RINGTONE_SET", actions.get(0));
    }

    @Test
    public void screenAsksForSettingsThenStorageBeforeSettingTheSound() throws Exception {
        open(false, false);
        // Alarm for row 2 with neither permission, so the settings question comes first.
        choose(3, 2);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        // The settings page is opened for this app's package.
        assertEquals("package:com.talveno.taalim", page.intent.getDataString());

        allowSettings(true);
        // After settings access is granted and the page returns, storage permission is requested
        // next.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        host.shadowApplication.grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand, and the grant above makes a later check pass too.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent start = host.shadowApplication.getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        // The service gets row 2's item, "chime.wav", and the alarm sound type.
        assertEquals("chime.wav", start.<AudioItem>getParcelableExtra(
                "com.talveno.taalim.SetRingtoneService.AUDIO_ITEM").url);
        assertEquals(RingtoneManager.TYPE_ALARM,
                start.getIntExtra("com.talveno.taalim.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    /** A stray return from the settings page (request code 50) finds no request to carry on. */
    private void assertNothingPending() {
        // Settings access is granted here so that only a leftover request could carry on.
        allowSettings(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void decliningOrCancellingDropsTheRequest() throws Exception {
        open(false, false);
        // Declining and cancelling the settings question are both tried, each time starting from a
        // refused setting.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, 0}) {
            allowSettings(false);
            choose(2, 0);
            answer(R.string.write_settings_permission_request, button);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertNothingPending();
        }
        allowSettings(false);
        choose(2, 0);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // Coming back from the settings page with RESULT_CANCELED drops the request as well.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        assertNothingPending();

        // Settings access is now allowed, so only storage is asked about, and with a rationale the
        // screen first explains why.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, 0}) {
            choose(2, 0);
            answer(R.string.file_save_permission_request, button);
            assertNothingPending();
        }
        choose(2, 0);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        // The positive answer asks the system for storage permission with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // No service starts, because the storage permission has not been granted.
        assertNull(host.shadowApplication.getNextStartedService());
    }

    @Test
    public void eachCheckBeforeTheCopyRefusesWithItsToast() throws Exception {
        open(true, true);
        // With storage unmounted, an alarm request is refused before any copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(3, 0);
        assertEquals("No storage is available to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted again before row 3, which is past the three rows, is tried.
        choose(3, 3);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // Only row 0 is made a live stream, so the later ringtone check on row 1 is not affected
        // by it.
        playlist.getItem(0).source = AudioItem.Source.LIVE;
        choose(2, 0);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // With no phone on the device, a ringtone is refused.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 1);
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
        // With no playlist at all, any request is refused.
        ReflectionHelpers.setField(activity, "playlist", null);
        choose(3, 1);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // None of the refused requests started a service.
        assertNull(host.shadowApplication.getNextStartedService());
    }

    @Test
    public void aTrackThatCannotBeCopiedIsReportedAsAnError() throws Exception {
        open(true, true);
        List<String> actions = listen();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // Row 2 now points at an asset that does not exist, so the copy fails.
        playlist.getItem(2).url = "missing.wav";
        choose(3, 2);
        host.runStartedServices();
        assertEquals("com.talveno.taalim.SetRingtoneService.ERROR", actions.get(0));
        // After the failed copy no default alarm sound has been set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }
}
