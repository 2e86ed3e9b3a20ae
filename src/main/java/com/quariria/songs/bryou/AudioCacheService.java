/*
 * Keeps a map of cached audio items for one named file and runs downloads, saves and loads of that
 * map through separate worker services, reporting each outcome as a local broadcast. Requests come
 * in through onStartCommand actions or the bound AudioCacheApi methods. downloadItem takes a
 * download count and a foreground notification; the finishing broadcasts give the count back
 * through onDownloadFinished, which starts a save once the count reaches zero. The active map is
 * held in cache and also published in a static table keyed by file name. Three timestamps decide
 * whether a save is due, and three name fields keep one save and one load in flight per name.
 */
package com.quariria.songs.bryou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started Android service; the static map table and the per-instance cache field
 * together decide which map the API methods and receivers act on.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
   /**
    * Name of the file whose map is cache. Downloads are tagged with it, and the receivers compare
    * replies against it to tell the active map's replies from those of other maps.
    */
   String currentFile = "";

   /**
    * Wall-clock milliseconds of the last status change or completed load. It is compared with
    * lastSaveTime to decide whether the map needs saving.
    */
   private long lastChangeTime;
   /**
    * Set only when the saver confirms the save in flight. Example: a change at 1000 and a save
    * started at 1200 that succeeds give lastSaveTime 1200, so nothing is due; a change at 1250
    * during that save is still later than 1200, so a save is due again.
    */
   private long lastSaveTime;
   /**
    * When the save in flight started. A confirmed save covers the changes made up to then, so
    * lastSaveTime takes this value.
    */
   private long saveStartTime;

   /**
    * Lazily created and static, so it outlives any one service instance and is reached by the
    * static putCacheMap and getCacheMap. ConcurrentHashMap rejects null keys and values, which is
    * why both helpers check their arguments first.
    */
   private static Map<String, AudioCacheMap> cacheMaps;

   private NotificationCompat.Builder notificationBuilder;
   private NotificationManager notificationManager;

   /**
    * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences. An
    * empty name returns false; filename must not be null, because length() is called on it before
    * any check.
    */
   static boolean isMarkedNotFound(Context context, String filename)
   {
      if (filename.length() > 0)
      {
         SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

         if (prefs != null)
         {
            return prefs.getBoolean("notfound_" + filename, false);
         }
      }

      return false;
   }

   /**
    * Receivers for the four worker services. They are created and registered in onCreate only when
    * null, and unregistered and nulled in onDestroy, so each is registered at most once per
    * instance.
    */
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;

   /**
    * When set, it gets each status change after the STATUS_CHANGE broadcast has been sent.
    */
   private AudioCacheApi.StatusListener statusListener;

   LocalBroadcastManager broadcastManager;

   /**
    * Outstanding downloads holding the foreground notification. downloadItem raises it once per
    * call that passes the duplicate check, and onDownloadFinished lowers it and clamps it at zero.
    */
   private int activeDownloads;
   /**
    * URIs that are queued or downloading. It is null whenever empty, so every reader checks for
    * null.
    */
   private Set<String> pendingDownloads;

   /**
    * A load waiting for the current save to end. An empty string means none; loadFile clears it
    * when it starts that name.
    */
   private String pendingLoadName = "";
   /**
    * Name of the save in flight, or empty. A second save of the same name is dropped until the
    * saver reports back, and only replies for this name are acted on.
    */
   private String pendingSaveName;
   /**
    * Name of the load in flight, or empty. Starting a different name replaces it, so replies for
    * the earlier load no longer match.
    */
   private String loadingName;

   /**
    * Starts a save of the active map under currentFile only when a change is newer than the last
    * confirmed save.
    */
   private void saveIfModified()
   {
      if (hasUnsavedChanges())
      {
         startSaver(currentFile, cache);
      }
   }

   /**
    * The saver intent carries only the file name, so the map is placed in the static table under
    * that name before the service is started. A null or empty name, a null map, or a name already
    * being saved does nothing.
    */
   private void startSaver(String filename, AudioCacheMap cacheMap)
   {
      if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(pendingSaveName))
      {
         Intent saveIntent = new Intent(this, AudioCacheSaver.class);
         putCacheMap(filename, cacheMap);
         saveIntent.putExtra("com.quariria.songs.bryou.extra.FILENAME", filename);
         pendingSaveName = filename;
         // Recorded before the saver starts, so any change made after this instant stays newer
         // than the value lastSaveTime will take.
         saveStartTime = System.currentTimeMillis();

         // On Android O and later a service started this way must call startForeground soon after
         // it starts, or the system stops it.
         ContextCompat.startForegroundService(this, saveIntent);
      }
   }

   /**
    * Saves the active map under whatever name is passed, which need not be currentFile.
    */
   final void startSave(String filename)
   {
      startSaver(filename, cache);
   }

   /**
    * A null map removes the entry for filename. A null or empty name does nothing, and the table
    * is created on first use.
    */
   public static void putCacheMap(String filename, AudioCacheMap cacheMap)
   {
      if (filename != null && filename.length() > 0)
      {
         if (cacheMaps == null)
         {
            cacheMaps = new ConcurrentHashMap<>();
         }

         if (cacheMaps != null)
         {
            if (cacheMap != null)
            {
               cacheMaps.put(filename, cacheMap);
            }
            else
            {
               cacheMaps.remove(filename);
            }
         }
      }
   }

   /**
    * Returns null for a null or empty name, an unknown name, or before any map has been published.
    */
   public static AudioCacheMap getCacheMap(String filename)
   {
      if (filename != null && filename.length() > 0 && cacheMaps != null)
      {
         return cacheMaps.get(filename);
      }

      return null;
   }

   /**
    * Writes "notfound_" plus the name as true. apply() commits in the background, so a read
    * straight after comes from the in-memory preferences.
    */
   private static void markNotFound(Context context, String filename)
   {
      if (filename != null && filename.length() > 0)
      {
         SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putBoolean("notfound_" + filename, true);
               editor.apply();
            }
         }
      }
   }

   /**
    * Starts AudioCacheLoader for filename unless that same name is already loading. Replies come
    * back to AudioCacheLoaderReceiver, which clears loadingName.
    */
   final void loadFile(String filename)
   {
      if (filename != null && filename.length() > 0 && (!filename.equals(loadingName)))
      {
         Intent loadIntent = new Intent(this, AudioCacheLoader.class);

         loadIntent.putExtra("com.quariria.songs.bryou.extra.FILENAME", filename);
         loadingName = filename;

         startService(loadIntent);

         // The waiting load is being done now, so it is cleared to stop a finished save from
         // starting it a second time.
         if (filename.equals(pendingLoadName))
         {
            pendingLoadName = "";
         }
      }
   }

   /**
    * Makes filename's map the active one. With no published map, a fresh empty map is published
    * under the name and a load is started; the reply later calls this again with merge true. With
    * a published map, both listeners are attached, and when merge is true and the map differs from
    * the active one, mergeFrom is applied with the old active map before the switch.
    */
   final void setCurrentFile(String filename, boolean merge)
   {
      AudioCacheMap cacheMap = getCacheMap(filename);
      if (cacheMap == null)
      {
         // The new map gets the status listener here, so its changes stamp lastChangeTime and are
         // broadcast like any other change.
         cache = new AudioCacheMap(mapListener);
         cache.statusListener = broadcastStatusListener;
         putCacheMap(filename, cache);
         loadFile(filename);
      }
      else
      {
         cacheMap.mapListener = mapListener;
         cacheMap.statusListener = broadcastStatusListener;
         if (merge && cache != null && cacheMap != cache)
         {
            cacheMap.mergeFrom(cache);
         }

         cache = cacheMap;
      }
      currentFile = filename;
   }

   /**
    * Strictly greater, so a change stamped in the same millisecond the save started counts as
    * saved.
    */
   private boolean hasUnsavedChanges()
   {
      return lastChangeTime > lastSaveTime;
   }

   /**
    * This method and the API methods below delegate to the active map. After onDestroy, when cache
    * is null, they do nothing or return false, "" or CacheItem.empty().
    */
   public final void setItemProgress(String fromUri, int progress)
   {
      if (cache != null)
      {
         cache.setProgress(fromUri, progress);
      }
   }

   @Override
   public final void setItemStatus(String fromUri, CacheItem.Status status)
   {
      if (cache != null)
      {
         cache.setStatus(fromUri, status);
      }
   }


   @Override
   public final void setItemFlag(String fromUri, boolean flag)
   {
      if (cache != null)
      {
         cache.setFlag(fromUri, flag);
      }
   }

   @Override
   public final boolean isInCache(String fromUri)
   {
      if (cache != null)
      {
         return cache.isInCache(fromUri);
      }
      return false;
   }

   @Override
   public final String getCachePath(String fromUri)
   {
      if (cache != null)
      {
         return cache.getPath(fromUri);
      }
      return "";
   }

   @Override
   public final boolean hasEntry(String fromUri)
   {
      if (cache != null)
      {
         return cache.hasEntry(fromUri);
      }
      return false;
   }

   @Override
   public final CacheItem getCacheItem(String fromUri)
   {
      if (cache != null)
      {
         return cache.getItem(fromUri);
      }
      return CacheItem.empty();
   }

   /**
    * Works only while the network is reported connected and the entry is in the cache. It returns
    * true for any cached entry, even one with an empty path, which is left untouched. An existing
    * file is deleted asynchronously; success clears the flag, sets READY and broadcasts DELETED,
    * and failure broadcasts ERROR with the path.
    */
   @Override
   public final boolean deleteCached(final String name)
   {
      if (cache != null && name != null && name.length() > 0 && NetworkState.isConnected())
      {
         if (cache.isInCache(name))
         {
            final String path = cache.getPath(name);

            if (path != null && path.length() > 0)
            {
               if ((new File(path)).exists())
               {
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                  {
                     @Override
                     public void onResult(boolean result)
                     {
                        if (result)
                        {
                           cache.setFlag(name, false);
                           cache.setStatus(name, CacheItem.Status.READY);
                           broadcastDeleted(name, path);
                        }
                        else
                        {
                           broadcastError(name, getString(R.string.unable_to_delete_file, path));
                        }
                     }
                  });

                  task.execute(path);
                  // True means the delete was started, not that the file is gone; the outcome
                  // arrives in onResult.
                  return true;
               }
               else
               {
                  // The file is already gone, so the entry is reset right away and no DELETED
                  // broadcast is sent.
                  cache.setFlag(name, false);
                  cache.setStatus(name, CacheItem.Status.READY);
               }
            }

            return true;
         }
      }

      return false;
   }

   @Override
   public final boolean downloadFile(String fromUri)
   {
      // Plain download: no overwrite, no autoplay, no autoplay intent.
      return downloadItem(fromUri, false, false, null);
   }

   /**
    * Returns the part after the last '/' or, only when there is no '/', the last '\'. Examples:
    * "/a/b/song.mp3" gives "song.mp3", "C:\x\y.ogg" gives "y.ogg", "a/b\c" gives "b\c", a name
    * with neither separator is returned unchanged, and null gives "".
    */
   private static String baseName(String path)
   {
      if (path != null)
      {
         int pos = path.lastIndexOf('/');

         if (pos < 0)
         {
            pos = path.lastIndexOf('\\');
         }

         if (pos >= 0)
         {
            path = path.substring(pos + 1);
         }
      }
      else
      {
         path = "";
      }

      return path;
   }

   /**
    * Built once and reused, so progress updates change the same notification that startForeground
    * posted. It uses the "audio_cache" channel that onCreate creates on Android O and later.
    */
   private NotificationCompat.Builder getNotificationBuilder()
   {
      if (notificationBuilder == null)
      {
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
               .setContentTitle(getString(R.string.status_downloading))
               .setCategory(NotificationCompat.CATEGORY_SERVICE)
               .setSmallIcon(android.R.drawable.stat_sys_download)
               .setTicker("")
               .setOnlyAlertOnce(true)
               .setOngoing(true)
               .setShowWhen(false);
      }

      return notificationBuilder;
   }

   /**
    * A URI already pending returns true without taking a new count. Otherwise the count and the
    * foreground are taken before any check, so every later path must either leave a pending
    * download, whose end calls onDownloadFinished, or call onDownloadFinished itself.
    */
   @Override
   public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
   {
      if (isPendingDownload(fromUri))
      {
         return true;
      }

      NotificationCompat.Builder builder = getNotificationBuilder();
      // Clears the text left by earlier progress updates, which show a file's base name.
      Notification notification = builder.setContentText("").build();
      activeDownloads++;

      // Uses the same id on each call, so one ongoing notification covers all active downloads.
      startForeground(R.id.audio_download_notification, notification);

      if (cache != null && fromUri != null && fromUri.length() > 0)
      {
         // overwrite only skips this check. The downloader itself is still sent OVERWRITE false
         // below.
         if (!overwrite && cache.isInCache(fromUri))
         {
            String path = cache.getPath(fromUri);

            // An entry marked as cached whose file is missing falls through and is downloaded
            // again.
            if ((new File(path)).exists())
            {
               cache.setStatus(fromUri, CacheItem.Status.READY);

               Intent intent = new Intent();
               intent.setAction("com.quariria.songs.bryou.AudioCache.broadcast.ALREADY_IN_CACHE");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.quariria.songs.bryou.extra.FROM_URI", fromUri);
               intent.putExtra("com.quariria.songs.bryou.extra.TO_PATH", path);

               broadcastManager.sendBroadcast(intent);
               onDownloadFinished();
               return true;
            }
         }

         // When offline, or when the URI or map is missing, nothing is queued and the method
         // returns false through the code below.
         if (NetworkState.isConnected())
         {
            // Setting QUEUED also fires the status listener, which stamps lastChangeTime and
            // broadcasts STATUS_CHANGE.
            cache.setStatus(fromUri, CacheItem.Status.QUEUED);

            (new File(cache.getDirectory())).mkdirs();
            // The target path is made and stored in the entry first; TO_PATH is then read back
            // from the entry, so the downloader and the map name the same file.
            String pathname = cache.makePath(fromUri);

            cache.setPath(fromUri, pathname);

            Intent downloadIntent = new Intent(this, FileDownloader.class);

            downloadIntent.putExtra("com.quariria.songs.bryou.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.quariria.songs.bryou.extra.TO_PATH", cache.getPath(fromUri));
            downloadIntent.putExtra("com.quariria.songs.bryou.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.quariria.songs.bryou.extra.AUTOPLAY", autoplay);
            // Tags the download with the active file name. FileDownloaderReceiver compares it with
            // currentFile, and for a different name queues an update for that file's map instead.
            downloadIntent.putExtra("com.quariria.songs.bryou.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloadIntent.putExtra("com.quariria.songs.bryou.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null)
            {
               downloadIntent.putExtra("com.quariria.songs.bryou.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            downloadIntent.putExtra("com.quariria.songs.bryou.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            downloadIntent.putStringArrayListExtra("com.quariria.songs.bryou.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(downloadIntent);

            // Marked pending only after the downloader starts. This makes repeat calls return
            // early and lets the finishing receivers match the reply and release the count.
            addPendingDownload(fromUri);
            return true;
         }
      }
      // Nothing was queued: the count and the foreground taken above are given back.
      onDownloadFinished();
      return false;
   }

   /**
    * Null-safe for both the set and the URI.
    */
   final boolean isPendingDownload(String fromUri)
   {
      return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
   }

   final void addPendingDownload(String fromUri)
   {
      if (pendingDownloads == null)
      {
         // The set is created on first use; removePendingDownload drops it back to null once it
         // empties.
         pendingDownloads = new ArraySet<>();
      }
      pendingDownloads.add(fromUri);
   }

   final void removePendingDownload(String fromUri)
   {
      if (pendingDownloads != null)
      {
         pendingDownloads.remove(fromUri);

         if (pendingDownloads.isEmpty())
         {
            pendingDownloads = null;
         }
      }
   }

   /**
    * Example: with 2 active, one call leaves 1 and does nothing more; with 1 active the count
    * reaches 0, a save is started if anything changed, and the foreground notification is removed.
    * A call at 0 goes to -1 and is clamped back to 0.
    */
   final private void onDownloadFinished()
   {
      activeDownloads--;
      if (activeDownloads <= 0)
      {
         activeDownloads = 0;
         // Saving when the last download ends writes the map once for a batch instead of after
         // each file.
         saveIfModified();

         stopForeground(true);
      }
   }

   /**
    * This and the broadcast helpers below go through LocalBroadcastManager, so only receivers in
    * this process see them. Each intent carries CATEGORY_DEFAULT, so a listener's filter must list
    * that category to match, since every category of an intent must appear in the filter.
    */
   final void broadcastDownloaded(String fromUri, String toPath)
   {
      Intent intent = new Intent();
      intent.setAction("com.quariria.songs.bryou.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.quariria.songs.bryou.extra.FROM_URI", fromUri);
      intent.putExtra("com.quariria.songs.bryou.extra.TO_PATH", toPath);

      broadcastManager.sendBroadcast(intent);
   }

   final void broadcastLoaded(String filename)
   {
      Intent intent = new Intent();
      intent.setAction("com.quariria.songs.bryou.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.quariria.songs.bryou.extra.FILENAME", filename);

      broadcastManager.sendBroadcast(intent);
   }

   final void broadcastDeleted(String fromUri, String toPath)
   {
      Intent intent = new Intent();
      intent.setAction("com.quariria.songs.bryou.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.quariria.songs.bryou.extra.FROM_URI", fromUri);
      intent.putExtra("com.quariria.songs.bryou.extra.TO_PATH", toPath);

      broadcastManager.sendBroadcast(intent);
   }

   final void broadcastCancelled(String filename)
   {
      Intent intent = new Intent();
      intent.setAction("com.quariria.songs.bryou.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.quariria.songs.bryou.extra.FILENAME", filename);

      broadcastManager.sendBroadcast(intent);
   }

   /**
    * The URI goes in the FILE extra, the same key STATUS_CHANGE uses for the item.
    */
   final void broadcastError(String fromUri, String message)
   {
      Intent intent = new Intent();
      intent.setAction("com.quariria.songs.bryou.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.quariria.songs.bryou.extra.ERROR_MESSAGE", message);
      intent.putExtra("com.quariria.songs.bryou.extra.FILE", fromUri);

      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Same ERROR action, with an empty FILE and no message. It is used for save errors and for
    * loads that fail or find no file.
    */
   final void broadcastEmptyError()
   {
      Intent intent = new Intent();
      intent.setAction("com.quariria.songs.bryou.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.quariria.songs.bryou.extra.FILE", "");

      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Hands a finished download that belongs to another file's map to AudioCacheUpdater. An empty
    * or null file name, URI or path does nothing. The downloader's extras, including AUTOPLAY and
    * AUTOPLAY_INTENT, are copied first and then the file name, key and path are written, so those
    * three explicit values win.
    */
   static private void queueUpdate(AudioCacheService service, String filename, String fromUri, String pathname, Intent finishedIntent)
   {
      if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && pathname != null && !pathname.isEmpty())
      {
         Intent updateIntent = new Intent("com.quariria.songs.bryou.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);
         if (finishedIntent != null)
         {
            updateIntent.putExtras(finishedIntent.getExtras());
         }
         updateIntent.putExtra("com.quariria.songs.bryou.extra.AUDIO_CACHE_FILENAME", filename);
         updateIntent.putExtra("com.quariria.songs.bryou.extra.KEY", fromUri);
         updateIntent.putExtra("com.quariria.songs.bryou.extra.PATH", pathname);

         ContextCompat.startForegroundService(service, updateIntent);
      }
   }

   /**
    * Reports deletes that the map carries out itself, as DELETED on success or as ERROR naming the
    * path on failure.
    */
   private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
   {
      @Override
      public void onFileDeleted(String fromUri, String pathname, boolean result)
      {
         if (result)
         {
            broadcastDeleted(fromUri, pathname);
         }
         else
         {
            broadcastError(fromUri, getString(R.string.unable_to_delete_file, pathname));
         }
      }
   };

   /**
    * Field initializers run in textual order, so mapListener must stay declared above this line or
    * the map would receive null. onCreate attaches the status listener.
    */
   AudioCacheMap cache = new AudioCacheMap(mapListener);

   /**
    * Every status change stamps lastChangeTime, which makes the map due for saving. It then
    * broadcasts STATUS_CHANGE with the status enum's name and forwards the change to
    * statusListener.
    */
   private AudioCacheApi.StatusListener broadcastStatusListener = new AudioCacheApi.StatusListener()
   {
      @Override
      public void onStatusChanged(String key, CacheItem.Status status)
      {
         lastChangeTime = System.currentTimeMillis();

         Intent intent = new Intent();
         intent.setAction("com.quariria.songs.bryou.AudioCache.broadcast.STATUS_CHANGE");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra("com.quariria.songs.bryou.extra.STATUS", status.name());
         intent.putExtra("com.quariria.songs.bryou.extra.FILE", key);

         broadcastManager.sendBroadcast(intent);

         if (statusListener != null)
         {
            statusListener.onStatusChanged(key, status);
         }
      }
   };

   /**
    * A new binder is returned on each bind, wrapping this service instance.
    */
   @Override
   public IBinder onBind(Intent intent)
   {
      return new ServiceBinder<>(this);
   }

   /**
    * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
    * later.
    */
   @Override
   public boolean onUnbind(Intent intent)
   {
      // Called when all clients have unbound from the service.
      return true;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Called by the system when the service is first created. *Not* called if the service
      // is already running.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

      // Notification channels exist only from Android O on; the notification builder names this
      // channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         NotificationChannel channel = new NotificationChannel(
               "audio_cache",
               getString(R.string.audio_manager_notification_channel),
               NotificationManager.IMPORTANCE_LOW);
         // Hidden on the lock screen, low importance, with no badge, lights or vibration for the
         // ongoing download notification.
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);

         notificationManager.createNotificationChannel(channel);
      }

      // A missing map, or the shared EMPTY map, is replaced with a fresh one before the status
      // listener is attached.
      if (cache == null || cache == AudioCacheMap.EMPTY)
      {
         cache = new AudioCacheMap(mapListener);
      }

      cache.statusListener = broadcastStatusListener;

      // Each receiver listens for one worker service's result actions. The null check keeps a
      // receiver from being registered twice.
      if (downloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.quariria.songs.bryou.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.quariria.songs.bryou.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.quariria.songs.bryou.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.quariria.songs.bryou.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.quariria.songs.bryou.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         downloaderReceiver = new FileDownloaderReceiver();

         if (downloaderReceiver != null)
         {
            broadcastManager.registerReceiver(downloaderReceiver, filter);
         }
      }

      if (saverReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.quariria.songs.bryou.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.quariria.songs.bryou.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.quariria.songs.bryou.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null)
         {
            broadcastManager.registerReceiver(saverReceiver, filter);

            // pendingSaveName starts as null; it is set to "" once replies can be received.
            pendingSaveName = "";
         }
      }

      if (loaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.quariria.songs.bryou.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.quariria.songs.bryou.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.quariria.songs.bryou.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.quariria.songs.bryou.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         loaderReceiver = new AudioCacheLoaderReceiver();

         if (loaderReceiver != null)
         {
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingName = "";
         }
      }

      if (updaterReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.quariria.songs.bryou.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.quariria.songs.bryou.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.quariria.songs.bryou.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         updaterReceiver = new AudioCacheUpdaterReceiver();

         if (updaterReceiver != null)
         {
            broadcastManager.registerReceiver(updaterReceiver, filter);
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Called by the system every time a client explicitly starts the service by calling
      // {@link android.content.Context#startService}, providing the arguments it supplied and a
      // unique integer token representing the start request. Do not call this method directly.
      String action = intent.getAction();

      if (action.equals("com.quariria.songs.bryou.AudioCache.action.START"))
      {
         // Do nothing.
      }
      else if (action.equals("com.quariria.songs.bryou.AudioCache.action.SAVE_CACHE"))
      {
         String filename = intent.getStringExtra("com.quariria.songs.bryou.extra.FILENAME");

         // A missing or empty FILENAME falls back to currentFile when there is one.
         if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
         {
            filename = currentFile;
         }

         // With ONLY_IF_CHANGED true, the save runs only while a change is newer than the last
         // confirmed save.
         boolean onlyIfChanged = intent.getBooleanExtra("com.quariria.songs.bryou.extra.ONLY_IF_CHANGED", false);

         if (!onlyIfChanged || hasUnsavedChanges())
         {
            startSave(filename);
         }
      }
      else if (action.equals("com.quariria.songs.bryou.AudioCache.action.LOAD_CACHE"))
      {
         String filename = intent.getStringExtra("com.quariria.songs.bryou.extra.FILENAME");

         // Same fallback as for saves; loadFile itself ignores an empty name.
         if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
         {
            filename = currentFile;
         }

         loadFile(filename);
      }
      else if (action.equals("com.quariria.songs.bryou.AudioCache.action.SET_ITEM"))
      {
         // Not handled.
      }
      else if (action.equals("com.quariria.songs.bryou.AudioCache.action.DOWNLOAD"))
      {
         String fromUri = intent.getStringExtra("com.quariria.songs.bryou.extra.FROM_URI");

         boolean overwrite = intent.getBooleanExtra("com.quariria.songs.bryou.extra.OVERWRITE", false);
         boolean autoplay = intent.getBooleanExtra("com.quariria.songs.bryou.extra.AUTOPLAY", false);
         PendingIntent autoplayIntent = intent.getParcelableExtra("com.quariria.songs.bryou.extra.AUTOPLAY_INTENT");

         downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
      }
      else if (action.equals("com.quariria.songs.bryou.AudioCache.action.DELETE"))
      {
         String fromUri = intent.getStringExtra("com.quariria.songs.bryou.extra.FROM_URI");

         deleteCached(fromUri);
      }
      // After the process is killed the system does not recreate the service until a new start
      // request arrives.
      return START_NOT_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      // This is called if the service is currently running and the user has removed a task
      // that comes from the service's application.
      super.onTaskRemoved(rootIntent);
   }

   @Override
   public void onDestroy()
   {
      // Called by the system to notify a Service that it is no longer used and is being removed.
      if (downloaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }

      if (saverReceiver != null)
      {
         broadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;

         pendingSaveName = "";
      }

      if (loaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;

         loadingName = "";
      }

      if (updaterReceiver != null)
      {
         broadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }

      // Must run before cache is cleared, because the save reads the active map and currentFile.
      saveIfModified();

      // The map stays in the static table after this, so its listeners are detached to stop it
      // calling back into this destroyed instance.
      if (cache != null)
      {
         cache.statusListener = null;
         cache.mapListener = null;
      }
      // From here on the API methods return their defaults.
      cache = null;

      super.onDestroy();
   }

   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
      // Called by the system when an application needs to reduce its overall memory usage.
   }

   /**
    * Acts only on replies for pendingSaveName. Every outcome clears that name and starts any load
    * that was waiting. Only SAVED moves lastSaveTime; after a cancel or error the changes still
    * count as unsaved, so the next saveIfModified tries again.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.quariria.songs.bryou.AudioCacheSaver.broadcast.SAVED".equals(action))
         {
            String filename = intent.getStringExtra("com.quariria.songs.bryou.extra.FILENAME");

            if (filename != null && filename.equals(pendingSaveName))
            {
               // Adopts the start time, not now: changes made while the save ran stay newer and
               // keep a save due.
               lastSaveTime = saveStartTime;

               Intent savedIntent = new Intent();
               savedIntent.setAction("com.quariria.songs.bryou.AudioCache.broadcast.SAVED");
               savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               savedIntent.putExtra("com.quariria.songs.bryou.extra.FILENAME", filename);
               broadcastManager.sendBroadcast(savedIntent);

               pendingSaveName = "";

               // A load deferred behind this save is started now that the save is done.
               if (pendingLoadName != null && pendingLoadName.length() > 0)
               {
                  loadFile(pendingLoadName);
                  pendingLoadName = "";
               }
            }
         }
         else if ("com.quariria.songs.bryou.AudioCacheSaver.broadcast.CANCELLED".equals(action))
         {
            String filename = intent.getStringExtra("com.quariria.songs.bryou.extra.FILENAME");

            if (filename != null && filename.equals(pendingSaveName))
            {
               broadcastCancelled(filename);

               pendingSaveName = "";

               if (pendingLoadName != null && pendingLoadName.length() > 0)
               {
                  loadFile(pendingLoadName);
                  pendingLoadName = "";
               }
            }
         }
         else if ("com.quariria.songs.bryou.AudioCacheSaver.broadcast.ERROR".equals(action))
         {
            String filename = intent.getStringExtra("com.quariria.songs.bryou.extra.FILENAME");

            if (filename != null && filename.equals(pendingSaveName))
            {
               broadcastEmptyError();
               pendingSaveName = "";

               if (pendingLoadName != null && pendingLoadName.length() > 0)
               {
                  loadFile(pendingLoadName);
                  pendingLoadName = "";
               }
            }
         }
      }
   }

   /**
    * Merges another file's loaded map into the active one. The map published under sourceName
    * absorbs the active map through mergeFrom and becomes the active map under currentFile. The
    * source's private stored file is then deleted in the background, its name is marked not found,
    * and its table entry is removed. It returns false when the name is empty, equals currentFile,
    * or has no published map.
    */
   private boolean mergeCache(final String sourceName)
   {
      if (sourceName != null && sourceName.length() > 0 && !sourceName.equals(currentFile))
      {
         AudioCacheMap cacheMap = getCacheMap(sourceName);

         if (cacheMap != null)
         {
            cacheMap.mapListener = mapListener;
            cacheMap.statusListener = broadcastStatusListener;
            if (cacheMap != cache && cache != null)
            {
               cacheMap.mergeFrom(cache);
            }

            cache = cacheMap;
            putCacheMap(currentFile, cache);

            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = getFileStreamPath(sourceName);
            final String filepath = file.getAbsolutePath();

            if (file.exists())
            {
               // The delete result is not used; the name is marked not found whether or not the
               // delete succeeds.
               FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
               {
                  @Override
                  public void onResult(boolean result)
                  {
                  }
               });

               task.execute(filepath);
            }

            AudioCacheService.markNotFound(AudioCacheService.this, sourceName);

            if (sourceName != null && sourceName.length() > 0 && cacheMaps != null)
            {
               cacheMaps.remove(sourceName);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * A normal LOADED is acted on only when it names currentFile; a reply for a file that is no
    * longer current is dropped. Replies flagged MERGE_AND_DELETE go through mergeCache, or
    * markNotFound when the source is missing, and raise no error broadcast.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.quariria.songs.bryou.AudioCacheLoader.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra("com.quariria.songs.bryou.extra.FILENAME");

            if (filename != null && filename.length() > 0)
            {
               if (intent.getBooleanExtra("com.quariria.songs.bryou.extra.MERGE_AND_DELETE", false))
               {
                  if (mergeCache(filename))
                  {
                     // Stamping the change makes the merged map count as unsaved, so the next
                     // saveIfModified writes it under currentFile.
                     lastChangeTime = System.currentTimeMillis();
                     broadcastLoaded(filename);
                  }
               }
               else
               {
                  if (filename.equals(currentFile))
                  {
                     // merge is true, so entries already in the active map are combined with the
                     // loaded map instead of being dropped.
                     setCurrentFile(filename, true);

                     if (filename.equals(pendingLoadName))
                     {
                        pendingLoadName = "";
                     }

                     // Marks the freshly loaded map as changed, so it is due for saving.
                     lastChangeTime = System.currentTimeMillis();
                     broadcastLoaded(filename);
                     loadingName = "";
                  }
               }
            }
         }
         else if ("com.quariria.songs.bryou.AudioCacheLoader.broadcast.CANCELLED".equals(action))
         {
            String filename = intent.getStringExtra("com.quariria.songs.bryou.extra.FILENAME");

            // Only the reply for the load in flight is reported; a stale name is ignored.
            if (filename != null && filename.equals(loadingName))
            {
               broadcastCancelled(filename);
               loadingName = "";
            }
         }
         else if ("com.quariria.songs.bryou.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
         {
            String filename = intent.getStringExtra("com.quariria.songs.bryou.extra.FILENAME");

            if (intent.getBooleanExtra("com.quariria.songs.bryou.extra.MERGE_AND_DELETE", false))
            {
               // The named source has no stored map, so it is marked; isMarkedNotFound reports it
               // from then on.
               markNotFound(AudioCacheService.this, filename);
            }
            else
            {
               if (filename != null && filename.equals(loadingName))
               {
                  broadcastEmptyError();
                  loadingName = "";
               }
            }
         }
         else if ("com.quariria.songs.bryou.AudioCacheLoader.broadcast.ERROR".equals(action))
         {
            String filename = intent.getStringExtra("com.quariria.songs.bryou.extra.FILENAME");
            if (!intent.getBooleanExtra("com.quariria.songs.bryou.extra.MERGE_AND_DELETE", false))
            {
               if (filename != null && filename.equals(loadingName))
               {
                  broadcastEmptyError();
                  loadingName = "";
               }
            }
         }
      }
   }

   /**
    * Handles results of updates queued for maps other than the active one. On SAVED it sends any
    * autoplay intent and broadcasts DOWNLOADED. The download count is given back only when the key
    * is still pending, so a download already released by FileDownloaderReceiver is not counted
    * twice. Cancel and error send no broadcast.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.quariria.songs.bryou.AudioCacheUpdater.broadcast.SAVED".equals(action))
         {
            String key = intent.getStringExtra("com.quariria.songs.bryou.extra.KEY");

            if (key != null && key.length() > 0)
            {
               String pathname = intent.getStringExtra("com.quariria.songs.bryou.extra.PATH");

               if (intent.getBooleanExtra("com.quariria.songs.bryou.extra.AUTOPLAY", false))
               {
                  PendingIntent autoplayIntent = intent.getParcelableExtra("com.quariria.songs.bryou.extra.AUTOPLAY_INTENT");

                  if (autoplayIntent != null)
                  {
                     try
                     {
                        // A cancelled PendingIntent is skipped, and the download is still
                        // reported.
                        autoplayIntent.send();
                     }
                     catch (PendingIntent.CanceledException ignored)
                     {
                     }
                  }
               }
               if (isPendingDownload(key))
               {
                  removePendingDownload(key);
                  broadcastDownloaded(key, pathname);
                  onDownloadFinished();
               }
               else
               {
                  broadcastDownloaded(key, pathname);
               }
            }
         }
         else if ("com.quariria.songs.bryou.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
         {
            String key = intent.getStringExtra("com.quariria.songs.bryou.extra.KEY");

            if (key != null && key.length() > 0 && isPendingDownload(key))
            {
               removePendingDownload(key);
               onDownloadFinished();
            }
         }
         else if ("com.quariria.songs.bryou.AudioCacheUpdater.broadcast.ERROR".equals(action))
         {
            String key = intent.getStringExtra("com.quariria.songs.bryou.extra.KEY");

            if (key != null && key.length() > 0 && isPendingDownload(key))
            {
               removePendingDownload(key);
               onDownloadFinished();
            }
         }
      }
   }

   /**
    * Handles the downloader's broadcasts. isCurrent is worked out once from the file name tag; a
    * reply is acted on for the active map when it is current or when the map already has that URI.
    * cache is used without a null check; this holds because onDestroy unregisters this receiver
    * before clearing cache.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         String filename = intent.getStringExtra("com.quariria.songs.bryou.extra.AUDIO_CACHE_FILENAME");
         boolean isCurrent = (filename != null && filename.equals(currentFile));

         if ("com.quariria.songs.bryou.FileDownloader.broadcast.DOWNLOADING".equals(action))
         {
            String fromUri = intent.getStringExtra("com.quariria.songs.bryou.extra.FROM_URI");

            // Only replies for the active file, or for URIs the active map holds, change its
            // state.
            if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasEntry(fromUri)))
            {
               String toPath = intent.getStringExtra("com.quariria.songs.bryou.extra.TO_PATH");
               cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

               // Also marks downloads that were not started through downloadItem, so their finish
               // later releases the count; a URI already in the set is not added twice.
               addPendingDownload(fromUri);

               Intent downloadingIntent = new Intent();
               downloadingIntent.setAction("com.quariria.songs.bryou.AudioCache.broadcast.DOWNLOADING");
               downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
               downloadingIntent.putExtra("com.quariria.songs.bryou.extra.FROM_URI", fromUri);
               downloadingIntent.putExtra("com.quariria.songs.bryou.extra.TO_PATH", toPath);
               broadcastManager.sendBroadcast(downloadingIntent);
            }
         }

         // This is a separate if rather than else-if; that is harmless because each intent carries
         // only one action.
         if ("com.quariria.songs.bryou.FileDownloader.broadcast.DOWNLOADED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.quariria.songs.bryou.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0)
            {
               if (isCurrent || cache.hasEntry(fromUri))
               {
                  String toPath = intent.getStringExtra("com.quariria.songs.bryou.extra.TO_PATH");
                  cache.setFlag(fromUri, true);
                  // The flag is set before the status, so listeners of the DOWNLOADED status
                  // already see the item flagged.
                  cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                  if (intent.getBooleanExtra("com.quariria.songs.bryou.extra.AUTOPLAY", false))
                  {
                     PendingIntent autoplayIntent = intent.getParcelableExtra("com.quariria.songs.bryou.extra.AUTOPLAY_INTENT");

                     if (autoplayIntent != null)
                     {
                        try
                        {
                           autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignored)
                        {
                        }
                     }
                  }

                  // Worked out before removePendingDownload, which would make isPendingDownload
                  // return false. A download tagged with the active file releases the count even
                  // when it is not pending.
                  boolean decrementDownloads = isCurrent || isPendingDownload(fromUri);

                  removePendingDownload(fromUri);
                  broadcastDownloaded(fromUri, toPath);

                  if (decrementDownloads)
                  {
                     onDownloadFinished();
                  }
               }

               // A download tagged with another file is handed to queueUpdate, even when the
               // active map also has the entry, so that file's stored map is updated too.
               if (!isCurrent)
               {
                  String pathname = intent.getStringExtra("com.quariria.songs.bryou.extra.TO_PATH");

                  queueUpdate(AudioCacheService.this, filename, fromUri, pathname, intent);
               }
            }
         }
         else if ("com.quariria.songs.bryou.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String fromUri = intent.getStringExtra("com.quariria.songs.bryou.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasEntry(fromUri)))
            {
               // Missing extras default to 0. The notification reuses the foreground id, so the
               // one ongoing notification shows the file's base name and a determinate bar.
               long progressBytes = intent.getLongExtra("com.quariria.songs.bryou.extra.PROGRESS_BYTES", 0);
               long totalBytes = intent.getLongExtra("com.quariria.songs.bryou.extra.TOTAL_BYTES", 0);
               String toPath = intent.getStringExtra("com.quariria.songs.bryou.extra.TO_PATH");
               String name = (toPath != null ? baseName(toPath) : "");

               Notification notification = getNotificationBuilder().setContentText(name).setProgress((int)totalBytes, (int)progressBytes, false).build();
               notificationManager.notify(R.id.audio_download_notification, notification);
            }
         }
         else if ("com.quariria.songs.bryou.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.quariria.songs.bryou.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasEntry(fromUri)))
            {
               // The status becomes CANCELLED, but the count is released only for the active file
               // or a pending URI, matching the DOWNLOADED case.
               cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

               if (isCurrent || isPendingDownload(fromUri))
               {
                  removePendingDownload(fromUri);
                  onDownloadFinished();
               }
            }
         }
         else if ("com.quariria.songs.bryou.FileDownloader.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra("com.quariria.songs.bryou.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasEntry(fromUri)))
            {
               cache.setStatus(fromUri, CacheItem.Status.ERROR);

               String message = intent.getStringExtra("com.quariria.songs.bryou.extra.ERROR_MESSAGE");

               // A non-empty downloader message is passed on with the URI; otherwise the empty
               // ERROR broadcast is sent.
               if (message != null && message.length() > 0)
               {
                  Intent errorIntent = new Intent();
                  errorIntent.setAction("com.quariria.songs.bryou.AudioCache.broadcast.ERROR");
                  errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  errorIntent.putExtra("com.quariria.songs.bryou.extra.ERROR_MESSAGE", message);
                  errorIntent.putExtra("com.quariria.songs.bryou.extra.FILE", fromUri);
                  broadcastManager.sendBroadcast(errorIntent);
               }
               else
               {
                  broadcastEmptyError();
               }

               // Released on the same terms as a cancel, so each pending download gives back its
               // count once.
               if (isCurrent || isPendingDownload(fromUri))
               {
                  removePendingDownload(fromUri);
                  onDownloadFinished();
               }
            }
         }
      }
   }
}
