package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a page's part in a web view, which runs no page under Robolectric: it fetches the page the
 * server gives, tells the web view's client that it loaded, makes the calls to the page's
 * "Android" interface that the client's scripts ask of it, and follows the page's links.
 */
public final class Page {
    public final WebView web;
    public final String url;
    public final String html;

    private Page(WebView web, String url, String html) {
        this.web = web;
        this.url = url;
        this.html = html;
    }

    /** The page the web view last loaded, loaded as a browser does. */
    public static Page load(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onLoadResource(web, url);
        client.onPageFinished(web, url);
        Page page = new Page(web, url, html);
        Object android = shadowOf(web).getJavascriptInterface("Android");
        if (android != null) {
            page.call(android, "setChannelName", page.find("<meta name=\"headertext\" content=\"([^\"]*)\""));
            page.call(android, "setVcmID", page.find("var vcmidOfContent=\"([^\"]*)\""));
            page.call(android, "setMakoCatDFP", page.find("var makoCatDFP=(\\{.*?\\}\\});"));
            page.call(android, "setChannelID", page.find("var currentChannelId=\"([^\"]*)\""));
            page.call(android, "setHeaderChannelID", page.find("<meta name=\"headertextChannel\" content=\"([^\"]*)\""));
        }
        return page;
    }

    private String find(String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        return m.find() ? m.group(1) : null;
    }

    private void call(Object target, String method, String value) {
        if (value == null) return;
        try {
            Method m = target.getClass().getMethod(method, String.class);
            m.setAccessible(true);
            m.invoke(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The page's answer to a script that logs its html after this tag to the console. */
    public void logHtml(String tag) {
        shadowOf(web).getWebChromeClient().onConsoleMessage(new android.webkit.ConsoleMessage(tag + html, url, 0, android.webkit.ConsoleMessage.MessageLevel.LOG));
    }

    /** The address of the page's link with this text. */
    public String link(String text) {
        String href = find("<a href=\"([^\"]*)\">(?:<[^>]*>)?" + Pattern.quote(text) + "<");
        if (href == null) throw new AssertionError("no link " + text + " in " + url);
        return href.replace("&amp;", "&");
    }

    /** A tap on the link with this text: the web view's client decides where it goes. */
    public boolean tap(String text) {
        return open(link(text));
    }

    /** A tap on the page's first link whose address starts so. */
    public boolean tapLinkTo(String start) {
        String href = find("<a href=\"(" + Pattern.quote(start) + "[^\"]*)\"");
        if (href == null) throw new AssertionError("no link to " + start + " in " + url);
        return open(href);
    }

    private boolean open(String href) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href);
    }
}
