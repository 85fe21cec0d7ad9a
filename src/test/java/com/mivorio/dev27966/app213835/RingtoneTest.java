/*
 * Checks that choosing ringtone, notification sound or alarm from a row's long-press menu copies
 * the track into the media store and makes it the system default, and that each step waits for the
 * write-settings app op and the storage permission. setUp registers MediaStoreStandIn under
 * MediaStore.AUTHORITY, so resolver calls for that authority reach its in-memory rows. Each test
 * drives the screen in a fixed order: choose opens the row menu and picks a label, answer clicks a
 * confirm dialog, and grantStorage replies to the permission request. assertSet then reads the
 * default URI back through the provider and checks the file's folder, its bytes and the last
 * broadcast.
 */
package com.mivorio.dev27966.app213835;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mivorio.standin.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** A track becomes the ringtone, notification sound or alarm from the row menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** Android's media store as the host: a row per added file, the file in its public folder. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * A row's id is its 1-based position in this list, and rows are only ever appended.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The values must carry RELATIVE_PATH and DISPLAY_NAME, because together they fix the file
         * that openFile later opens.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // RELATIVE_PATH is used as the public directory type, so Environment.DIRECTORY_ALARMS
            // resolves to the public Alarms folder.
            File folder = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            // Copied so that adding DATA leaves the caller's values untouched.
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.MediaColumns.DATA, new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
            rows.add(row);
            // The id is the list size after the add, so the first insert gets 1 and the second
            // gets 2, and query and openFile subtract 1 to index the list.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the first projected column is filled, in a single row, which is enough for
            // assertSet because it asks for DATA alone.
            cursor.addRow(new Object[]{rows.get((int) ContentUris.parseId(uri) - 1).get(projection[0])});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
            // The public folder may not exist yet in test storage, and opening a file under a
            // missing directory fails.
            file.getParentFile().mkdirs();
            // parseMode turns the caller's mode string, such as "w" or "rw", into open flags.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Rows are never changed or removed, so each id keeps pointing at the same list entry.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Host.setUp();
        // Registered after Host.setUp, so that assertSet's query for the default URI is answered
        // by MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    /** What the system's write-settings screen records for the app. */
    private static void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        // The uid and package must match this process, or the mode would be recorded for a
        // different app.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses a row and returns the labels of the menu Android shows. */
    private static List<String> rowMenu(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling alone binds nothing, so the measure and layout below, at the list's current
        // size, make the row's view holder exist; without them findViewHolderForAdapterPosition
        // returns null.
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The long press shows the context menu as a platform android.app.AlertDialog whose list
        // items are MenuItems, unlike the support AlertDialog used for confirmations.
        ListAdapter items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return labels;
    }

    /** Picks the entry with this label from a row's menu. */
    private static void choose(Activity screen, int row, int label) {
        // indexOf gives -1 when the label is missing, and the assertion message then names that
        // label.
        int index = rowMenu(screen, row).indexOf(screen.getString(label));
        assertTrue(screen.getString(label), index >= 0);
        // Clicking by index works because labels were collected in the dialog's list order.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        Host.pump();
    }

    /** Answers the screen's confirm dialog, checking it says this. */
    private static void answer(Activity screen, int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text is compared with the resolved resource, so an unexpected dialog fails here
        // before any button is clicked.
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        Host.pump();
    }

    /** The user's answer to the system's storage permission request. */
    private static void grantStorage(Activity screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Only WRITE_EXTERNAL_STORAGE may be requested, alone and in this form.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Granted before the result is delivered, so a later permission check agrees with the
        // PERMISSION_GRANTED passed below.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.pump();
    }

    /** The default sound of this type is a media store file in this public folder holding these bytes. */
    private static void assertSet(int type, String folder, byte[] content) throws IOException {
        // The URI is whatever the system setting holds for the type, and the provider then maps
        // its id back to a row.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type);
        File file;
        try (Cursor row = Host.app().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            file = new File(row.getString(0));
        }
        // The copy must sit directly in the public folder of that type, for example
        // DIRECTORY_NOTIFICATIONS for a notification sound.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        List<Intent> broadcasts = shadowOf(Host.app()).getBroadcastIntents();
        // Only the most recent broadcast counts, so an earlier broadcast cannot satisfy the check.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, last.getAction());
        // A missing extra reads as 0, which matches none of the RingtoneManager types, so it
        // fails.
        assertEquals(type, last.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    private static void assertNothingSet() {
        // getNextStartedService consumes the queue, so this also requires that no service start
        // was queued at all.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type));
        }
    }

    private static byte[] asset(String path) throws IOException {
        try (InputStream in = Host.app().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read may return fewer bytes than the buffer holds, so only count bytes are written,
            // and -1 ends the loop.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void ringtoneFromTheRowMenuBecomesTheDefault() throws IOException {
        // Storage is granted before the screen opens, so the choice proceeds without a permission
        // request, and row 0's expected bytes come from the asset tone_a.wav.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio20680 screen = Host.open(Audio20680.class);
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, asset("Audio20680/tone_a.wav"));
    }

    @Test
    public void notificationWaitsForTheWriteSettingsGrantAndTheStoragePermission() throws IOException {
        // Audio20700's row 2 is fetched from Host's server, so the expected bytes are read from
        // the file that server serves.
        Host.startServer();
        allowWriteSettings(false);
        Audio20700 screen = Host.open(Audio20700.class);
        choose(screen, 2, R.string.audio_context_menu_notification_sound);
        answer(screen, R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + screen.getPackageName()), settings.intent.getData());

        allowWriteSettings(true);
        // The screen receives RESULT_CANCELED yet carries on, because the mode was switched to
        // allowed first; the storage request is only checked after this.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        grantStorage(screen);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                Files.readAllBytes(Paths.get("stubs/server/files/remote1.wav")));
    }

    @Test
    public void alarmWaitsForTheRationaleDialog() throws IOException {
        // With rationale requested, the screen must show file_save_permission_request before the
        // system permission request.
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Audio20680 screen = Host.open(Audio20680.class);
        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        answer(screen, R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        // A negative answer must not lead to a system request; choosing again below shows the
        // dialog again.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        answer(screen, R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        grantStorage(screen);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, asset("Audio20680/tone_b.wav"));
    }

    @Test
    public void refusedWriteSettingsSetsNothing() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(false);
        Audio20700 screen = Host.open(Audio20700.class);
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        // A negative answer must not open the settings screen.
        answer(screen, R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        choose(screen, 0, R.string.audio_context_menu_ringtone);
        answer(screen, R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // This time the mode stays errored while returning from settings, so nothing may be set
        // and storage must not be requested.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Host.pump();
        assertNothingSet();
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void impossibleRequestsGiveTheirToasts() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio20680 screen = Host.open(Audio20680.class);
        // The last adapter position is the row this test expects to be a live stream.
        int live = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
        choose(screen, live, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // With no phone radio, the ringtone entry must drop out of the row menu.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(rowMenu(screen, 0).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        // The menu no longer offers it, so an item with id 0 and group 1 is passed to the handler
        // directly, and it is expected to produce the wifi toast.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the notification choice must end in a toast with nothing set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals("No storage available to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    @Test
    public void unreachableTrackIsReportedAndSetsNothing() throws IOException {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Host's server is replaced by a RadioServer on the same default port serving an empty
        // folder, so row 2's remote file cannot be fetched.
        Host.stopServer();
        File none = Files.createTempDirectory("none").toFile();
        RadioServer empty = RadioServer.start(RadioServer.DEFAULT_PORT, none);
        try {
            Audio20700 screen = Host.open(Audio20700.class);
            choose(screen, 2, R.string.audio_context_menu_alarm_sound);
        } finally {
            empty.stop();
            none.delete();
        }
        List<Intent> broadcasts = shadowOf(Host.app()).getBroadcastIntents();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(broadcasts.size() - 1).getAction());
        assertNothingSet();
        // No partial copy may remain in the Alarms folder after the failed fetch.
        assertArrayEquals(new String[0], Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).list());
    }
}
