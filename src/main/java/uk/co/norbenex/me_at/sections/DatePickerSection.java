/*
 * Shows a compact date picker, time picker or both inside a section. configure reads the JS
 * section's flags and colour, seeds the selection from the JS answer or default (falling back to
 * now), and fills two rounded holders that can be tapped. Tapping a holder opens the platform date
 * or time dialog, and every pick goes through onDateTimeUpdated. That method stores the values,
 * refreshes the labels and sends the result to the JS section's didSelectDate as "yyyy-MM-dd
 * HH:mm". The five m-fields hold the selection shared by the dialogs and labels. JavaScript can
 * set the value through the proxy, which updates fields and labels without calling didSelectDate.
 */
package uk.co.norbenex.me_at.sections;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.Dp;

public class DatePickerSection extends Section {

    private static final int VIEW_HOLDER_BACKGROUND_COLOR = Color.parseColor("#EDEDED");
    private static final float DEFAULT_BACKGROUND_ROUND_VALUE_DP = 40;
    /**
     * Wire format for every date string exchanged with JavaScript: parsed from the answer, the
     * default and setDateFromString, and produced for didSelectDate.
     */
    private static final String TS_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
    /**
     * Resolved once, when the class is first initialised, so App.instance must already be set at
     * that point or initialisation fails.
     */
    private static final int TEXT_COLOR_DEFAULT = App.instance.getColor(R.color.dark_gray);
    private ViewGroup mLayoutDayHolder;
    private ViewGroup mLayoutTimeHolder;
    private TextView mTextViewDay;
    private TextView mTextViewTime;
    /**
     * Current selection: month is kept 1-based (1–12) and hour 24-hour (0–23), so every hand-off
     * to Calendar or DatePickerDialog subtracts one from the month.
     */
    private int mYear;
    private int mMonth;
    private int mDayInMonth;
    private int mHour;
    private int mMinutes;

    @Override
    View createRootSectionView(Context context, JSObject p, Float notchSize) {
        return new DatePickerSectionView(context);
    }

    @Override
    public DatePickerSectionView getSectionView() {
        return (DatePickerSectionView) super.getSectionView();
    }

    public DatePickerSection(Context context, JSObject section, Float notchSize) {
        super(context, section, notchSize);
    }

    @Override
    public void configure() {
        super.configure();

        // A missing "date" or "time" property converts to false, so a section that sets neither
        // gets the fallback below.
        boolean shouldInitDate = JSCoreBridge.getInstance().get(mJsSection, "date").toBoolean();
        boolean shouldInitTime = JSCoreBridge.getInstance().get(mJsSection, "time").toBoolean();

        // With both flags off the time holder is shown, so the section is never left with no
        // visible picker.
        if(!shouldInitDate && !shouldInitTime) {
            shouldInitTime = true;
        }

        DatePickerSectionView sectionView = getSectionView();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is attached directly to the section view, which makes the holder and text
        // view lookups below work.
        inflater.inflate(R.layout.date_time_compact_picker_layout, sectionView);
        sectionView.setOrientation(LinearLayout.HORIZONTAL);
        sectionView.setGravity(Gravity.CENTER);

        // Initialize internal elements
        mLayoutDayHolder = sectionView.findViewById(R.id.layoutDayHolder);
        mLayoutTimeHolder = sectionView.findViewById(R.id.layoutTimeHolder);

        mLayoutDayHolder.setVisibility(shouldInitDate ? View.VISIBLE : View.GONE);
        mLayoutTimeHolder.setVisibility(shouldInitTime ? View.VISIBLE : View.GONE);

        // Uses the JS "color" property if present, otherwise the dark gray resource, for both
        // labels.
        int textColor = mJSCoreBridge.getColor(mJsSection, "color", TEXT_COLOR_DEFAULT);

        mTextViewDay = sectionView.findViewById(R.id.textViewDay);
        mTextViewTime = sectionView.findViewById(R.id.textViewTime);
        mTextViewDay.setTextColor(textColor);
        mTextViewTime.setTextColor(textColor);

        // Rounded background for the day and time holders
        updateDateAndTimeHolderBackground();

        // Fields must be filled before updateDateAndTimeText, which builds the labels from them.
        Date initialDate = getInitialDate();
        if (initialDate == null) { // if no initial date, take now
            initialDate = new Date();
        }
        updateDateAndTimeFields(initialDate);
        updateDateAndTimeText();

        mLayoutDayHolder.setOnClickListener(v -> {
            // DatePickerDialog uses 0-based months, so the stored month is lowered by one going in
            // and the callback's month is raised by one coming out; the current hour and minute
            // are kept.
            DatePickerDialog datePicker = new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> {
                onDateTimeUpdated(year, month+1, dayOfMonth, mHour, mMinutes);
            }, mYear, mMonth -1, mDayInMonth);
            datePicker.show();
        });

