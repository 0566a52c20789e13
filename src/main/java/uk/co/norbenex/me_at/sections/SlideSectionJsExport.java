/*
 * The call JS can make on a slider section's proxy to set its value.
 */
package uk.co.norbenex.me_at.sections;

interface SlideSectionJsExport extends JsExport {
    void updateValue(Double value);
}
