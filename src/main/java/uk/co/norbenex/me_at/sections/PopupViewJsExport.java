/*
 * Declares the dismiss method that PopupViewProxy exposes to script code.
 */
package uk.co.norbenex.me_at.sections;

interface PopupViewJsExport extends JsExport {
    void dismiss();
}
