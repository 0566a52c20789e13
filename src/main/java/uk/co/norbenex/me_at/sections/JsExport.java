package uk.co.norbenex.me_at.sections;

/**
 * Sub-interfaces are passed to JSCoreBridge.proxyMethods to name the exported methods.
 */
public interface JsExport {
    // This is a convenience marker interface for 'proxying' classes
}
