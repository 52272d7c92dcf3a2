package com.dordavia.fmcounter;

/**
 * One finished count: its begin and finish times in milliseconds, the count, and its database id.
 */
public class CountRecord {
	public long startTime;
	public long finishTime;
	public int count;
	public int count_id;

	public CountRecord(long startTime, long finishTime, int count) {
		this.startTime = startTime;
		this.finishTime = finishTime;
		this.count = count;
	}
}
