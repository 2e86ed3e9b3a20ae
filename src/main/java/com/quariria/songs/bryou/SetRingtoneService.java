/*
 * Runs each request on the IntentService worker thread. It reads the track, asset folder and sound
 * type from the intent's extras, streams the audio from the app's assets or from the track's URL
 * into the public folder, registers the copy in the media store and makes the new entry the system
 * default for that type. The reply starts as ERROR and becomes RINGTONE_SET only once every step
 * has passed, and it is sent by local broadcast either way.
 */
package com.quariria.songs.bryou;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it to the shared
 * folder for that kind of sound, adds it to the media store as one, and sets it as the default.
 * Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and reply action is this prefix plus a name, for example PREFIX + "URI".
     */
    private static final String PREFIX = "com.quariria.songs.bryou.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the track is made the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(PREFIX + "ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Any type other than ringtone or notification is stored in the alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The file name is what follows the last '/' of the uri: "songs/intro.mp3" gives
            // "intro.mp3", and a uri with no '/' gives index -1 + 1 = 0, the whole uri. A file of
            // that name already there is overwritten.
            File target = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));
            // Only used for asset tracks: folder "audio" and uri "intro.mp3" give
            // "audio/intro.mp3"; a null or empty folder opens the uri alone.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            copy(item.isLocal() ? getAssets().open(path) : new URL(item.uri).openStream(), target);

            String mimeType = URLConnection.guessContentTypeFromName(target.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            // A failed insert is turned into an IOException carrying the file's path, so it ends
            // in the ERROR reply like a failed copy.
            if (uri == null) {
                throw new IOException(target.getAbsolutePath());
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The action is changed only here, after the default has been set, so any exception
            // before this point leaves the reply as ERROR.
            reply.setAction(PREFIX + "RINGTONE_SET");
            reply.putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException e) {
            // IOException and SecurityException are the two types turned into an ERROR reply with
            // their message.
            reply.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        } catch (SecurityException e) {
            reply.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[16384];
            // Copies in 16 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed whether or not the copy failed; the input stream opened by
            // the caller is closed here.
            out.close();
            in.close();
        }
    }
}
