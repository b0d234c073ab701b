/*
 * Routes a parsed page description to a screen. displayScreen compares the page type with a fixed
 * set of names and, for the matching name, builds an Intent for the matching activity, a custom
 * tab, or an external ACTION_VIEW, adds extras such as referer, partner and ad data, and starts
 * it; an unknown type does nothing. The page pattern supplies ids either directly or as the name
 * of a query parameter to read from the original URL. Several branches add FLAG_ACTIVITY_NEW_TASK,
 * which lets them start from a context that is not an activity.
 */
package handlers;

import activities.ArticleNoHeader;
import activities.ArticleViewer;
import activities.ArticleWebView;
import activities.LobbyActivity;
import activities.PushNotificationActivity;
import activities.SearchActivity;
import activities.VideoFeed;
import activities.VideoPlayerActivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import base.ChromeCustomTabsApi;

import infra.ConfigDataMakoMobile;

import objects.ArticleData;
import objects.Channel;

import stuff.Utils.PageViewDetails;
import stuff.Utils.Utils;
import stuff.Video.VideoDetails;

public class MakoDisplayScreenHandler
{
    /**
     * Page types are matched case-sensitively, and getPageType must not return null. ad_data is
     * used only by the article and video branches, and video only by ArticleViewer.
     */
    public static void displayScreen (Context context, PageViewDetails pageViewDetails, String ad_data,String partner, String referer, Boolean video) {

        if (pageViewDetails.getPageType().equals("Homepage")) { // Homepage
            Intent mainActivity = new Intent(context, LobbyActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing lobby to the front and drops the
            // activities above it, instead of stacking another copy.
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainActivity.putExtra("referer", referer);
            context.startActivity(mainActivity);
        }
        else if (pageViewDetails.getPageType().equals("Lobby")) { // Channel
            // A channel lobby is opened by passing a Channel built from the pattern's vcm id and
            // name, alongside the referer.
            Channel channelToOpen = new Channel();
            channelToOpen.mGuid = pageViewDetails.getPagePattern().getVcmId();
            channelToOpen.mName = pageViewDetails.getPagePattern().getName();
            Intent i = new Intent(context,LobbyActivity.class);
            i.putExtra("referer", referer);
            i.putExtra("channel", channelToOpen);
            context.startActivity(i);

        }
        else if (pageViewDetails.getPageType().equals("ArticleNoHeader")) {
            Intent articleNoHeaderActivity = new Intent(context, ArticleNoHeader.class);
            String url = pageViewDetails.getPageOriginalUrl();
            String iu = pageViewDetails.getPagePattern().getIu();
            // The iu extra is added only when non-empty, so the activity sees it as absent
            // otherwise.
            if(iu != null && iu.length() > 0)
                articleNoHeaderActivity.putExtra("iu",iu);
            articleNoHeaderActivity.putExtra("article-url", url);
            articleNoHeaderActivity.putExtra("partner", partner);
            articleNoHeaderActivity.putExtra("referer", referer);
            articleNoHeaderActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(articleNoHeaderActivity);
        }
        else if (pageViewDetails.getPageType().equals("ChromeCustomTabs")) { // chrome custom tabs

              new ChromeCustomTabsApi().openLinkInChromeCustomTabs(context, pageViewDetails.getPageOriginalUrl());

        }
        else if (pageViewDetails.getPageType().equals("ArticleViewer")) {
            Intent articleViewerIntent = new Intent(context, ArticleViewer.class);
            ArticleData rssArticleData = new ArticleData();
            String url = pageViewDetails.getPageOriginalUrl();
            // urls from prod should be replaced with the configured article domain
            if (Uri.parse(url).getHost().equalsIgnoreCase("www.mako.co.il") || Uri.parse(url).getHost().equalsIgnoreCase("mobile.mako.co.il") ) {
                Uri articleUri = Uri.parse(ConfigDataMakoMobile.getTagInGroup("sources", "article-domain"));
                url = url.replace(Uri.parse(url).getHost(), articleUri.getHost());
            }

            rssArticleData.setKeepScreenOn(pageViewDetails.getPagePattern().isKeepScreenOn());
            rssArticleData.setUrl(url);
            rssArticleData.setGuid(pageViewDetails.getPagePattern().getVcmId());
            rssArticleData.setAdData(ad_data);
            rssArticleData.setVideo(video);
            articleViewerIntent.putExtra("article-data", rssArticleData);
            articleViewerIntent.putExtra("partner", partner);
            articleViewerIntent.putExtra("referer", referer);
            articleViewerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(articleViewerIntent);
        }
        else if (pageViewDetails.getPageType().equals("Webview")) { // webView
            Intent articleWebView = new Intent(context, ArticleWebView.class);
            articleWebView.putExtra("url", pageViewDetails.getPageOriginalUrl());
            articleWebView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            articleWebView.putExtra("partner",partner);
            articleWebView.putExtra("referer",referer);
            context.startActivity(articleWebView);

        }
        else if (pageViewDetails.getPageType().equals("Search")) { // search
            Intent search = new Intent(context, SearchActivity.class);

            context.startActivity(search);

        }
        else if (pageViewDetails.getPageType().equals("VideoPlayer")) { // video Single

            Intent videoPlayerIntent = new Intent(context, VideoPlayerActivity.class);
            // setFlags replaces any flags, and addFlags later adds NEW_TASK, so the intent ends up
            // with both NO_ANIMATION and NEW_TASK.
            videoPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            VideoDetails vd = new VideoDetails();

            String relativeUrl;
            final Uri url;

            url = Uri.parse(pageViewDetails.getPageOriginalUrl());

            // A url query parameter in the page URL, once decoded, becomes the video URL; for
            // "...?url=/v/1.m3u8" that is "/v/1.m3u8". Without the parameter, the whole original
            // URL is used.
            if(url.getQueryParameter("url") !=null)
                relativeUrl = url.getQueryParameter("url");
            else relativeUrl = pageViewDetails.getPageOriginalUrl();

            vd.setVideoUrl(relativeUrl);
            vd.setRelativeVideoUrl(relativeUrl);

            // The guid is the pattern's vcm id; failing that, the query parameter named by the vcm
            // id indication; failing both, an empty string.
            vd.setGuid(
                    pageViewDetails.getPagePattern().getVcmId() != null ? pageViewDetails.getPagePattern().getVcmId()
                            :  pageViewDetails.getPagePattern().getVcmIdIndication() != null ? url.getQueryParameter(pageViewDetails.getPagePattern().getVcmIdIndication()) : "");

            // The channel and gallery ids follow the same rule but have no empty-string fallback,
            // so they are null when the named parameter is absent.
            vd.setChannelID(
                    pageViewDetails.getPagePattern().getChannelId() != null ? pageViewDetails.getPagePattern().getChannelId()
                            : url.getQueryParameter(pageViewDetails.getPagePattern().getChannelIdIndication())
            );

            vd.setGalleryChannelId(
                    pageViewDetails.getPagePattern().getGalleryId() != null ? pageViewDetails.getPagePattern().getGalleryId()
                            : url.getQueryParameter(pageViewDetails.getPagePattern().getGalleryIdIndication())
            );

            // The live flag comes from checking the video URL against the configured live URL
            // parameters.
            vd.setLiveStream(Utils.isLiveBroadcast(relativeUrl,ConfigDataMakoMobile.getTagInGroup("news-video", "live-url-params")));


            videoPlayerIntent.putExtra("video-details", vd);
            videoPlayerIntent.putExtra("ad-data", ad_data);
            videoPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(videoPlayerIntent);

        }
        else if (pageViewDetails.getPageType().equals("VideoFeed")) { // VideoFeed

            // VideoFeed derives the video details exactly as the VideoPlayer branch does, but
            // opens the feed activity instead.
            Intent videoFeedActivity = new Intent(context, VideoFeed.class);
            videoFeedActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            VideoDetails vd = new VideoDetails();

            String relativeUrl;
            final Uri pageUrl;

            pageUrl = Uri.parse(pageViewDetails.getPageOriginalUrl());

            if(pageUrl.getQueryParameter("url") !=null)
                relativeUrl = pageUrl.getQueryParameter("url");
            else relativeUrl = pageViewDetails.getPageOriginalUrl();

            vd.setVideoUrl(relativeUrl);
            vd.setRelativeVideoUrl(relativeUrl);

            vd.setGuid(
                    pageViewDetails.getPagePattern().getVcmId() != null ? pageViewDetails.getPagePattern().getVcmId()
                            :  pageViewDetails.getPagePattern().getVcmIdIndication() != null ? pageUrl.getQueryParameter(pageViewDetails.getPagePattern().getVcmIdIndication()) : "");

            vd.setChannelID(
                    pageViewDetails.getPagePattern().getChannelId() != null ? pageViewDetails.getPagePattern().getChannelId()
                            : pageUrl.getQueryParameter(pageViewDetails.getPagePattern().getChannelIdIndication())
            );

            vd.setGalleryChannelId(
                    pageViewDetails.getPagePattern().getGalleryId() != null ? pageViewDetails.getPagePattern().getGalleryId()
                            : pageUrl.getQueryParameter(pageViewDetails.getPagePattern().getGalleryIdIndication())
            );

            vd.setLiveStream(Utils.isLiveBroadcast(relativeUrl,ConfigDataMakoMobile.getTagInGroup("news-video", "live-url-params")));


            videoFeedActivity.putExtra("video-details", vd);
            videoFeedActivity.putExtra("ad-data", ad_data);
            videoFeedActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(videoFeedActivity);

        }
        else if (pageViewDetails.getPageType().equals("Notifications")) { // Notification


            Intent NotificationAcIt = new Intent(context, PushNotificationActivity.class);
            // The partner extra tells the notifications screen whether it was reached from a push
            // or from a URL scheme.
            Boolean isPush = Utils.isPushTriggered(context);
            if (isPush)
                NotificationAcIt.putExtra("partner", "Partner=PushNot");
            else
                NotificationAcIt.putExtra("partner", "Partner=Scheme");
            context.startActivity(NotificationAcIt);
        }
        else if (pageViewDetails.getPageType().equals("NewsFlash")) {
            // News flash URLs go to whatever app handles ACTION_VIEW for them; no NEW_TASK flag is
            // set in this branch.
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(pageViewDetails.getPageOriginalUrl()));
            context.startActivity(intent);
        }
        else if (pageViewDetails.getPageType().equals("Schemas")) { // schemas
            Intent intent;

            // For a schema page whose store URL yields a package name, the original URL opens when
            // that app is installed and the store URL opens when it is not; in every other case
            // the original URL opens.
            if (pageViewDetails.getPagePattern().getIsSchema()) {
                String packageName = Utils.getPackageNameFromUrl(pageViewDetails.getPagePattern().getStoreUrl());
                if(packageName != null && packageName.length() > 0) {
                    if (Utils.isAppInstalled(context, packageName)) {
                        intent = new Intent(Intent.ACTION_VIEW,Uri.parse(pageViewDetails.getPageOriginalUrl()));
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW,Uri.parse(pageViewDetails.getPagePattern().getStoreUrl()));
                    }
                }
                else {
                    intent = new Intent(Intent.ACTION_VIEW,Uri.parse(pageViewDetails.getPageOriginalUrl()));
                }
            }
            else {
                intent = new Intent(Intent.ACTION_VIEW,Uri.parse(pageViewDetails.getPageOriginalUrl()));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            context.startActivity(intent);


        }

    }

}
