/*
 * Contract for script-driven views: a reset call, script execution and a JSInterface accessor.
 */
package app.highlight;

public interface JsHighlightView {
    void clearView2();
    void runJavascript(String js, boolean bln);
    reader.js.JSInterface getJSInterface();
}
