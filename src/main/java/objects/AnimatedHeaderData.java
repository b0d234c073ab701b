/*
 * Holds settings for an animated header taken from the JSON list in App.sAnimatedHeaders.
 * fromConfiguration picks the first matching entry and hands it to fromJsonObject, which either
 * fills the fields at once from the entry's local block or stores a dfp animation_url and fetches
 * the settings asynchronously. reload refetches from that URL at most once a minute.
 * is_loading_complete tells callers whether the fields come from a finished load.
 */
package objects;

import android.content.Context;

import base.App;
import base.MakoLogger;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.Utils;

public class AnimatedHeaderData {
	private String vcmId = "",name = "", section_name = "", dfp_url = "";
	private String local_animated_gif_url = "", local_click_url = "";
	private String footer_image = "";
	private double local_animation_duration = 0.0;
	private int local_animation_height = 50, local_animation_images_margin_bottom = 0, local_animation_images_margin_top = 0, local_footer_image_height = 50;
	private boolean local_show_original_header_text = true;
	private String local_original_header_vertical_position = "bottom";
	private ArrayList<String> local_animation_image_urls;
	/**
	 * False while a DFP fetch is pending; set true by the local branch of fromJsonObject or by a
	 * fully parsed DFP response.
	 */
	private boolean is_loading_complete = false;
	/**
	 * Start time of the last DFP request, used by reload to allow one request per 60 seconds.
	 */
	private Date lastReloadTime;

