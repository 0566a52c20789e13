/*
 * Recolours the selection divider of the hour, minute and AM/PM pickers inside this TimePicker to
 * green. The constructor reads each child's id from the platform's internal id class by reflection
 * and finds the NumberPicker with that id. It then writes a ColorDrawable into NumberPicker's
 * private mSelectionDivider field on each picker it found. Each failure is printed, and the
 * constructor either skips that step or returns early, leaving the default look.
 */
package uk.co.norbenex.me_at.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;

public class CustomTimePicker extends TimePicker {

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        Field fieldSelectionDivider = null;

        Class<?> classForid = null;
        try {
            classForid = Class.forName("com.android.internal.R$id");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Without the internal id class no spinner can be located, so the picker keeps its default
        // dividers.
        if (classForid == null) return;

        Field field = null;
        try {
            field = classForid.getField("hour");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        NumberPicker hourSpinner = null;
        try {
            // getInt(null) reads the static int id; a view that is not found stays null and is
            // skipped when dividers are set.
            if (field != null) hourSpinner = (NumberPicker) CustomTimePicker.this.findViewById(field.getInt(null));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        try {
            field = classForid.getField("minute");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            // Clearing the field stops the hour field from being reused when the minute lookup
            // fails, which would fetch the hour spinner a second time.
            field = null;
        }
        NumberPicker minuteSpinner = null;
        try {
            if (field != null) minuteSpinner = (NumberPicker) CustomTimePicker.this.findViewById(field.getInt(null));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        try {
            field = classForid.getField("amPm");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            field = null;
        }
        NumberPicker amPmSpinner = null;
        try {
            if (field != null) amPmSpinner = (NumberPicker) CustomTimePicker.this.findViewById(field.getInt(null));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }


        Class<?> numberpickerClass = null;
        try {
            numberpickerClass = Class.forName("android.widget.NumberPicker");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            fieldSelectionDivider = numberpickerClass.getDeclaredField("mSelectionDivider");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (fieldSelectionDivider == null) return;
        try {
            // The field is private, so access must be opened before set; each spinner gets its own
            // ColorDrawable.
            fieldSelectionDivider.setAccessible(true);
            if (hourSpinner != null) fieldSelectionDivider.set(hourSpinner, new ColorDrawable(Color.rgb(0, 0xFF, 0)));
            if (minuteSpinner != null) fieldSelectionDivider.set(minuteSpinner, new ColorDrawable(Color.rgb(0, 0xFF, 0)));
            if (amPmSpinner != null) fieldSelectionDivider.set(amPmSpinner, new ColorDrawable(Color.rgb(0, 0xFF, 0)));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
