/*
 * Hosts a PopupSection's root view inside a full-width, non-cancelable dialog and relays the
 * dialog's lifecycle to that section. In onCreateView the fragment registers itself with the
 * section so the section can later dismiss it. In onResume it sizes the window and then calls
 * onAppear. It schedules onDisappear half a second after the view is destroyed. Back presses go to
 * the section instead of closing the dialog.
 */
package uk.co.norbenex.me_at.sections;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.app.AppExecutors;
import uk.co.norbenex.me_at.utils.ScreenUtils;

public class PopupDialogFragment extends DialogFragment {

    private final PopupSection mPopupSection;

    public PopupDialogFragment(PopupSection popupSection) {
        super();
        this.mPopupSection = popupSection;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run here, before onCreateDialog, because getTheme() there returns the
        // theme set by this call.
        this.setStyle(STYLE_NORMAL, R.style.Theme_Popup);
        // With this off, back presses and outside touches cannot close the dialog; closing goes
        // through PopupSection.dismiss.
        this.setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // This replaces the default back handling, so the dialog itself is not closed
                // here.
                PopupDialogFragment.this.mPopupSection.onBackButtonPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //no dimming behind the popup
        Objects.requireNonNull(getDialog()).getWindow().setDimAmount(0);
        //change the status bar colour to the overlay colour
        getDialog().getWindow().setStatusBarColor(this.mPopupSection.getOverlayColor());
        // PopupSection.dismiss later calls dismiss on the reference stored by this call.
        this.mPopupSection.setPopupDialogFragment(this);
        // The section's own root view becomes the dialog content; no layout is inflated.
        return this.mPopupSection.getSectionView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needed to make background fully transparent
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public void onResume() {
        Window window = Objects.requireNonNull(getDialog()).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        //This is needed to take up full screen.
        int screenWidth = ScreenUtils.getScreenSize(this.getContext()).getWidth();

        // Width comes from the screen size, and height is MATCH_PARENT.
        params.width = screenWidth;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        // The section is notified only after the window attributes and super.onResume have run.
        super.onResume();
        this.mPopupSection.onAppear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The delay means the script's willDisappear and didDisappear hooks fire 500 ms after the
        // view is torn down, on the main thread.
        AppExecutors.INSTANCE.executeOnMainThreadDelayed(
                this.mPopupSection::onDisappear,
                500
        );
    }

}
