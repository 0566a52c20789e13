/*
 * Method JavaScript calls to rebuild a recyclable section's sub-sections.
 */
package uk.co.norbenex.me_at.sections;

interface RecyclableContentSectionJsExport extends JsExport {
    void replaceSectionsAnimated(Boolean animated);
}
