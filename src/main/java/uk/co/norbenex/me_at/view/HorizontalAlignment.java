/*
 * Three horizontal placement choices, left, center or right, with no behaviour attached.
 */
package uk.co.norbenex.me_at.view;

public enum HorizontalAlignment {
	LEFT, CENTER, RIGHT
}
