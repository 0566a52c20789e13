/*
 * Declares an empty public utility class with no members.
 */
package uk.co.norbenex.me_at.utils;

public class AlertsUtils {
}
