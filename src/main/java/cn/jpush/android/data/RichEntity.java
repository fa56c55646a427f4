package cn.jpush.android.data;

/** A push that brings a rich page, opened in the library's activity. */
public class RichEntity extends PushMessage {
	private static final long serialVersionUID = 1L;

	public String richFilePath;
}
