package uk.co.norbenex.me_at.sections;

/**
 * Contract between JS and the HeartRateSection object used to establish a set of functions that
 * the JavaScript code can call
 */
interface HeartRateSectionJsExport extends JsExport {
    /**
     * Both have empty implementations in HeartRateSectionProxy.
     */
    void start();
    void stop();
}
