/*
 * Three vertical placement choices, top, center or bottom, with no behaviour attached.
 */
package uk.co.norbenex.me_at.view;

public enum VerticalAlignment {
	TOP, CENTER, BOTTOM
}