	/**
	 * Returns the first entry matching on any one of vcmId, name or section_name, or null when the
	 * list is null or nothing matches. A null argument just disables that criterion. An entry
	 * missing any of the three keys throws in getString, is logged and skipped, and the scan goes
	 * on.
	 */
	public static AnimatedHeaderData fromConfiguration(Context context, 
													   String vcmId, String name, String sectionName) {
		if (App.sAnimatedHeaders != null) {
			for (int i = 0; i < App.sAnimatedHeaders.length(); i++) {
				try {
					JSONObject _ah = App.sAnimatedHeaders.getJSONObject(i);
					String vcm_id = _ah.getString("vcmId");
					String animated_header_name = _ah.getString("name");
					String animated_header_section_name = _ah.getString("section_name");
					// For example, arguments (null, "sports", null) match the first entry whose
					// name is "sports", whatever its vcmId or section_name.
					if (
							(vcm_id != null && vcmId != null && vcmId.equals(vcm_id)) ||
							(animated_header_name != null && (name != null) && name.equals(animated_header_name)) ||
							(animated_header_section_name != null && (sectionName != null) && (sectionName.equals(animated_header_section_name)))
					) {
						return fromJsonObject(_ah, context);
					}
				} catch (JSONException e) {
					MakoLogger.error("ERROR", e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * Builds a new instance from one entry and never returns null. A JSONException is logged and
	 * the partly filled object is returned with is_loading_complete still false.
	 */
	public static AnimatedHeaderData fromJsonObject(JSONObject ah, Context context) {
		AnimatedHeaderData _ah_data = new AnimatedHeaderData();

		try {
			_ah_data.vcmId = ah.getString("vcmId");
			_ah_data.name = ah.getString("name");
			_ah_data.section_name = ah.getString("section_name");

			// isNull is checked before each getJSONObject, so a missing dfp block, or a missing or
			// empty URL, falls through to the local branch instead of throwing.
			boolean useDFP = !ah.isNull("dfp") && !ah.getJSONObject("dfp").isNull("animation_url")
					&& ah.getJSONObject("dfp").getString("animation_url").length() > 0;
			if (useDFP) {
				// load data from DFP
				_ah_data.dfp_url = ah.getJSONObject("dfp").getString("animation_url");
				_ah_data.is_loading_complete = false;
				// Must follow the dfp_url assignment, since loadFromDFP does nothing without a
				// URL.
				_ah_data.loadFromDFP(context);
			} else {
				// use the local variant
				if (!ah.isNull("local")) {
					JSONObject local = ah.getJSONObject("local");

					if (!local.isNull("animated_gif_url"))
						_ah_data.local_animated_gif_url = local.getString("animated_gif_url");

					// The image list and animation_duration are read only when no GIF URL is given
					// and animation_images exists; with a GIF, the duration keeps 0.0 and the list
					// stays null.
					if (_ah_data.local_animated_gif_url == null
							|| (_ah_data.local_animated_gif_url.length() == 0 && !local.isNull("animation_images"))) {

						_ah_data.local_animation_image_urls = new ArrayList<String>();
						JSONArray _local_animations_images = local.getJSONArray("animation_images");

						for (int j = 0; j < _local_animations_images.length(); j++) {
							_ah_data.local_animation_image_urls.add(_local_animations_images.getString(j));
						}

						// Read as a double, so a fractional duration such as 1.5 is kept.
						_ah_data.local_animation_duration = local.getDouble("animation_duration");
					}

					// These keys are required even when a GIF is used; a missing one throws,
					// leaving later fields at their defaults.
					_ah_data.footer_image = local.getString("footer_image");

					_ah_data.local_animation_height = local.getInt("animation_height");
					_ah_data.local_animation_images_margin_bottom = local.getInt("animation_images_margin_bottom");
					_ah_data.local_animation_images_margin_top = local.getInt("animation_images_margin_top");
					_ah_data.local_footer_image_height = local.getInt("footer_image_height");
					_ah_data.local_click_url = local.getString("click_url");
					// Only the integer 1 gives true; 0, 2 or any other number gives false.
					_ah_data.local_show_original_header_text = local.getInt("show_original_header_text") == 1 ? true : false;
					_ah_data.local_original_header_vertical_position = local.getString("original_header_vertical_position");
				}

				// Also reached when the local block is absent, so an entry with neither a dfp URL
				// nor a local block yields a complete object holding only defaults.
				_ah_data.is_loading_complete = true;
			}

		} catch (JSONException e) {
			MakoLogger.error("ERROR", e.getMessage());
		}

		return _ah_data;
	}

	/**
	 * A call 45 s after the last request does nothing; one at 61 s (over 60,000 ms) clears the
	 * flag and refetches.
	 */
	public void reload(Context context) {
		Date now = new Date();
		if (lastReloadTime == null ||
				(now.getTime() - lastReloadTime.getTime()) > (60 * 1000)) {
			this.is_loading_complete = false;
			loadFromDFP(context);
		}
	}

	/**
	 * Records the request time before sending, so the throttle counts from a request's start, not
	 * its completion; the handler later overwrites this object's fields.
	 */
	private void loadFromDFP(Context context) {

		if (this.dfp_url != null && this.dfp_url.length() > 0) {

			lastReloadTime = new Date();
			
			String url = this.dfp_url;

			Utils.getJSONObjectAsync(url, context, true, new AsyncHTTPJSONResponseHandler() {
				@Override
				public void onSuccess(JSONObject json) {
					if (json != null) {
						try {

							// A null GIF key becomes an empty string, which selects the image-list
							// path below.
							local_animated_gif_url = (json.isNull("animated_gif_url") ? "" : json.getString("animated_gif_url"));

							// Blank entries are dropped here; a missing animation_images or
							// animation_duration throws and ends the update.
							if (local_animated_gif_url == null || local_animated_gif_url.length() == 0) {

								local_animation_image_urls = new ArrayList<String>();
								JSONArray _local_animations_images = json.getJSONArray("animation_images");

								for (int j = 0; j < _local_animations_images.length(); j++) {
									if (_local_animations_images.getString(j) != null && _local_animations_images.getString(j).length() > 0)
										local_animation_image_urls.add(_local_animations_images.getString(j));
								}

								local_animation_duration = json.getDouble("animation_duration");
							}

							// Values are read with getString and parsed, so "50" and 50 both give
							// 50; the footer fields are not touched by this response.
							local_animation_height = Integer.parseInt(json.getString("animation_height"));
							local_animation_images_margin_bottom = Integer.parseInt(json.getString("animation_images_margin_bottom"));
							local_animation_images_margin_top = Integer.parseInt(json.getString("animation_images_margin_top"));
							local_click_url = json.getString("click_url");
							local_show_original_header_text = Integer.parseInt(json.getString("show_original_header_text")) == 1 ? true : false;
							local_original_header_vertical_position = json.getString("original_header_vertical_position");

							// Set last, so a JSONException above leaves the flag false even though
							// earlier fields may already hold new values.
							is_loading_complete = true;

						} catch (JSONException e) {
							MakoLogger.error("ERROR", e.getMessage());
						}
					}
				}

				// On failure the flag stays false and the fields keep their previous values.
				@Override
				public void onFailure(String content) {
				}
			});

		}
	}

	/**
	 * vcmId
	 * @return
	 */
	public String getVcmId() {
		return vcmId;
	}

	/**
	 * name
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * section name
	 * @return
	 */
	public String getSection_name() {
		return section_name;
	}

	/**
	 * dfp url
	 * @return
	 */
	public String getDfp_url() {
		return dfp_url;
	}

	/**
	 * local animated gif url
	 * @return
	 */
	public String getLocal_animated_gif_url() {
		return local_animated_gif_url;
	}

	/**
	 * local click url
	 * @return
	 */
	public String getLocal_click_url() {
		return local_click_url;
	}

	/**
	 * local animation duration
	 * @return
	 */
	public double getLocal_animation_duration() {
		return local_animation_duration;
	}

	/**
	 * local animation height
	 * @return
	 */
	public int getLocal_animation_height() {
		return local_animation_height;
	}

	/**
	 * local animation images margin bottom
	 * @return
	 */
	public int getLocal_animation_images_margin_bottom() {
		return local_animation_images_margin_bottom;
	}

	/**
	 * local animation images margin top
	 * @return
	 */
	public int getLocal_animation_images_margin_top() {
		return local_animation_images_margin_top;
	}

	/**
	 * local show original header text
	 * @return
	 */
	public boolean isLocal_show_original_header_text() {
		return local_show_original_header_text;
	}

	/**
	 * local original header vertical position
	 * @return
	 */
	public String getLocal_original_header_vertical_position() {
		return local_original_header_vertical_position;
	}

	/**
	 * local animation image urls
	 * @return
	 */
	public ArrayList<String> getLocal_animation_image_urls() {
		return local_animation_image_urls;
	}

	/**
	 * is loading completed ?
	 * @return
	 */
	public boolean is_loading_complete() {
		return is_loading_complete;
	}

	public String getFooter_image() {
		return footer_image;
	}

	public void setFooter_image(String footer_image) {
		this.footer_image = footer_image;
	}


	public int getLocal_footer_image_height() {
		return local_footer_image_height;
	}

	public void setLocal_footer_image_height(int local_footer_image_height) {
		this.local_footer_image_height = local_footer_image_height;
	}
}
