package cn.jpush.android.data;

import cn.jpush.android.util.StringUtil;

import java.util.ArrayList;

/** A notification that the app's builder shows, with the rich page and files that may come with it. */
public class CustomMessage extends PushMessage {
	private static final long serialVersionUID = 1L;

	public String richContent;
	public ArrayList<String> fileNames;

	@Override
	public boolean hasRichContent() {
		// Null and empty rich content both count as none.
		return !StringUtil.isEmpty(richContent);
	}
}
