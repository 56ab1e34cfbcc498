/*
 * Fetches a featured-carousel JSON feed on a background thread, turns qualifying entries into Clip
 * objects inside one Playlist held in a static field, and then notifies a static listener.
 * getFeaturedChannelData must be called first: it stores the context and listener that the task
 * reads, then starts the task. getDefaultChannelPlaylist and getClipById read the shared volatile
 * playlist, which is reset to null at the start of each fetch and set again only when parsing
 * succeeds.
 */
package com.prinoza.androidtv.home_screen_channel;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.prinoza.common.BrandedResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelClipApi {

    private String TAG = "ChannelClipApi";
    private static SuccessfulFeaturedCarouselRetrievalListener mListener;
    private static Context mContext;
    private ChannelClipApi(){}

    /**
     * Volatile so a playlist written on the background thread is visible to callers on other
     * threads.
     */
    private static volatile Playlist my_channel_playlist;

    /**
     * Overwrites the static listener and context, so only the most recent caller is notified, and
     * each call starts a new task.
     */
    static void getFeaturedChannelData(Context context, SuccessfulFeaturedCarouselRetrievalListener listener) {
        mListener = listener;
        mContext = context;
        new GetFeaturedCarousel().execute();
    }

    static Playlist getDefaultChannelPlaylist(){
        return my_channel_playlist;
    }

    /**
     * Linear scan by id, where TextUtils.equals also matches two nulls. Returns null when there is
     * no playlist or no id matches.
     */
    public static Clip getClipById(String clipId) {
        // Read into a local once so a concurrent reset to null cannot break the loop partway.
        Playlist playlist = my_channel_playlist;
        if(playlist != null) {
            for (Clip clip : playlist.getClips()) {
                if (TextUtils.equals(clip.getClipId(), clipId)) {
                    return clip;
                }
            }
        }
        return null;
    }

    interface SuccessfulFeaturedCarouselRetrievalListener {
        void onSuccessfulFeaturedCarouselRetrieval();
    }

    private static class GetFeaturedCarousel extends AsyncTask<Void, Void, Void> {
        private static String TAG = "GetFeaturedCarousel";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Making a request to url and getting response
            my_channel_playlist = null;
            List<Clip> clip_list = new ArrayList<Clip>();
            HttpHandler httpHandler = new HttpHandler();
            String jsonStr = httpHandler.makeServiceCall(BrandedResource.getString(mContext, "featured_carousel_feed_url"));
            Log.d(TAG, "Response from url: " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray entries = jsonObj.getJSONArray("list");
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject clip = entries.getJSONObject(i);
                        // Each entry's fields sit under its "doc" object.
                        clip = clip.getJSONObject("doc");
                        String title = "N/A";
                        try {
                            title = clip.getString("title");
                        } catch (JSONException ignored) {
                        }
                        String feature_type = clip.getString("feature_type");
                        // Only these four feature types become clips; entries of any other type
                        // are skipped.
                        if (feature_type.equals("episode") || feature_type.equals("show") || feature_type.equals("movie") || feature_type.equals("special")) {
                            String id = clip.getString("id");
                            JSONObject image_obj = clip.getJSONObject("main_image");
                            image_obj = image_obj.getJSONObject("sizes");
                            if (feature_type.equals("video")) {
                                title = clip.getString("video_title");
                            } else if (feature_type.equals("episode") || feature_type.equals("show") || feature_type.equals("movie") || feature_type.equals("special")) {
                                title = clip.getString("program_title");
                            }
                            // Stays empty except for episodes.
                            String series_id = "";
                            if (feature_type.equals("episode")) {
                                series_id = clip.getString("series_id");
                            }
                            String img = image_obj.getString("medium");
                            // The entry index becomes the clip's position string, so skipped
                            // entries leave gaps: keeping entries 0 and 2 yields "0" and "2".
                            Clip a_clip = new Clip(title, "", null, img, null, null, false,feature_type, series_id, id, Integer.toString(i), 0);
                            clip_list.add(a_clip);
                        }
                    }
                    // Assigned only after every entry parses, so one missing required field drops
                    // the whole playlist and leaves it null.
                    my_channel_playlist = new Playlist("Featured", clip_list, Integer.toString(1));
                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                }

            } else {
                Log.e(TAG, "Couldn't get json from server.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after both success and failure, so the callback does not
            // guarantee a playlist exists.
            if(mListener != null) {
                mListener.onSuccessfulFeaturedCarouselRetrieval();
            }
        }

    }
}
