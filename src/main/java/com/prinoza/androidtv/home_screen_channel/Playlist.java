package com.prinoza.androidtv.home_screen_channel;

import java.util.List;

/**
 * A named list of clips; only the clips are read by the callers.
 */
public class Playlist {

    private final String mName;
    private final List<Clip> mClips;
    private final String mId;

    public Playlist(String name, List<Clip> clips, String id) {
        mName = name;
        mClips = clips;
        mId = id;
    }

    public List<Clip> getClips() {
        return mClips;
    }
}
