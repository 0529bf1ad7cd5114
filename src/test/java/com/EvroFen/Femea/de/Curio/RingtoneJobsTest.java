/*
 * Checks that each of the three screens can set one of its tracks as the ringtone, notification
 * sound or alarm from the row context menu, and that it shows a toast instead when the request
 * cannot be met. Robolectric runs the activities. MediaStoreStandIn, registered under the media
 * authority, records each row SetRingtoneService inserts and keeps a file for it. The service's
 * replies are collected through LocalBroadcastManager. setUp registers the provider and the reply
 * receiver before each test, and tearDown removes the receiver. Menu group g, from 1 to 3, maps to
 * TYPES[g - 1] and FLAGS[g - 1], and assertSoundSet relies on that mapping.
 */
package com.EvroFen.Femea.de.Curio;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Set as ringtone / notification sound / alarm on the three screens, through the context menu
 * (groups 1, 2, 3), the write-settings and storage-permission steps, SetRingtoneService and its
 * RINGTONE_SET broadcast; and the refusals the screens toast.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class RingtoneJobsTest {
    /** Each screen with a playable (non-live) track position. */
    static final Object[][] SCREENS = {{Audio473312.class, 0}, {Audio473313.class, 0}, {Audio474119.class, 1}};
    /**
     * Same order as the menu groups: group 1 is the ringtone, group 2 the notification sound,
     * group 3 the alarm.
     */
    static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * The MediaStore flag columns in the same order as TYPES, so for a row set as TYPES[i] only
     * FLAGS[i] may be true.
     */
    static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    Host host;
    MediaStoreStandIn media;
    /**
     * The action of every reply in the order it arrived; the last entry answers the latest
     * request.
     */
    final List<String> replies = new ArrayList<>();
    final BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // setupContentProvider registers the provider under "media", the MediaStore authority,
        // which the service's inserts reach.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // RingtoneManager asks for the type of the uri with the user id added to its authority.
        ShadowContentResolver.registerProviderInternal("0@media", media);
        // Storage starts mounted; refusalsAreToasted removes it for one request and then mounts it
        // again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        // Error replies are collected too, so a failure shows up as ERROR in the last entry
        // instead of RINGTONE_SET.
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(replyReceiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(replyReceiver);
    }

    @Test
    public void setAsRingtoneNotificationSoundAndAlarmOnEachScreen() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Object[] s = SCREENS[i];
            Activity screen = open((Class<? extends Activity>) s[0]);
            int position = (Integer) s[1];
            // Every screen starts with neither grant, so its first request has to pass both steps.
            allowWriteSettings(false);
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The first sound (another one on each screen) goes through both grants: the
            // write-settings screen, then storage.
            int first = new int[]{3, 1, 2}[i];
            select(screen, first, position);
            // button1 is the dialog's positive button; pressing it is what leads to the
            // write-settings request checked next.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            host.settle();
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            allowWriteSettings(true);
            // The app op is allowed before the result arrives, as it would be after the user
            // allowed it on the system screen.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The permission is granted first, then the result is delivered, so the screen finds
            // storage granted and goes on to the service.
            screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            host.settle();
            // first - 1 turns the menu group into the index of TYPES and FLAGS.
            assertSoundSet(s, first - 1);
            // With both grants in place, the other two go straight to the service.
            for (int group = 1; group <= 3; group++) {
                if (group != first) {
                    select(screen, group, position);
                    host.settle();
                    assertSoundSet(s, group - 1);
                }
            }
        }
    }

    @Test
    public void refusalsAreToasted() {
        // Both grants are in place, so each toast can only come from the refusal being tested and
        // not from a permission step.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Object[] s : SCREENS) {
            Activity screen = open((Class<? extends Activity>) s[0]);
            // With no phone radio, the ringtone request (group 1) is refused with the Wi-Fi
            // message.
            shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            select(screen, 1, (Integer) s[1]);
            assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            // With storage removed, the notification sound (group 2) is refused, and the toast
            // names the sound type.
            select(screen, 2, (Integer) s[1]);
            assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
        // Audio474119's row 0 is a live stream, which is why SCREENS uses its row 1. Setting row 0
        // as the alarm is refused.
        Activity radio = open(Audio474119.class);
        select(radio, 3, 0);
        assertEquals(radio.getString(R.string.unable_to_set_live_stream, radio.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // None of the refusals started a service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    Activity open(Class<? extends Activity> cls) {
        // setup() takes the activity through create, start and resume before host.settle() is
        // called.
        Activity screen = Robolectric.buildActivity(cls).setup().get();
        host.settle();
        return screen;
    }

    /**
     * Makes a context menu choice: the group id selects the sound type and the item id carries the
     * row position.
     */
    static void select(Activity screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        item.setItemId(position);
        screen.onContextItemSelected(item);
    }

    void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies write settings for this app's uid, and MODE_ALLOWED grants them.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The sound of TYPES[i] is now the copy the service registered last, flagged for that type, with the track's bytes. */
    void assertSoundSet(Object[] s, int i) {
        String where = s[0] + " type " + TYPES[i];
        assertEquals(where, SetRingtoneService.RINGTONE_SET, replies.get(replies.size() - 1));
        // The provider numbers rows 1, 2, 3 in insert order, so the last row's id is rows.size();
        // after two inserts the default must be EXTERNAL_CONTENT_URI/2.
        ContentValues row = media.rows.get(media.rows.size() - 1);
        assertEquals(where, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.rows.size()),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[i]));
        for (int f = 0; f < FLAGS.length; f++) {
            // Only the flag of this type may be true; for i = 2 (alarm), IS_RINGTONE and
            // IS_NOTIFICATION must be false.
            assertEquals(where + " " + FLAGS[f], f == i, row.getAsBoolean(FLAGS[f]));
        }
        // The row's display name is the asset's file name, and the file written for the row must
        // hold the same non-zero number of bytes.
        File source = new File("src/main/assets/audio", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(where, source.length() > 0 && source.length() == media.file(media.rows.size()).length());
    }

    /** Stands in for Android's media provider: keeps each inserted row and a file for it. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * The row with id n is rows.get(n - 1).
         */
        final List<ContentValues> rows = new ArrayList<>();

        /**
         * Each row's content is kept in the cache directory as media-<id>.
         */
        File file(long id) {
            return new File(getContext().getCacheDir(), "media-" + id);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are copied, so later changes by the caller cannot change the stored row.
            rows.add(new ContentValues(values));
            // Ids start at 1: the first insert returns uri/1, which matches file(1) and getType's
            // n - 1 index.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Gives back the MIME type stored with the row, looked up by the id at the end of the
            // uri.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // MODE_CREATE is added so the first open of a row's file for writing creates it.
            return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
