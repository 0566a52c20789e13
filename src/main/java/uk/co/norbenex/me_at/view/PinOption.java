/*
 * Two pin positions, top or bottom, with checks for each and a parser from lowercase text.
 */
package uk.co.norbenex.me_at.view;

public enum PinOption {
	TOP, BOTTOM;

	public boolean isTop() {
		return this == PinOption.TOP;
	}

	public boolean isBottom() {
		return this == PinOption.BOTTOM;
	}

	/**
	 * Matching is exact and case-sensitive, so "Top", any other text or null yields null.
	 */
	public static PinOption fromString(String pinOption) {
		if (pinOption == null) {
			return null;
		} else if (pinOption.equals("top")) {
			return PinOption.TOP;
		} else if (pinOption.equals("bottom")) {
			return PinOption.BOTTOM;
		}
		return null;
	}
}
