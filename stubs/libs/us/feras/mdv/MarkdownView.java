// Stand-in for the us.feras.mdv MarkdownView library, written from HA_Lovelace_Fragment's call
// (loadMarkdown(String)); not the real library. The markdown is turned into HTML with
// org.commonmark and loaded into this WebView.
package us.feras.mdv;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownView extends WebView {

    private static final Parser PARSER = Parser.builder().build();
    private static final HtmlRenderer RENDERER = HtmlRenderer.builder().build();

    public MarkdownView(Context context) {
        super(context);
    }

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Renders {@code markdown} (null is taken as empty) to HTML and shows it. */
    public void loadMarkdown(String markdown) {
        Node document = PARSER.parse(markdown == null ? "" : markdown);
        String body = RENDERER.render(document);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "</head><body>" + body + "</body></html>";
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
