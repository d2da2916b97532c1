/*
 * Holds an offset, a HubStore anchor, a ConfigUtils range and an active flag, and orders spans by
 * the start of their range. compareTo casts its argument to Span and delegates to compareWith, so
 * sorting spans puts them in ascending order of start. A shared EMPTY instance has offset 0, no
 * anchor and a ConfigUtils built from 0 and 65535, and it is marked active.
 */
package app.range;

import config.ConfigUtils;
import config.HubStore;

public class Span implements Comparable {

	private static final Span EMPTY = new Span(0, null, new ConfigUtils(0L, 65535));

	static {
		// Runs once when the class loads, so every caller of empty() gets the same instance, and
		// calling setActive on it changes it for all of them.
		EMPTY.setActive(true);

	}

	private ConfigUtils range;
	private long offset;
	private HubStore anchor;

	private boolean active;

	public Span(long offset, HubStore anchor, ConfigUtils range) {
		this.active = false;
		setOffset(offset);
		setAnchor(anchor);
		setRange(range);
	}

	public static Span empty() {
		return EMPTY;
	}

	private void setRange(ConfigUtils range) {
		this.range = range;
	}

	private void setAnchor(HubStore anchor) {
		this.anchor = anchor;
	}

	public int compareWith(Span span1) {

		// A null argument gives -1, so this span sorts before null.
		if (span1 == null) {
			return -1;
		}
		// Only the range starts are compared, so spans with equal starts return 0 even when their
		// offsets or anchors differ. For example, starts 3 and 5 give -1, and starts 5 and 5 give
		// 0.
		if (this.getRange().getStart() < span1.getRange().getStart()) {
			return -1;
		}
		if (this.getRange().getStart() > span1.getRange().getStart()) {
			return 1;
		}

		return 0;

	}

	public ConfigUtils getRange() {
		return range;
	}

	@Override
	public int compareTo(Object o) {
		return compareWith((Span) o);
	}

	public long getOffset() {
		return offset;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public final void setOffset(long offset) {
		this.offset = offset;
	}
}
