/*
 * Tests setting a row's sound as ringtone, notification sound or alarm from the context menu of
 * the Audio165829 screen, with external storage mounted by default. The flow goes from a pick,
 * through the WRITE_SETTINGS check, confirming dialogs and the storage permission result, to a
 * SetRingtoneService start command. runRingtoneService handles that command itself and reads the
 * newest broadcast as its reply. assertDefaultSound checks that reply against the system default
 * for the type, the MediaStore folder of the copy and the copied length. The last two tests cover
 * the error reply and the refusal toasts.
 */
package com.pritarex.annoyingsounds;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SoundScreenRingtoneTest {
    /**
     * Passed together as the permissions and results of a granted storage request.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio165829 screen;

    @Before
    public void openScreen() {
        AppHost.bindServices();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Robolectric.buildActivity(Audio165829.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grants or refuses WRITE_SETTINGS, as the system settings screen does.
     */
    private void setCanWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this process's uid and package name. A refusal is
        // MODE_ERRORED and a grant is MODE_ALLOWED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The group picks the target: 1 is ringtone, 2 is notification sound and 3 is alarm, as the
     * tests pair them with the expected default type.
     */
    private void pick(int position, int group) {
        screen.onContextItemSelected(AppHost.contextItem(screen, position, group));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Confirms the latest dialog, which must be an AppCompat AlertDialog, then idles the main
     * looper so whatever the button started has run.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the SetRingtoneService start command the screen sent, and returns its answer.
     */
    private Intent runRingtoneService() {
        Intent command = AppHost.nextStartedService(SetRingtoneService.class);
        AppHost.handle(command);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * The answer must be RINGTONE_SET. The URI it carries must now be the system default for the
     * type. The MediaStore row for that URI must lie in the given relative folder, and its content
     * must have the expected length.
     */
    private static void assertDefaultSound(Intent answer, int type, String directory) throws Exception {
        assertEquals("com.pritarex.annoyingsounds.SetRingtoneService.RINGTONE_SET", answer.getAction());
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse(answer.getStringExtra("com.pritarex.annoyingsounds.SetRingtoneService.URI"));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        try(Cursor entry = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            entry.moveToFirst();
            assertEquals(directory, entry.getString(0));
        }
        try(InputStream copy = app.getContentResolver().openInputStream(uri)) {
            assertEquals(13274, copy.readAllBytes().length);
        }
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenSetsTheSound() throws Exception {
        // Without WRITE_SETTINGS, the ringtone pick shows a dialog, and confirming it opens the
        // system write-settings screen for a result.
        setCanWrite(false);
        pick(1, 1);
        clickPositive();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // The grant is made before the result arrives, as when the user returns from settings.
        // Only then is storage requested, with request code 1 for the ringtone.
        setCanWrite(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(1, STORAGE, GRANTED);

        assertDefaultSound(runRingtoneService(), RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void notificationSoundExplainsTheStorageRequestFirst() throws Exception {
        setCanWrite(true);
        // With a rationale due, nothing is requested until the explanation dialog is confirmed.
        // Then storage is requested with code 2, for the notification sound.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(1, 2);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        clickPositive();
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(2, STORAGE, GRANTED);

        assertDefaultSound(runRingtoneService(), RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void alarmSoundWithStorageGrantedStartsAtOnce() throws Exception {
        setCanWrite(true);
        shadowOf(app).grantPermissions(STORAGE);
        // With both permissions already held there is no dialog and no request; the pick alone
        // starts the service.
        pick(1, 3);
        assertDefaultSound(runRingtoneService(), RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void aSoundThatCannotBeCopiedAnswersError() {
        setCanWrite(true);
        shadowOf(app).grantPermissions(STORAGE);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Pointing row 1 at a url that cannot be copied must make the service answer ERROR instead
        // of RINGTONE_SET.
        adapter.playlist.items.get(1).url = "missing.wav";
        pick(1, 3);
        assertEquals("com.pritarex.annoyingsounds.SetRingtoneService.ERROR", runRingtoneService().getAction());
    }

    @Test
    public void refusalsShowTheirToasts() {
        setCanWrite(true);
        shadowOf(app).grantPermissions(STORAGE);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Turning row 0 into a STREAM item must refuse the notification pick with its own toast.
        adapter.playlist.items.set(0, new AudioItem("Radio", "http://127.0.0.1:1/stream", "", AudioItem.Type.STREAM));
        pick(0, 2);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        MenuItem ringtone = AppHost.contextItem(screen, 1, 1);
        // PHONE_TYPE_NONE must make the ringtone pick refuse on a device without telephony.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone to set a ringtone for", ShadowToast.getTextOfLatestToast());

        // A storage result for code 3 arriving with no successful pick before it leaves the screen
        // with no chosen sound.
        screen.onRequestPermissionsResult(3, STORAGE, GRANTED);
        assertEquals("Could not get the selected sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(1, 3);
        assertEquals("No external storage to save the alarm sound to", ShadowToast.getTextOfLatestToast());

        // A PlaylistManager status of LOADING is stored before a new screen is built. That screen
        // has no playlist, so even a granted storage result for the notification sound is refused.
        app.getSharedPreferences("com.pritarex.annoyingsounds.Audio165829.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio165829 loading = Robolectric.buildActivity(Audio165829.class).setup().get();
        loading.onRequestPermissionsResult(2, STORAGE, GRANTED);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }
}
