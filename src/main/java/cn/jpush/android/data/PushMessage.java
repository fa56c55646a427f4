package cn.jpush.android.data;

import android.content.Context;

import cn.jpush.android.util.HttpRequestTask;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PathUtil;
import cn.jpush.android.util.FileVerifier;
import cn.jpush.android.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/** A received push: what the notification shows, what the app is handed and what is fetched for it. */
public class PushMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public String messageId;
	public String overrideMessageId;
	public String title;
	public String content;
	public String message;
	public String contentType;
	public String extraJson;
	public String extraData;
	public String mediaPath;
	public String appPackage;

	public boolean isSdkMessage;
	public boolean notifyByBuilder;
	public int builderId;
	public int notificationType;
	public int iconType;
	public int clearMode;
	public int alertType;
	/**
	 * Defaults to -1, unlike the other numbers here, which start at 0.
	 */
	public int displayStyle = -1;
	public ArrayList<String> actions;

	public String imageUrl;
	public String imagePath;
	public boolean imageDownloaded;
	public String bigPictureUrl;
	public String bigPicturePath;

	public String resourceUrl;
	public String resourcePath;
	public boolean resourcePrepared;

	public String downloadUrl;
	public boolean downloadSucceeded;
	public boolean downloadFailed;
	public boolean downloadFinished;

	public boolean hasRichContent() {
		return false;
	}

	public boolean hasExtraData() {
		return !StringUtil.isEmpty(extraData);
	}

	public final boolean isAppEntity() {
		return this instanceof AppEntity;
	}

	public final boolean isRichEntity() {
		return this instanceof RichEntity;
	}

	public final boolean isResourceEntity() {
		// Anything that is neither an AppEntity nor a RichEntity counts as a resource entity.
		return !isAppEntity() && !isRichEntity();
	}

	/** Fetches the message's resource into its resource folder; the message, or null when the fetch failed. */
	public static PushMessage loadResources(Context context, PushMessage message) {
		// The file is named from the resource URL inside a folder per message id, so same-named
		// files of two messages do not collide.
		String path = PathUtil.getResourceDir(context, message.messageId) + FileVerifier.normalizeName(message.resourceUrl);
		try {
			// Anything but HTTP 200, a redirect included, counts as failure and leaves
			// resourcePath unset.
			if (HttpRequestTask.fetch(message.resourceUrl, path, null) != 200) {
				return null;
			}
		} catch (IOException e) {
			Logger.logException();
			return null;
		}
		// The path is set only after a successful fetch, and the same message object is returned.
		message.resourcePath = path;
		return message;
	}
}
