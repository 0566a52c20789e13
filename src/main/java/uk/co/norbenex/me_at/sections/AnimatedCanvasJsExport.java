/*
 * Declares the image, pause, resume and share controls an animated canvas offers scripts.
 */
package uk.co.norbenex.me_at.sections;

interface AnimatedCanvasJsExport extends JsExport {

    void updateImages();

    void pause();

    void resume();

    void share();
}
