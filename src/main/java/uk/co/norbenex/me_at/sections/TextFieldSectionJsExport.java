/*
 * Declares the extra setText method a text field exposes to JavaScript.
 */
package uk.co.norbenex.me_at.sections;

interface TextFieldSectionJsExport extends JsExport {
    void setText(String text);
}
