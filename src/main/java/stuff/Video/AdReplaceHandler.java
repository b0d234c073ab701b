/*
 * Tracks when a TV ad break is on air, measured against the stream's own clock rather than the
 * device clock. start() downloads an HLS manifest and reads its last program-date-time tag to work
 * out timeOffset. It then polls the ad-break list every interval seconds, and each newer list
 * triggers calcClosestBreak to store the chosen break's start and end. Callers poll
 * getAdBreakLength for the milliseconds left in the current break. stop() bumps pollGeneration so
 * that callbacks and scheduled polls begun before it do nothing.
 */
package stuff.Video;

import android.content.Context;
import android.os.Handler;

import base.MakoLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.AdLib.AdsConfiguration;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;

/**
 *         AdReplaceHandler
 *         <p/>
 *         Adreplace handler
 *
 */
public class AdReplaceHandler
{
    /**
     * Single shared instance, so the context passed on the first getInstance call is the one kept
     * for all later requests.
     */
    private static AdReplaceHandler mInstance = null;
    private Context mContext;

    /**
     * True from start() until stop() or a manifest failure. It keeps start() from launching a
     * second polling chain and lets loadAdsList bail out after stop().
     */
    private boolean active;
    /**
     * Each async request captures this value when it is sent and acts only if it still matches
     * when the reply arrives. Incrementing it in stop() makes every outstanding reply and posted
     * poll a no-op.
     */
    private int pollGeneration;

    private String manifestUrl;
    private String adBreaksUrl;
    /**
     * Seconds between break-list polls; multiplied by 1000 for postDelayed.
     */
    private int interval;
    /**
     * Seconds; breaks shorter than this are skipped in calcClosestBreak.
     */
    private int minBreakLength;
    /**
     * Seconds added to the manifest timestamp before the offset is computed.
     */
    private int manifestTimeAddition;

    /**
     * Device time minus stream time, in ms. It stays 0 until a manifest has been parsed, so until
     * then getCurrentTime equals the device clock.
     */
    private long timeOffset;
    private JSONObject adBreaks;
    private JSONObject closestBreak;

    /**
     * Start and end of the chosen break on the same millisecond scale as getCurrentTime; both are
     * 0 when no upcoming break was found.
     */
    private long startBreakTime;
    private long endBreakTime;
    /**
     * Timestamp of the newest break list already processed; a list that is not newer is ignored
     * unless it is flagged as a test.
     */
    private long lastTimestamp;

    private AdReplaceHandler(Context context)
    {
        mContext = context;

        // With no configuration every field keeps its default. manifestUrl stays null, so
        // getInnerManifest returns at once and start() only sets active.
        JSONObject configuration = AdsConfiguration.getTvAdReplaceConfig();
        if (configuration != null)
        {
            try
            {
                // load configurations
                manifestUrl = configuration.getString("inner_manifest_url");
                // Keys are read in order, so a missing key throws here and leaves this and every
                // later setting at its default (null or 0).
                adBreaksUrl = configuration.getString("ad_breaks_url");
                interval = configuration.getInt("ad_breaks_interval");
                minBreakLength = configuration.getInt("min_break_length");
                manifestTimeAddition = configuration.getInt("manifest_time_addition");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
    }

    public static AdReplaceHandler getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new AdReplaceHandler(context);
        }

        return mInstance;
    }

    public void start()
    {
        // Ignores repeated start() calls while a chain is already running.
        if (!active)
        {
            active = true;
            // starts the ad replace
            getInnerManifest();
        }
    }

    public void stop()
    {
        active = false;
        pollGeneration++;
    }

    public void getInnerManifest()
    {
        if (manifestUrl == null)
        {
            return;
        }
        // Snapshot so that a reply arriving after stop() does not start polling.
        final int generation = pollGeneration;

        // gets the inner manifest
        Utils.getStringAsync(manifestUrl, mContext, false, new AsyncHTTPStringResponseHandler()
        {
            @Override
            public void onSuccess(String success)
            {
                // 25 is the length of the tag text, so startIndex points just past it. lastIndexOf
                // picks the newest segment's time, and the timestamp runs up to the next #EXTINF.
                int startIndex = success.lastIndexOf("#EXT-X-PROGRAM-DATE-TIME:") + 25;
                int endIndex = success.indexOf("#EXTINF:", startIndex);

                String timestamp = success.substring(startIndex, endIndex);
                // Expects the date, a literal 'T', the time and then a zone offset.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                try
                {
                    long time = df.parse(timestamp).getTime();
                    // For example, a manifestTimeAddition of 10 moves the stream time 10000 ms
                    // later.
                    time += (manifestTimeAddition * 1000);

                    // Example: device now 1,000,000 and adjusted manifest time 970,000 give an
                    // offset of 30,000, so getCurrentTime reports the device time minus 30 s.
                    timeOffset = new Date().getTime() - time;
                    // gets the list of ad breaks
                    if (generation == pollGeneration)
                    {
                        // The offset is stored even for a stale reply, but polling starts only for
                        // the current generation.
                        loadAdsList();
                    }
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                    MakoLogger.error("ERROR", e.getMessage());
                    if (generation == pollGeneration)
                    {
                        // Only the current generation may clear active, which also lets a later
                        // start() try again.
                        active = false;
                    }
                }
            }

            @Override
            public void onFailure(String error)
            {
                if (generation == pollGeneration)
                {
                    // Same generation rule as the parse failure: clearing active allows start() to
                    // retry.
                    active = false;
                }
            }
        });
    }

