/*
 * Declares what JavaScript can call on a text-entry section.
 */
package uk.co.norbenex.me_at.sections;

interface TextViewSectionJsExport extends JsExport {

    void setText(String value);
}
