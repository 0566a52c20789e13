package uk.co.norbenex.me_at.sections;

/**
 * Methods called from JavaScript through the section proxy. Offsets are given in dp.
 */
@SuppressWarnings("unused")
interface ScrollableHorizontalGroupSectionJsExport extends JsExport {

    /**
     * Updates the ScrollableHorizontalGroup's content and triggers a scroll reset
     */
    void updateContents();

    /**
     * The horizontal offset for the content of the ScrollableHorizontalGroup, in dp.
     */
    float contentOffset();

    /**
     * Sets the contentOffset for the section.
     */
    void setContentOffsetAnimated(float offsetX, Boolean animated);
}
