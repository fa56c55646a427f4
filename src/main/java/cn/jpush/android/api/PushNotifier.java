/*
 * Posts, tracks and cancels Android status-bar notifications built from push messages.
 * showNotification moves work off the service's main thread, and dispatchNotification then loads
 * resources and downloads images. For big-picture styles it broadcasts the message; otherwise it
 * calls postNotification. postNotification either uses a registered notification builder and sends
 * a follow-up custom-message broadcast, or builds the notification itself through
 * buildNotification, possibly starting a download with progress. Notification ids come from
 * generateId, and ids of builder-posted notifications go into a shared queue that cancelQueued
 * drains and postNotification trims to a stored maximum.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.AppGlobals;
import cn.jpush.android.data.CustomMessage;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.DeviceUtils;
import cn.jpush.android.util.FileVerifier;
import cn.jpush.android.util.HttpClientUtil;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PathUtil;
import cn.jpush.android.util.PreferenceUtil;
import cn.jpush.android.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.Adler32;

/**
 * Holds only static members, so all state is the shared id queue and the string table set up in
 * the static initializer.
 */
public final class PushNotifier
{
  /**
   * Ids of notifications posted through the builder path, oldest first. It is touched from caller
   * threads and from the worker threads started by showNotification, hence the concurrent queue.
   * Duplicates and type-1 notifications are never added.
   */
  private static Queue<Integer> notificationIds;
  /**
   * Decoded constants (41 entries) read by fixed index as intent actions, extra keys, service
   * names and resource names throughout the class.
   */
  private static final String[] strings;

  /**
   * Polls until the queue is empty and cancels each id in turn. Ids offered by another thread
   * during the drain may be cancelled as well.
   */
  public static void cancelQueued(Context context)
  {
    while (true)
    {
      Integer queuedId = notificationIds.poll();
      if (queuedId == null)
        break;
      cancelNotification(context, queuedId.intValue());
    }
  }

  public static void cancelNotification(Context context, int notificationId)
  {
    new StringBuilder(strings[28]).append(notificationId).toString();
    Logger.debug();
    Context localContext = context;
    // A null context falls back to the application-wide context, which must already be set when
    // this runs.
    if (context == null)
      localContext = AppGlobals.appContext;
    ((NotificationManager)localContext.getSystemService(strings[4])).cancel(notificationId);
  }

  /**
   * Recomputes the id with getNotificationId, so index must match the one used when posting;
   * postNotification always uses 0.
   */
  public static void cancelMessageNotification(Context context, PushMessage message, int index)
  {
    new StringBuilder(strings[20]).append(message.messageId).toString();
    Logger.debug();
    Context localContext = context;
    if (context == null)
      localContext = AppGlobals.appContext;
    ((NotificationManager)localContext.getSystemService(strings[4])).cancel(getNotificationId(message, index));
  }

  public static void cancelByKey(Context context, String key)
  {
    new StringBuilder(strings[23]).append(key).toString();
    Logger.debug();
    Context localContext = context;
    if (context == null)
      localContext = AppGlobals.appContext;
    NotificationManager notificationManager = (NotificationManager)localContext.getSystemService(strings[4]);
    // Cancels the ids for index 0 and 1. For a numeric key both calls use the same id, because
    // generateId ignores index in that case.
    notificationManager.cancel(generateId(key, 0));
    notificationManager.cancel(generateId(key, 1));
  }

