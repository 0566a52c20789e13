/*
 * Declares updateContents as the method JavaScript may call on vertical group sections.
 */
package uk.co.norbenex.me_at.sections;

interface VerticalGroupSectionJsExport extends JsExport {
    void updateContents();
}
