package cn.jpush.android.data;

/** One row of MessageStore. */
public final class MessageRecord {
	private long jid;
	private int seqno;
	private int retries;
	private int type;
	private String body;
	private long timestamp;
	private long expiry;

	public long getJid() {
		return jid;
	}

	public void setJid(long jid) {
		this.jid = jid;
	}

	public int getSeqno() {
		return seqno;
	}

	public void setSeqno(int seqno) {
		this.seqno = seqno;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getExpiry() {
		return expiry;
	}

	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	@Override
	public String toString() {
		// Includes the full body, so logging a record logs its content.
		return "MessageRecord[" + jid + ", " + seqno + ", " + retries + ", " + type + ", " + body + ", " + timestamp
				+ ", " + expiry + "]";
	}
}
