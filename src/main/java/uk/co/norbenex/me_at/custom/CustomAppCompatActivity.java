package uk.co.norbenex.me_at.custom;

import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Custom AppCompatActivity - allows
 * for a secondary theme to be applied (in
 * addition to the one that the parent has).
 */
public class CustomAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // A top-level activity applies its theme normally. A child copies the parent's theme, then
        // layers its own style without overriding attributes the parent already set.
        if (getParent() == null) {
            super.onApplyThemeResource(theme, resid, first);
        } else {
            try {
                theme.setTo(getParent().getTheme());
            } catch (Exception e) { }
            theme.applyStyle(resid, false);
        }
    }
}
