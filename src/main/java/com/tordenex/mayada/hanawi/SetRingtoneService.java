package com.tordenex.mayada.hanawi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder for its sound type on external storage, records the copy
 * in the media store and makes it the default ringtone, notification sound or alarm sound. It
 * broadcasts RINGTONE_SET when done and ERROR when the copy, the record or the settings write
 * fails.
 */
public class SetRingtoneService extends IntentService {

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(
                "com.tordenex.mayada.hanawi.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra(
                "com.tordenex.mayada.hanawi.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.tordenex.mayada.hanawi.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        if (item != null && item.uri != null) {
            File file = copyToPublicFolder(item, folder, type);
            if (file != null) {
                set = setAsDefault(file, item.title, type);
            }
        }
        Intent result = new Intent(set
                ? "com.tordenex.mayada.hanawi.SetRingtoneService.RINGTONE_SET"
                : "com.tordenex.mayada.hanawi.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into Ringtones, Notifications or Alarms under the name of its file.
     *
     * @return the copy, or null when the track could not be read or written
     */
    private File copyToPublicFolder(AudioItem item, String folder, int type) {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, name != null ? name : item.title);
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            if (item.isAsset()) {
                // Bundled tracks sit in the playlist's audio folder, as the activity opens them.
                in = getAssets().open(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
            } else if (item.isShareable()) {
                connection = (HttpURLConnection)new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() / 100 != 2) {
                    return null;
                }
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(AudioItem.normalizeUri(item.uri));
            }
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A partial copy is not kept.
                file.delete();
                throw e;
            }
            return file;
        } catch (IOException e) {
            // missing track, unreachable address, no room on the storage
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // the copy is done or dropped already
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Records the copy in the media store, flagged for its type only, and makes it the default.
     */
    private boolean setAsDefault(File file, String title, int type) {
        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A record of an earlier copy at the same path would block the new one.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                new String[] {path});
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            return false;
        }
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (SecurityException e) {
            // the right to change system settings was withdrawn meanwhile
            return false;
        }
    }
}
