package com.evtenia.speed;

import android.webkit.WebViewClient;

/**
 * Stand-in: the speed SDK's WebViewClient would route the page's requests through its proxy
 * server, which can't be had here; pages load directly, as with a plain WebViewClient.
 */
public class PZWebViewClient extends WebViewClient {
}
