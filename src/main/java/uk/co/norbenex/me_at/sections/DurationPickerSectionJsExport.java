package uk.co.norbenex.me_at.sections;

/**
 * Methods of the duration picker section exported to JavaScript.
 * @see DurationPickerSection
 */
@SuppressWarnings({"CanBeFinal", "unused"})
interface DurationPickerSectionJsExport extends JsExport {

    // Duration is in seconds. Only whole hours and minutes are kept.
    @SuppressWarnings("unused")
    void setDurationAnimated(Double duration);
}
