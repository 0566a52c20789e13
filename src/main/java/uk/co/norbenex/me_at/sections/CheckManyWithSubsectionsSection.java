package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.view.View;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.factories.SectionsFactory;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;

/**
 * Same as CheckManySection, but can contain subsections under each row. It's defined within
 * the JavaScript with a 'subsectionForIndex' function
 */

public class CheckManyWithSubsectionsSection extends CheckManySection {

    public CheckManyWithSubsectionsSection(Context context, JSObject sectionJSObject, Float sectionWidth) {
        super(context, sectionJSObject, sectionWidth);
    }


    @Override
    public void configure() {
        // Build the rows first
        super.configure();

        // Go through and add any subsections we find

        OptionRowsProxySection.OptionRowsSectionView collapsingLastContainer = getSectionView();
        for (int i = 0; i < optionsArray.size(); i++){


            JSObject subsectionJSObject = JSCoreBridge.getInstance().invoke(mJsSection, "subsectionForIndex", i).toObject();

            try {
                Section subSection = SectionsFactory.sectionForJSValue(App.instance.getApplicationContext(), mScreen, mJsSection.property("screen").toObject(), subsectionJSObject);
                subSection.setTopPaddingDp(15f);
                // toggleSubsection finds the subsection by this same 1000 + index tag, so row 3's
                // is 1003.
                subSection.getSectionView().setTag(Integer.valueOf(1000 + i));  // Offset by 1000 so the tag does not clash with the row tags

                // super.configure has already ticked checked rows. Here the subsection's
                // visibility is set to match the checked state.
                JSValue isChecked= JSCoreBridge.getInstance().invoke(mJsSection, "optionIsCheckedWithIndex", i);
                if (isChecked.toBoolean()) {
                    setCheckedAt(true, i);
                    subSection.getSectionView().setVisibility(View.VISIBLE);
                } else {
                    subSection.getSectionView().setVisibility(View.GONE);
                }

                // The subsection goes directly after its row's view. If that row is not a child,
                // indexOfChild gives -1 and the subsection lands at index 0.
                collapsingLastContainer.addView(subSection.getSectionView(), collapsingLastContainer.indexOfChild(this.optionsArray.get(i)) + 1);


            } catch (JSException e) {
                e.printStackTrace();
            }
       }
    }

    protected void toggleSubsection(boolean checked, int indexOfRow) {

        // get the view
        View subSectionView = getSectionView().findViewWithTag(indexOfRow + 1000);
        if (subSectionView == null) {
            return;
        }

        if (checked){
            subSectionView.setVisibility(View.VISIBLE);
        } else {
            subSectionView.setVisibility(View.GONE);
        }
    }


    /**
     * Create a proxy with methods to be used JavaScript side
     * @param ctx The JS context to create the proxy in
     * @return A Proxy with methods to be used JavaScript side
     * @throws JSException
     */
    @Override
    protected Section.SectionProxy getProxy(JSContext ctx) throws JSException {
        CheckManyWithSubsectionProxy proxy = new CheckManyWithSubsectionProxy(ctx);
        return proxy;
    }

    public class CheckManyWithSubsectionProxy extends CheckManySection.CheckManyProxy implements CheckManyWithSubsectionJSExport {

        public CheckManyWithSubsectionProxy(JSContext ctx) throws JSException {
            super(ctx);
            // Both export interfaces declare setCheckedForIndex. Overriding means this class's
            // version runs for either one.
            JSCoreBridge.getInstance().proxyMethods(this, CheckManyWithSubsectionJSExport.class);
        }

        @Override
        public void setCheckedForIndex(Boolean b, Double i) {
            // The tick is updated first, then the subsection is shown or hidden to match.
            super.setCheckedForIndex(b, i);
            toggleSubsection(b, i.intValue());
        }

    } // class CheckManyWithSubsectionProxy

    interface CheckManyWithSubsectionJSExport extends JsExport {
        void setCheckedForIndex(Boolean b, Double i);
    }

} // class
