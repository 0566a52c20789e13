/*
 * Backs a heart-rate section with an empty plain View as its root and a JavaScript proxy that
 * exposes start and stop. The proxy registers those two methods, declared by
 * HeartRateSectionJsExport, through the shared JSCoreBridge, and both have empty bodies here.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.view.View;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.javascript.JSCoreBridge;

public class HeartRateSection extends Section {
    @Override
    protected Section.SectionProxy getProxy(final JSContext ctx) throws JSException {
        return new HeartRateSectionProxy(ctx);
    }

    public HeartRateSection(Context context,
                            JSObject jsSection,
                            Float densityFactor){
        super(context, jsSection, densityFactor);
    }

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float densityFactor) {
        // The root is a bare View with no content or layout params of its own.
        return new View(context);
    }


    class HeartRateSectionProxy extends SectionProxy implements HeartRateSectionJsExport {
        public HeartRateSectionProxy(JSContext ctx) throws JSException {
            super(ctx);
            JSCoreBridge bridge = JSCoreBridge.getInstance();
            // Registers only the methods declared on HeartRateSectionJsExport, so start and stop
            // become callable from the JavaScript side of this section.
            bridge.proxyMethods(this, HeartRateSectionJsExport.class);
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }
    }
}
