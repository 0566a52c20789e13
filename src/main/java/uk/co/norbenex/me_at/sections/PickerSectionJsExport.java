/*
 * Declares the method scripts can call on a PickerSection's proxy.
 */
package uk.co.norbenex.me_at.sections;

interface PickerSectionJsExport extends JsExport {
    public void setSelectedIndexAnimated(Double index, Boolean animated);
}
