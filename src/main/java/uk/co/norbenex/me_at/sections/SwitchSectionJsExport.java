/*
 * Declares the switch operation that script can call through the proxy.
 */
package uk.co.norbenex.me_at.sections;

interface SwitchSectionJsExport extends JsExport {
    void setValue(Boolean value);
}
