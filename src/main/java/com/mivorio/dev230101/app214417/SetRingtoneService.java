package com.mivorio.dev230101.app214417;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@link IntentService} that makes a track's sound the default ringtone, notification sound or
 * alarm sound: it copies the sound into the public folder of that type (Ringtones, Notifications or
 * Alarms), adds the copy to the media store flagged with that type and sets it with
 * {@link RingtoneManager}. The outcome goes out as a local RINGTONE_SET broadcast with the new Uri,
 * or an ERROR broadcast with a message when the sound can't be read or written.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev230101.app214417.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev230101.app214417.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev230101.app214417.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        values.put(flag, true);
        Uri uri;
        try {
            InputStream in = openSound(item, folder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the public folder, and the
                // sound is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, fileName);
                dir.mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (IOException e) {
            broadcastError(e.toString());
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        Intent broadcast = new Intent("com.mivorio.dev230101.app214417.SetRingtoneService.RINGTONE_SET");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214417.extra.URI", uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Opens an asset from the playlist's folder, or the file the audio cache holds for a web
     * audio file.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isDownloaded(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        throw new FileNotFoundException(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent("com.mivorio.dev230101.app214417.SetRingtoneService.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214417.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
