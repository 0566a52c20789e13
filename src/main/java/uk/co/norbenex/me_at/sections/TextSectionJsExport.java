/*
 * Declares the section methods that the text proxy exposes to JavaScript.
 */
package uk.co.norbenex.me_at.sections;

interface TextSectionJsExport extends JsExport {
    void updateDisplay();
}