    /**
     * Polls the break list every interval seconds. Both success and failure schedule the next
     * poll, so only stop() ends the chain; a poll scheduled before it does not run.
     */
    public void loadAdsList()
    {
        // Also stops a poll whose generation still matches but that runs after a manifest failure
        // cleared active.
        if (!active)
        {
            return;
        }

        // Captured for the scheduled re-poll below, so a poll posted before stop() never reruns.
        final int generation = pollGeneration;

        // gets list of ad breaks
        Utils.getJSONObjectAsync(adBreaksUrl, mContext, false, new AsyncHTTPJSONResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject success)
            {
                try
                {
                    // Stored even when the list is not newer; getAdBreakLength's later
                    // recalculation reads this object.
                    adBreaks = success;
                    long timestamp = adBreaks.getLong("timestamp");
                    // An is_test of 1 forces recalculation even when the timestamp has not
                    // advanced.
                    boolean isTest = !adBreaks.isNull("is_test") && adBreaks.getInt("is_test") == 1;

                    if (timestamp > lastTimestamp || isTest)
                    {
                        // found new list
                        lastTimestamp = timestamp;
                        calcClosestBreak();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    MakoLogger.error("ERROR", e.getMessage());
                }

                // schedules next ad break load
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Re-polls only if no stop() happened in between. The Handler posts to the
                        // looper of the thread delivering the response.
                        if (generation == pollGeneration)
                        {
                            loadAdsList();
                        }
                    }
                }, interval * 1000);
            }

            @Override
            public void onFailure(String error)
            {
                // schedules next ad break load
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Same generation check as the success path, so failures keep polling
                        // until stop().
                        if (generation == pollGeneration)
                        {
                            loadAdsList();
                        }
                    }
                }, interval * 1000);
            }
        });
    }

    /**
     * Walks the commercials in list order. Every break at least minBreakLength long overwrites the
     * start and end, and the scan returns at the first one not yet ended. Example with min 30 s
     * and current time 120000: a break of 0–20000 is too short, and a break of 100000–160000 is
     * kept and returned. If no break qualifies, both times are reset to 0, while closestBreak
     * keeps the last qualifying entry.
     */
    private void calcClosestBreak()
    {
        if (adBreaks == null)
        {
            return;
        }

        try
        {
            JSONArray commercials = adBreaks.getJSONArray("commercials");
            // current time adjusted by the manifest offset
            long currentTime = getCurrentTime();

            for (int i = 0; i < commercials.length(); i++)
            {
                // get start and end time for each commercial
                long start = commercials.getJSONObject(i).getLong("startdateutc");
                long end = commercials.getJSONObject(i).getLong("enddateutc");

                // int arithmetic: a minBreakLength of 30 gives 30000 ms.
                if (end - start >= minBreakLength * 1000)
                {
                    startBreakTime = start;
                    endBreakTime = end;
                    closestBreak = commercials.getJSONObject(i);
                    // stops once we found a good one
                    if (currentTime < endBreakTime)
                    {
                        return;
                    }
                }
            }

            // no upcoming ad break
            startBreakTime = 0L;
            endBreakTime = 0L;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
    }

    /**
     * Returns the ms left when the current time is in [start, end), otherwise -1. Example: start
     * 100000, end 160000, now 130000 returns 30000. With no break (both 0) the second test
     * matches, so it rescans and returns -1.
     */
    public long getAdBreakLength()
    {
        // gets the current time because of the manifest
        long currentTime = getCurrentTime();

        if (currentTime < startBreakTime)
        {
            // ad break didn't start yet
            return -1;
        }

        if (endBreakTime <= currentTime)
        {
            // at the end of an ad break
            // try to calc a new ad break and work with it
            calcClosestBreak();
            return -1;
        }

        // we have found our ad break, time to return it
        return endBreakTime - currentTime;
    }

    /**
     * Device time shifted by the manifest offset, which is the clock the break times are compared
     * against.
     */
    private long getCurrentTime()
    {
        return new Date().getTime() - timeOffset;
    }
}
