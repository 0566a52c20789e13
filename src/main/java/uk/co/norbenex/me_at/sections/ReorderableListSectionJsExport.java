/*
 * Set of script-exposed methods for the reorderable list, adding none beyond JsExport.
 */
package uk.co.norbenex.me_at.sections;

interface ReorderableListSectionJsExport extends JsExport {
}
