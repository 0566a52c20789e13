/*
 * Declares test hooks that scripts can call: a greeting, four numbered tests and a bitmap
 * load-and-measure pair.
 */
package uk.co.norbenex.me_at.managers;

import uk.co.norbenex.me_at.javascript.JSBitmap;
import uk.co.norbenex.me_at.sections.JsExport;

public interface TestManagerJsExport extends JsExport {
    void sayHello();

    void test1();

    void test2();

    void test3();

    void test4();

    JSBitmap loadImage(String fileName);

    Double printImageWidth(JSBitmap bitmap);
}
