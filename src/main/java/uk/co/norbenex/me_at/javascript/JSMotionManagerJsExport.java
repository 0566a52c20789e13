/*
 * Declares the motion calls that JavaScript can make, with availability checks and period queries
 * that answer through a JS callback value instead of a return.
 */
package uk.co.norbenex.me_at.javascript;

import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.sections.JsExport;

public interface JSMotionManagerJsExport extends JsExport {

    Boolean isPedometerDataAvailable();

    Boolean isMotionActivityDataAvailable();

    void pedometerDataForPeriodWithStartDateEndDateCallback(
            JSValue startDate, JSValue endDate, JSValue callback);

    void motionDataForPeriodWithStartDateEndDateCallback(
            JSValue startDate, JSValue endDate, JSValue callback);

}
