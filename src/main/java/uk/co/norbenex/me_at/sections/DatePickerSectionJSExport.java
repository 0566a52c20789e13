package uk.co.norbenex.me_at.sections;

/**
 * Methods of the date picker section exported to JavaScript.
 * @see DatePickerSection
 */
@SuppressWarnings({"CanBeFinal", "unused"})
interface DatePickerSectionJSExport extends JsExport {
    // dateStr must match "yyyy-MM-dd HH:mm". DatePickerSection ignores the animated flag.
    @SuppressWarnings("unused")
    void setDateFromStringAnimated(String dateStr, Boolean animated);
}
