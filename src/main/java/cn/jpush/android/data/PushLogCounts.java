package cn.jpush.android.data;

/** The counts of one push log row. */
public final class PushLogCounts {
	private final int failCount;
	private final int totalCount;
	private final int fastCount;
	private final int mediumCount;
	private final int slowCount;
	private final int otherCount;

	/**
	 * Argument order follows columns fail_count to other_count, as PushLogStore.readCounts passes
	 * them.
	 */
	PushLogCounts(int failCount, int totalCount, int fastCount, int mediumCount, int slowCount, int otherCount) {
		this.failCount = failCount;
		this.totalCount = totalCount;
		this.fastCount = fastCount;
		this.mediumCount = mediumCount;
		this.slowCount = slowCount;
		this.otherCount = otherCount;
	}

	public final int getFailCount() {
		return failCount;
	}

	public final int getTotalCount() {
		return totalCount;
	}

	public final int getFastCount() {
		return fastCount;
	}

	public final int getMediumCount() {
		return mediumCount;
	}

	public final int getSlowCount() {
		return slowCount;
	}

	public final int getOtherCount() {
		return otherCount;
	}
}