        mLayoutTimeHolder.setOnClickListener(v1 -> {
            // Shown in 12-hour mode; the picked time is combined with the currently stored date.
            TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), (view, hourOfDay, minute) ->
                    onDateTimeUpdated(mYear, mMonth, mDayInMonth, hourOfDay, minute), mHour, mMinutes, false);
            timePickerDialog.show();
        });
    }

    /**
     * Each holder gets its own light gray GradientDrawable with 40 dp corners converted to pixels.
     */
    private void updateDateAndTimeHolderBackground() {
        GradientDrawable timeHolderBg = new GradientDrawable();
        timeHolderBg.setCornerRadius(Dp.toPxAsInt(DEFAULT_BACKGROUND_ROUND_VALUE_DP));
        timeHolderBg.setColor(VIEW_HOLDER_BACKGROUND_COLOR);
        mLayoutTimeHolder.setBackground(timeHolderBg);

        GradientDrawable dayHolderBg = new GradientDrawable();
        dayHolderBg.setCornerRadius(Dp.toPxAsInt(DEFAULT_BACKGROUND_ROUND_VALUE_DP));
        dayHolderBg.setColor(VIEW_HOLDER_BACKGROUND_COLOR);
        mLayoutDayHolder.setBackground(dayHolderBg);
    }

    /**
     * Splits a Date into the selection fields using the device's default calendar and time zone.
     */
    private void updateDateAndTimeFields(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH) + 1;
        mDayInMonth = calendar.get(Calendar.DATE);
        // HOUR runs 0–11, so PM adds 12: 3:15 PM gives 3 + 12 = 15, and 12:30 PM gives 0 + 12 =
        // 12.
        mHour = calendar.get(Calendar.HOUR);
        if (calendar.get(Calendar.AM_PM) == 1) { // if PM
            mHour += 12;
        }
        mMinutes = calendar.get(Calendar.MINUTE);
    }

    /**
     * Takes a 1-based month and a 24-hour hour, stores them, refreshes the labels, then reports
     * the value to JavaScript.
     */
    private void onDateTimeUpdated(int y, int m, int d, int h, int mm) {
        mYear = y;
        mMonth = m;
        mDayInMonth = d;
        mHour = h;
        mMinutes = mm;

        updateDateAndTimeText();

        Calendar calendar = Calendar.getInstance();
        // mMonth is 1-based, Calendar months are 0-based
        calendar.set(mYear, mMonth - 1, mDayInMonth, mHour, mMinutes);
        // Locale.ROOT keeps the output independent of the device locale, so JavaScript always
        // receives the same text shape.
        SimpleDateFormat format = new SimpleDateFormat(TS_DATE_TIME_FORMAT, Locale.ROOT);

        String str = format.format(calendar.getTime());
        JSCoreBridge.getInstance().invoke(mJsSection, "didSelectDate", str);
    }

    /**
     * Labels use the device's default locale; a stored 15:07 shows as "03:07 PM" in an English
     * locale.
     */
    private void updateDateAndTimeText() {
        LocalDateTime localDateTime = LocalDateTime.of(mYear, mMonth, mDayInMonth, mHour, mMinutes);
        String dayFormatted = localDateTime.format(DateTimeFormatter.ofPattern("MMM dd, yyyy"));
        mTextViewDay.setText(dayFormatted);
        String timeFormatted = DateTimeFormatter.ofPattern("hh:mm a").format(localDateTime);
        mTextViewTime.setText(timeFormatted);
    }

    /**
     * Sets the selection from a "yyyy-MM-dd HH:mm" string without calling didSelectDate; an
     * unparseable string is logged and the current selection and labels stay as they were.
     */
    @SuppressWarnings("unused")
    protected void setDateFromString(String d) {
        SimpleDateFormat formatter = new SimpleDateFormat(TS_DATE_TIME_FORMAT, Locale.ROOT);
        Date date;
        try {
            date = formatter.parse(d);
            updateDateAndTimeFields(date);
            updateDateAndTimeText();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the starting value in this order: the JS getParsedAnswer result, then
     * getParsedDefault, then the raw "default" property. A missing or unparseable string yields
     * the current time.
     */
    private Date getInitialDate() {
        String dateStr = null;
        JSValue answer = mJSCoreBridge.invoke(mJsSection, "getParsedAnswer");
        if (answer != null && !answer.isUndefined()) {
            dateStr = answer.toString();
        }
        if (dateStr == null) {
            // The raw default is consulted only when no answer exists, and getParsedDefault is
            // tried only when a default is defined.
            JSValue defaultValue = JSCoreBridge.getInstance().get(mJsSection, "default");
            if (!defaultValue.isUndefined()) {
                JSValue parsedDefault = mJSCoreBridge.invoke(mJsSection, "getParsedDefault");
                if (parsedDefault == null || parsedDefault.isUndefined()) {
                    dateStr = defaultValue.toString();
                } else {
                    dateStr = parsedDefault.toString();
                }
            }
        }

        SimpleDateFormat formatter = new SimpleDateFormat(TS_DATE_TIME_FORMAT, Locale.ROOT);
        // Starts at now so that both the no-string case and the parse-failure case return the
        // current time.
        Date date = new Date();
        if (dateStr != null) {
            try {
                date = formatter.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    @Override
    protected SectionProxy getProxy(JSContext mJSContext) throws JSException {
        return new DatePickerProxy(mJSContext);
    }

    /**
     * JavaScript-facing proxy; its constructor registers the DatePickerSectionJSExport methods so
     * scripts can call setDateFromStringAnimated on the section.
     */
    public class DatePickerProxy extends SectionProxy implements DatePickerSectionJSExport {

        public DatePickerProxy(JSContext mJSContext) throws JSException {
            super(mJSContext);
            JSCoreBridge.getInstance().proxyMethods(this, DatePickerSectionJSExport.class);
        }

        @Override
        public void setDateFromStringAnimated(String dateStr, Boolean animated) {
            setDateFromString(dateStr);
        }
    }

    /**
     * Root view of the section; it answers the base layout's abstract queries from the enclosing
     * section's state.
     */
    private class DatePickerSectionView extends LinearLayoutBase {

        public DatePickerSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return DatePickerSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return DatePickerSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return DatePickerSection.this.mTapHandlerAttached;
        }
    }

}
