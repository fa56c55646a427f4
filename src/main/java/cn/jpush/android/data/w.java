package cn.jpush.android.data;

/** The counts of one push log row. */
public final class w {
	private final int failCount;
	private final int totalCount;
	private final int fastCount;
	private final int mediumCount;
	private final int slowCount;
	private final int otherCount;

	w(int failCount, int totalCount, int fastCount, int mediumCount, int slowCount, int otherCount) {
		this.failCount = failCount;
		this.totalCount = totalCount;
		this.fastCount = fastCount;
		this.mediumCount = mediumCount;
		this.slowCount = slowCount;
		this.otherCount = otherCount;
	}

	public final int f() {
		return failCount;
	}

	public final int g() {
		return totalCount;
	}

	public final int h() {
		return fastCount;
	}

	public final int i() {
		return mediumCount;
	}

	public final int j() {
		return slowCount;
	}

	public final int k() {
		return otherCount;
	}
}