  /**
   * Returns the notification, or null when an image path is set but the image cannot be decoded,
   * the layout or image-view resources are missing, or any exception occurs. When useAppIcon is
   * true the app's own icon is tried first, with getIconResId as the fallback.
   */
  public static Notification buildNotification(Context context, int requestCode, Intent intent, PushMessage message, boolean useAppIcon, boolean asBroadcast)
  {
    int icon;
    if (useAppIcon)
    {
      Logger.debug();
      icon = -1;
      try
      {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_GIDS);
        icon = packageInfo.applicationInfo.icon;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        Logger.warnTrace();
      }
    }
    else
    {
      icon = -1;
    }
    if (icon < 0)
      icon = getIconResId(message.iconType);
    Notification notification = new Notification();
    notification.when = System.currentTimeMillis();
    notification.icon = icon;
    notification.tickerText = message.content;
    notification.flags = getFlags(message.clearMode);
    // Maps alertType to the default alerts: 0 to all, 1 to sound, 2 to vibrate, and 3 or any other
    // value to lights only.
    switch (message.alertType)
    {
    default:
      notification.defaults = Notification.DEFAULT_LIGHTS;
      break;
    case 0:
      notification.defaults = Notification.DEFAULT_ALL;
      break;
    case 1:
      notification.defaults = Notification.DEFAULT_SOUND;
      break;
    case 3:
      notification.defaults = Notification.DEFAULT_LIGHTS;
      break;
    case 2:
      notification.defaults = Notification.DEFAULT_VIBRATE;
      break;
    }
    // SDK messages ignore alertType and always get sound plus vibration. The alerts are cleared
    // entirely when the device is inside the time range checked by DeviceUtils.
    if (message.isSdkMessage)
    {
      notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
      if (DeviceUtils.isInTimeRange(context))
        notification.defaults = 0;
    }
    PendingIntent pendingIntent;
    // FLAG_UPDATE_CURRENT makes a later notification with the same request code and an equivalent
    // intent replace the extras of the existing PendingIntent, not create a second one.
    if (asBroadcast)
      pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    else
      pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // With no image, the standard layout is used with title and content.
    if (StringUtil.isEmpty(message.imagePath))
    {
      notification.setLatestEventInfo(context, message.title, message.content, pendingIntent);
      return notification;
    }
    try
    {
      Bitmap bitmap = BitmapFactory.decodeFile(message.imagePath);
      if (bitmap == null)
      {
        Logger.warn();
        return null;
      }
      // Custom image layout: both resource ids are found by reflection through getResourceIds and
      // must be positive, otherwise null is returned.
      Integer imageViewId = getResourceIds(strings[30], new String[] { strings[33] }).get(strings[33]);
      Integer layoutId = getResourceIds(strings[32], new String[] { strings[31] }).get(strings[31]);
      if ((imageViewId != null) && (layoutId != null) && (imageViewId.intValue() > 0) && (layoutId.intValue() > 0))
      {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId.intValue());
        remoteViews.setImageViewBitmap(imageViewId.intValue(), bitmap);
        notification.contentView = remoteViews;
        notification.contentIntent = pendingIntent;
        return notification;
      }
      Logger.warn();
      return null;
    }
    catch (Exception e)
    {
      Logger.errorTrace();
    }
    return null;
  }

  public static void showNotification(Context context, PushMessage message)
  {
    // Downloads below must not block the service's main thread, so on that thread the message is
    // handed to a NotificationTask on a new thread. Any other thread runs it inline.
    if (Thread.currentThread().getId() == PushService.mainThreadId)
    {
      Logger.info();
      new Thread(new NotificationTask(context, message)).start();
      return;
    }
    dispatchNotification(context, message);
  }

  public static void dispatchNotification(Context context, PushMessage message)
  {
    PushMessage prepared = message;

    // Resources are loaded once. A null result from loadResources aborts the whole dispatch.
    if ((!StringUtil.isEmpty(message.resourceUrl)) && (!message.resourcePrepared))
    {
      PushMessage loaded = PushMessage.loadResources(context, message);
      if (loaded == null)
      {
        Logger.error();
        prepared = null;
      }
      else
      {
        loaded.resourcePrepared = true;
        prepared = message;
      }
    }

    if (null == prepared)
      return;
    // A non-negative displayStyle means the big picture is fetched and the message is broadcast
    // for display elsewhere, not posted here.
    if (message.displayStyle >= 0)
    {
      if (null == downloadBigPicture(context, message))
        return;
      Intent intent = new Intent();
      intent.setAction(strings[29]);
      intent.putExtra(strings[2], message);
      context.sendBroadcast(intent);
      return;
    }

    // A failed icon download drops the notification. Both flags are false, so postNotification may
    // start a pending download and does not try the app icon.
    if (null == downloadLargeIcon(context, message))
      return;
    postNotification(context, message, false, false);
  }

  /**
   * Returns the message unchanged when there is no image URL or it was already fetched. Otherwise
   * it fetches with retries, writes into the message's download directory, and records imagePath
   * and imageDownloaded so a second dispatch does not download again. Returns null on any failure,
   * which callers treat as abort.
   */
  private static PushMessage downloadLargeIcon(Context context, PushMessage message)
  {
    if ((!StringUtil.isEmpty(message.imageUrl)) && (!message.imageDownloaded))
    {
      Logger.info();
      byte[] data = HttpClientUtil.getBytesWithRetry(message.imageUrl, 5, 5000L, 4);
      if (data == null)
      {
        new StringBuilder(strings[1]).append(message.imageUrl).toString();
        Logger.warn();
        return null;
      }
      try
      {
        String fileName = message.imageUrl.substring(1 + message.imageUrl.lastIndexOf(""));
        // Rejects names that could leave the download directory, so the file is always written
        // directly inside it.
        if (!isPlainFileName(fileName))
        {
          Logger.warn();
          return null;
        }
        String filePath = PathUtil.getDownloadDir(context, message.messageId) + fileName;
        if (FileVerifier.writeFile(filePath, data, context))
        {
          message.imagePath = filePath;
          message.imageDownloaded = true;
          new StringBuilder(strings[0]).append(filePath).toString();
          Logger.verbose();
          return message;
        }
        Logger.error();
        return null;
      }
      catch (Exception e)
      {
        Logger.warnTrace();
        return null;
      }
    }
    return message;
  }

  /**
   * Same flow as downloadLargeIcon, but no downloaded flag is kept. Every call with a
   * bigPictureUrl fetches again and overwrites bigPicturePath.
   */
  private static PushMessage downloadBigPicture(Context context, PushMessage message)
  {
    if (!StringUtil.isEmpty(message.bigPictureUrl))
    {
      Logger.info();
      byte[] data = HttpClientUtil.getBytesWithRetry(message.bigPictureUrl, 5, 5000L, 4);
      if (data == null)
      {
        new StringBuilder(strings[25]).append(message.bigPicturePath).toString();
        Logger.warn();
        return null;
      }
      try
      {
        String fileName = message.bigPictureUrl.substring(1 + message.bigPictureUrl.lastIndexOf(""));
        if (!isPlainFileName(fileName))
        {
          Logger.warn();
          return null;
        }
        String filePath = PathUtil.getDownloadDir(context, message.messageId) + fileName;
        if (FileVerifier.writeFile(filePath, data, context))
        {
          message.bigPicturePath = filePath;
          new StringBuilder(strings[0]).append(filePath).toString();
          Logger.verbose();
          return message;
        }
        Logger.error();
        return null;
      }
      catch (Exception e)
      {
        Logger.warnTrace();
        return null;
      }
    }
    return message;
  }

  /**
   * True only for a single path component: "a.png" passes, while "..", "." and "x/y.png" fail. An
   * empty name passes all four checks.
   */
  private static boolean isPlainFileName(String fileName)
  {
    return (!".".equals(fileName)) && (!"..".equals(fileName)) && (fileName.indexOf('/') < 0) && (fileName.indexOf('\\') < 0);
  }

  public static void postNotification(Context context, PushMessage message, boolean downloadDone, boolean launchFlag)
  {
    Logger.verbose();
    // Index 0 matches what cancelMessageNotification must pass to cancel this notification.
    int notificationId = getNotificationId(message, 0);
    // The builder path only posts CustomMessage instances; any other message type returns here
    // without posting anything.
    if ((message.isSdkMessage) && (message.notifyByBuilder))
    {
      NotificationManager notificationManager = (NotificationManager)context.getSystemService(strings[4]);
      if (message instanceof CustomMessage)
      {
        String content = message.content;
        String title = message.title;
        String extras = message.extraJson;
        String packageName;
        if (StringUtil.isEmpty(message.appPackage))
          packageName = context.getPackageName();
        else
          packageName = message.appPackage;
        Map<String, String> extraMap = new HashMap<String, String>();
        extraMap.put(strings[5], message.messageId);
        extraMap.put(strings[18], message.messageId);
        extraMap.put(strings[19], content);
        if (!TextUtils.isEmpty(title))
          extraMap.put(strings[15], title);
        if (!StringUtil.isEmpty(extras))
          extraMap.put(strings[6], extras);
        if (!StringUtil.isEmpty(extras))
          extraMap.put(strings[6], extras);
        // With no content, no notification is shown. Only the custom-message broadcast goes out,
        // with id 0, so putExtras leaves out the id extra.
        if (StringUtil.isEmpty(content))
        {
          sendCustomMessage(context, extraMap, 0, "", packageName, message);
          return;
        }
        PushNotificationBuilder builder = JPushInterface.getNotificationBuilder(message.builderId);
        String tag = builder.getTag();
        Notification notification = builder.buildNotification(content, extraMap);
        // A builder may return null, for example when it declines to build; nothing is posted or
        // reported then.
        if ((notification == null) || (StringUtil.isEmpty(content)))
        {
          Logger.info(strings[3], strings[8]);
          return;
        }
        PendingIntent pendingIntent;
        // Without rich content a tap triggers a broadcast; with rich content it opens an activity
        // from buildPushIntent, keyed by the notification id.
        if (!message.hasRichContent())
        {
          Intent intent;
          if (DeviceUtils.isReceiverDeclared(context, PushReceiver.class.getCanonicalName()))
          {
            // A random UUID in the action keeps every intent distinct. This way notifications
            // sharing request code 0 do not reuse one another's one-shot PendingIntent.
            intent = new Intent(new StringBuilder(strings[12]).append(UUID.randomUUID().toString()).toString());
            intent.setClass(context, PushReceiver.class);
            intent.putExtra(strings[9], "" + message.notificationType);
          }
          else
          {
            Logger.info();
            // When the receiver is not declared, an implicit broadcast is used, scoped by the
            // target package as its category.
            intent = new Intent(strings[14]);
            intent.addCategory(packageName);
          }
          putExtras(intent, extraMap, notificationId);
          intent.putExtra(strings[19], content);
          intent.putExtra(strings[17], packageName);
          if (!StringUtil.isEmpty(tag))
            intent.putExtra(strings[16], tag);
          pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        else
        {
          pendingIntent = PendingIntent.getActivity(context, notificationId, DeviceUtils.buildPushIntent(context, message, false), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notification.contentIntent = pendingIntent;
        // Only the default builder gets these settings: type 1 forces clearMode 1, which is the
        // auto-cancel flag 16, and silent defaults become sound plus vibration.
        if (!JPushInterface.hasCustomBuilder(message.builderId))
        {
          if (1 == message.notificationType)
            message.clearMode = 1;
          notification.flags = getFlags(message.clearMode);
          if (notification.defaults == 0)
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        }
        // The quiet time range applies to custom builders too and overrides everything above.
        if (DeviceUtils.isInTimeRange(context))
          notification.defaults = 0;
        notificationManager.notify(notificationId, notification);
        // Type-1 notifications are never queued, so neither the eviction below nor cancelQueued
        // removes them.
        if ((!notificationIds.contains(Integer.valueOf(notificationId))) && (message.notificationType != 1))
          notificationIds.offer(Integer.valueOf(notificationId));
        // Drop the oldest shown notification once the configured maximum is exceeded
        if (notificationIds.size() > PreferenceUtil.getInt(context, strings[13], Integer.MAX_VALUE))
        {
          // With no stored limit the default is Integer.MAX_VALUE, so no eviction happens.
          try
          {
            // If another thread drained the queue first, poll() returns null and the exception is
            // caught below. Id 0 is never cancelled.
            int oldestId = notificationIds.poll().intValue();
            if (oldestId != 0)
              notificationManager.cancel(oldestId);
          }
          catch (Exception e)
          {
            Logger.error();
          }
        }
        if (1 != message.notificationType)
          ServiceInterface.reportMessageAction(message.messageId, 1018, context);
        // Sent after posting so the receiving app gets the real notification id and builder tag.
        sendCustomMessage(context, extraMap, notificationId, tag, packageName, message);
      }
      return;
    }

    // The non-builder path is used by every message that is not an SDK message with
    // notifyByBuilder set.
    NotificationManager notificationManager = (NotificationManager)context.getSystemService(strings[4]);
    Notification notification;
    // With actions, the whole message rides in a broadcast intent whose request code is the
    // notification id.
    if ((message.actions != null) && (message.actions.size() > 0))
    {
      Intent intent = new Intent();
      intent.putExtra(strings[2], message);
      intent.setAction(strings[7]);
      intent.addCategory(strings[10]);
      // downloadDone is passed as useAppIcon, so the app icon is only tried on a call made with
      // downloadDone true.
      notification = buildNotification(context, notificationId, intent, message, downloadDone, true);
    }
    else
    {
      Intent intent = DeviceUtils.buildPushIntent(context, message, launchFlag);
      notification = buildNotification(context, notificationId, intent, message, downloadDone, false);
    }

    if (message instanceof CustomMessage)
    {
      CustomMessage customMessage = (CustomMessage)message;
      customMessage.message.length();
    }
    if (notification == null)
    {
      Logger.warn();
      return;
    }
    // A pending download hands the built notification to ProgressNotification and an async request
    // into the app's files directory. Nothing is posted or reported from this call.
    if ((!downloadDone) && (!TextUtils.isEmpty(message.downloadUrl)))
    {
      ProgressNotification progressNotification = new ProgressNotification(context.getMainLooper(), notification, notificationManager);
      String targetPath = context.getFilesDir().getAbsolutePath() + strings[11];
      HttpClientUtil.requestAsync(message.downloadUrl, targetPath, new DownloadCallback(progressNotification, notificationId, message));
      return;
    }

    ServiceInterface.reportMessageAction(message.messageId, 1018, context);
    notificationManager.notify(notificationId, notification);
  }

  /** A tapped notification of postNotification: reports the tap and opens the app it was for. */
  public static void openNotification(Context context, Intent intent)
  {
    // Reads the package and message id that postNotification put into the tap intent, falling back
    // to this app's own package.
    String packageName = intent.getStringExtra(strings[17]);
    if (StringUtil.isEmpty(packageName))
      packageName = context.getPackageName();
    ServiceInterface.reportMessageAction(intent.getStringExtra(strings[5]), 1000, context);
    DeviceUtils.startActivitySafely(context, packageName, null);
  }

  /**
   * A non-empty overrideMessageId replaces messageId, so messages sharing an override reuse, and
   * therefore replace, the same notification.
   */
  public static int getNotificationId(PushMessage message, int index)
  {
    String key = message.messageId;
    if (!StringUtil.isEmpty(message.overrideMessageId))
      key = message.overrideMessageId;
    return generateId(key, index);
  }

  /**
   * Broadcasts the message fields to the target package. The broadcast is restricted by category
   * and by a permission named from the package plus a fixed suffix. A leading prefix on
   * richContent is stripped in place, so the message itself changes.
   */
  private static void sendCustomMessage(Context context, Map<String, String> extraMap, int notificationId, String tag, String packageName, PushMessage message)
  {
    Logger.verbose(strings[3], strings[40]);
    Intent intent = new Intent(strings[38]);
    putExtras(intent, extraMap, notificationId);
    if (!StringUtil.isEmpty(tag))
      intent.putExtra(strings[16], tag);
    if ((message.hasRichContent()) && ((message instanceof CustomMessage)))
    {
      CustomMessage customMessage = (CustomMessage)message;
      if (customMessage.richContent.startsWith(strings[37]))
        customMessage.richContent = customMessage.richContent.replaceFirst(strings[37], "");
      intent.putExtra(strings[36], customMessage.richContent);
      if ((customMessage.fileNames != null) && (customMessage.fileNames.size() > 0))
      {
        StringBuilder fileInfo = new StringBuilder();
        String resourceDir = PathUtil.getResourceDir(context, message.messageId);
        // Builds one string from the resource directory and each file name. Names starting with
        // the given prefix are normalized first.
        for (String fileName : customMessage.fileNames)
        {
          String name = fileName;
          if (fileName.startsWith(strings[35]))
            name = FileVerifier.normalizeName(fileName);
          if (StringUtil.isEmpty(fileInfo.toString()))
          {
            fileInfo.append(resourceDir).append(name);
            continue;
          }
          fileInfo.append("").append(resourceDir).append(name);
        }
        intent.putExtra(strings[39], fileInfo.toString());
      }
    }
    intent.addCategory(packageName);
    context.sendBroadcast(intent, packageName + strings[34]);
  }

  private static void putExtras(Intent intent, Map<String, String> extraMap, int notificationId)
  {
    for (String key : extraMap.keySet())
    {
      intent.putExtra(key, extraMap.get(key));
    }
    // Id 0 means no notification was posted, so no id extra is added.
    if (notificationId != 0)
      intent.putExtra(strings[24], notificationId);
  }

  // Numeric keys are used as-is; any other key is hashed with Adler32 and offset by index
  private static int generateId(String key, int index)
  {
    // An empty key yields 0, which the eviction step in postNotification never cancels.
    if (TextUtils.isEmpty(key))
    {
      Logger.debug();
      return 0;
    }
    try
    {
      // A numeric key is the id as-is, for every index: "12345" gives 12345 for both index 0 and
      // 1.
      return Integer.valueOf(key).intValue();
    }
    catch (Exception e)
    {
      Logger.error();
      Adler32 adler = new Adler32();
      adler.update(key.getBytes());
      // The 32-bit checksum can exceed Integer.MAX_VALUE, so the cast may go negative and abs
      // restores a positive value. For example, hash 1000 with index 1 gives 1000 + 13889152 =
      // 13890152. A sum that overflows is made positive the same way.
      int hash = (int)adler.getValue();
      if (hash < 0)
        hash = Math.abs(hash);
      int id = hash + index * 13889152;
      if (id < 0)
        id = Math.abs(id);
      return id;
    }
  }

  /**
   * Types 0 to 3 pick fixed system drawable ids. Type -1 looks up an app drawable by reflection,
   * falling back to a fixed id. Any other type keeps the initial value, the same as type 1.
   */
  public static int getIconResId(int iconType)
  {
    int icon = 17301586;
    switch (iconType)
    {
    case -1:
      {
        HashMap<String, Integer> resourceIds = getResourceIds(strings[22], new String[] { strings[21] });
        int resId = 0;
        try
        {
          // A missing field makes unboxing the null throw. This is caught, so resId stays 0 and
          // the fallback is used.
          resId = resourceIds.get(strings[21]);
        }
        catch (Exception e)
        {
          Logger.error();
        }
        if (resId > 0)
        {
          icon = resId;
          break;
        }
        icon = 17301618;
        break;
      }
    case 0:
      icon = 17301647;
      break;
    case 1:
      icon = 17301586;
      break;
    case 2:
      icon = 17301618;
      break;
    case 3:
      icon = 17301567;
      break;
    default:
      break;
    }
    return icon;
  }

  /**
   * Uses reflection on the nested classes of a class named by the app package plus a suffix. The
   * first nested class whose name contains typeName supplies the int values of the named fields. A
   * failure partway returns the ids read so far, and an empty typeName or field list throws
   * NullPointerException.
   */
  public static HashMap<String, Integer> getResourceIds(String typeName, String[] fieldNames)
  {
    if ((!StringUtil.isEmpty(typeName)) && (fieldNames != null) && (fieldNames.length != 0))
    {
      HashMap<String, Integer> resourceIds = new HashMap<String, Integer>();
      Class[] resourceClasses;
      try
      {
        String packageName = AppGlobals.appContext.getPackageName();
        resourceClasses = Class.forName(packageName + strings[27]).getDeclaredClasses();
      }
      catch (Exception e)
      {
        Logger.errorTrace();
        return resourceIds;
      }
      try
      {
        for (Class resourceClass : resourceClasses)
        {
          if (resourceClass.getName().contains(typeName))
          {
            for (String fieldName : fieldNames)
            {
              // For a static field the object passed to getInt is ignored, so the string argument
              // has no effect.
              resourceIds.put(fieldName, resourceClass.getDeclaredField(fieldName).getInt(fieldName));
            }
            return resourceIds;
          }
        }
        return resourceIds;
      }
      catch (Exception e)
      {
        Logger.errorTrace();
        return resourceIds;
      }
    }
    throw new NullPointerException(strings[26]);
  }

  /**
   * Maps clear modes to Notification flags: 1 (show lights) for 0 and unknown values, 16
   * (auto-cancel) for 1, and 32 (no clear) for 2.
   */
  private static int getFlags(int clearMode)
  {
    switch (clearMode)
    {
    default:
      return 1;
    case 0:
      return 1;
    case 1:
      return 16;
    case 2:
    }
    return 32;
  }

  // Strings are stored XOR-encoded and decoded once when the class loads
  static
  {
    String[] encoded = new String[] {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      ""
    };
    String[] decoded = new String[41];
    for (int i = 0; i < decoded.length; i++)
    {
      char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++)
      {
        int key;
        // The key cycles through five values by character position; for example, the character at
        // position 7 uses the key for 7 % 5 = 2.
        switch (j % 5)
        {
        case 0:
          key = 10;
          break;
        case 1:
          key = 41;
          break;
        case 2:
          key = 119;
          break;
        case 3:
          key = 110;
          break;
        default:
          key = 13;
          break;
        }
        chars[j] = (char)(chars[j] ^ key);
      }
      decoded[i] = new String(chars).intern();
    }
    strings = decoded;
    // The queue is created in the same initializer, so it exists before any static method can run.
    notificationIds = new ConcurrentLinkedQueue<Integer>();
  }
}
