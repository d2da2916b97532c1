/*
 * Holds one immutable scroll step, made of its mode flags, its start and end values and the move
 * amount (stored as span), plus a settable parent link so nodes can be linked upward into a chain.
 */
package com.pelvaro.hdx.client.gui;

public class ScrollStateNode {
	private final ScrollMode.ScrollModeFlags flags;
	private final int start;
	private final int end;
	private final int span;
	/**
	 * The only mutable field. It is null until setParent is called.
	 */
	private ScrollStateNode parent;
	
	
	public ScrollStateNode(ScrollMode.ScrollModeFlags flags,  int start, int end, int moveAmount) {
		this.flags = flags;
		this.start = start;
		this.end = end;
		this.span = moveAmount;
	}

	public int getSpan() {
		return span;
	}

	public ScrollMode.ScrollModeFlags getFlags() {
		return flags;
	}

	public int getStart() {
		return start;
	}

	public ScrollStateNode getParent() {
		return parent;
	}

	public int getEnd() {
		return end;
	}

	public void setParent(ScrollStateNode parent) {
		this.parent = parent;
	}
}
