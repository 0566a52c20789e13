package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.MiscUtils;

/**
 * Section which allows the user to check one or many items from a list.
 */
public class CheckManySection extends OptionRowsProxySection {

    /**
     * Stays null unless the JS section defines checkImage; rows then keep the tick image from
     * their layout.
     */
    Bitmap checkImage;

    public CheckManySection(Context ctx, JSObject sectionJSObject, Float sectionWidth){
        super(ctx, sectionJSObject, sectionWidth);
    }

    /**
     * Methods JS can call on this section. Indexes arrive as Double because JS numbers are
     * doubles.
     */
    interface CheckManyJSExport extends JsExport {
        void setCheckedForIndex(Boolean b, Double i);
        void setEnabledAnimated(JSValue value, JSValue animated);
    }

    @Override
    /**
     * Override to setup initial check states
     */
    public void configure() {
        // Let the superclass set up the section first
        super.configure();

        // Check if we want custom images for check
        JSValue imageRaw = JSCoreBridge.getInstance().get(mJsSection, "checkImage");
        // The custom image is loaded once at 25dp square and shared by every row.
        if(!imageRaw.isUndefined()) {
            Float height = MiscUtils.dpToPixels(25f);
            Float width = MiscUtils.dpToPixels(25f);
            checkImage = MiscUtils.loadImageOrPDF(imageRaw.toString(), width, height);
        }

        for(int i=0; i<optionsArray.size(); i++){

            if(checkImage != null) {
                // Rows are looked up by an Integer tag equal to their index. The int autoboxes to
                // Integer, so it matches the tag used in setCheckedAt.
                ImageView checkImageView =  (ImageView) this.getSectionView().findViewWithTag(i).findViewById(R.id.tickImage);
                checkImageView.setImageBitmap(checkImage);
            }

            // Only checked rows are touched here. Unchecked rows keep their layout's default tick
            // visibility.
            JSValue r= JSCoreBridge.getInstance().invoke(mJsSection, "optionIsCheckedWithIndex", i);
            if (r.toBoolean()) setCheckedAt(true, i);
        }
    }

    /**
     * Show (or hide) the check mark at a certain position and redraw the section's icons.
     */
    protected void setCheckedAt(boolean checked, int position) {

        // If no row has this tag, the tick change is skipped but the icons are still redrawn.
        View rowView = this.getSectionView().findViewWithTag(Integer.valueOf(position));

        if (rowView != null) {

            if (checked) {
                // Show the tick
                rowView.findViewById(R.id.tickImage).setVisibility(View.VISIBLE);

                // If there is a tickColor, set it
                JSValue r = JSCoreBridge.getInstance().get(mJsSection, "tickColor");
                if(!r.isUndefined()){

                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse. tickColor is read again on every check.
                    int color = Color.parseColor(r.toString());
                    ImageView image = (ImageView)rowView.findViewById(R.id.tickImage);
                    image.setColorFilter(color);
                }

            } else {
                // Hide the tick
                rowView.findViewById(R.id.tickImage).setVisibility(View.GONE);
            }
        }

        // Redraw the icons now and again once the view has been laid out
        drawIconsForSection();
        this.getSectionView().post(new Runnable() {
            @Override
            public void run() {
                drawIconsForSection();
            }
        });
    }


    /**
     * An undefined value, or one whose string form is "undefined", disables every row. Otherwise
     * JS truthiness decides.
     */
    @Override
    /**
     * Enable and disable the section depending on JS vars
     */
    protected void setSectionEnabled(JSValue r) {

        // If there is no enabled value, disable the section
        if(r.isUndefined()){

            // Set all the rows to disabled
            for(int i=0; i<optionsArray.size(); i++) {
                // Removing the click listener makes taps do nothing. The option parent is disabled
                // and dimmed to match.
                getSectionView().findViewWithTag(i).setOnClickListener(null);
                getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setEnabled(false);
                getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setAlpha(alphaDisabled.getFloat());
            }

            // Section is now disabled so exit
            return;
        }

        // If enable/disable is undefined, disable
        if(r.toString().equals("undefined")){

            // Set all the rows to disabled
            for(int i=0; i<optionsArray.size(); i++) {
                getSectionView().findViewWithTag(i).setOnClickListener(null);
                getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setEnabled(false);
                getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setAlpha(alphaDisabled.getFloat());
            }

            // Section is now disabled so exit
            return;
        }

        // Set all the rows to either enabled or disabled
        if (r.toBoolean()) {
            for(int i=0; i<optionsArray.size(); i++) {
                getSectionView().findViewWithTag(i).setOnClickListener(this);
                getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setEnabled(true);
                getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setAlpha(alphaEnabled.getFloat());
            }
        }
        else{
            for(int i=0; i<optionsArray.size(); i++) {
                getSectionView().findViewWithTag(i).setOnClickListener(null);
                getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setEnabled(false);
                getSectionView().findViewWithTag(i).findViewById(R.id.optionParent).setAlpha(alphaDisabled.getFloat());
            }
        }
    }


    @Override
    /**
     * Load and attach the proxy to the Javascript
     */
    protected Section.SectionProxy getProxy(JSContext ctx) throws JSException {
        CheckManyProxy proxy =  new CheckManyProxy(ctx);
        return proxy;
    }

    public class CheckManyProxy extends ORPSProxy implements CheckManyJSExport {

        public CheckManyProxy(JSContext ctx) throws JSException {
            // The superclass exports its own methods; this call adds the CheckManyJSExport ones on
            // top.
            super(ctx);

            // Expose this class's methods to the JavaScript as well
            JSCoreBridge.getInstance().proxyMethods(this, CheckManyJSExport.class);
        }

        @Override
        public void setCheckedForIndex(Boolean b, Double i) {
            // intValue truncates, so 2.7 selects row 2. A null b throws when unboxed to boolean.
            setCheckedAt(b, i.intValue());
        }

        @Override
        public void setEnabledAnimated(JSValue value, JSValue animated) {
            setSectionEnabled(value);
        }

    } // class: Proxy
}
