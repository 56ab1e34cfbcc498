/*
 * Holds the metadata for one video that the home-screen channel shows as a preview program.
 * ChannelTvProvider reads the title, description, card image, preview URL, clip type, series ID,
 * clip ID, content ID and aspect ratio to build each program, and writes the new program's row ID
 * back through setProgramId after a successful insert. A Clip can also cross process or component
 * boundaries as a Parcel, so the constructor that reads a Parcel and writeToParcel must keep the
 * same field order.
 */
package com.prinoza.androidtv.home_screen_channel;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;

public class Clip implements Parcelable {

    private final String mClipId;
    private final String mContentId;

    public String getTitle() { return mTitle; }

    public String getDescription() { return mDescription; }

    private final String mTitle;
    private final String mDescription;

    private final String mBgImageUrl;
    private final String mCardImageUrl;

    String getVideoUrl() {
        return mVideoUrl;
    }

    String getPreviewVideoUrl() { return mPreviewVideoUrl; }

    public boolean isVideoProtected() {
        return mIsVideoProtected;
    }

    private final String mVideoUrl;
    private final String mPreviewVideoUrl;
    private final boolean mIsVideoProtected;
    private final String mClipType;
    private final String mSeriesId;

    /**
     * The package constructor leaves this at 0; it only gets a real value once a program row has
     * been inserted for this clip. The view count likewise starts at 0.
     */
    private long mProgramId;
    private int mViewCount;
    private int mAspectRatio;

    Clip(String title,
         String description,
         String bgImageUrl,
         String cardImageUrl,
         String videoUrl,
         String previewVideoUrl,
         boolean isVideoProtected,
         String clipType,
         String seriesId,
         String clipId,
         String contentId,
         int aspectRatio) {
        mClipId = clipId;
        mContentId = contentId;
        mTitle = title;
        mDescription = description;
        mBgImageUrl = bgImageUrl;
        mCardImageUrl = cardImageUrl;
        mVideoUrl = videoUrl;
        mPreviewVideoUrl = previewVideoUrl;
        mIsVideoProtected = isVideoProtected;
        mClipType = clipType;
        mSeriesId = seriesId;
        mAspectRatio = aspectRatio;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Moving, adding or removing a
     * field in only one of the two would shift every later value into the wrong field.
     */
    private Clip(Parcel in) {
        mClipId = in.readString();
        mContentId = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
        mBgImageUrl = in.readString();
        mCardImageUrl = in.readString();
        mVideoUrl = in.readString();
        mPreviewVideoUrl = in.readString();
        // The flag travels as a single byte, 1 for true and 0 for false, matching the write side.
        mIsVideoProtected = in.readByte() == 1;
        mClipType = in.readString();
        mSeriesId = in.readString();
        mProgramId = in.readLong();
        mViewCount = in.readInt();
        mAspectRatio = in.readInt();
    }

    long getProgramId() {
        return mProgramId;
    }

    void setProgramId(long programId) {
        mProgramId = programId;
    }

    public String getClipId() {
        return mClipId;
    }

    public String getContentId() { return mContentId; }

    String getClipType() {
        return mClipType;
    }

    String getSeriesId() {
        return mSeriesId;
    }

    String getBackgroundImageUrl() {
        return mBgImageUrl;
    }

    public String getCardImageUrl() {
        return mCardImageUrl;
    }

    /**
     * Returns null instead of throwing when the stored URL is not valid URI syntax, so callers
     * must check for null.
     */
    URI getBackgroundImageURI() {
        try {
            return new URI(mBgImageUrl);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    URI getCardImageURI() {
        try {
            return new URI(getCardImageUrl());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Pre-increment returns the updated count. For example, a count of 0 becomes 1 and 1 is
     * returned.
     */
    int incrementViewCount() {
        return ++mViewCount;
    }

    void setViewCount(int viewCount) {
        mViewCount = viewCount;
    }

    public int getAspectRatio() {
        return mAspectRatio;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mClipId);
        dest.writeString(mContentId);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mBgImageUrl);
        dest.writeString(mCardImageUrl);
        dest.writeString(mVideoUrl);
        dest.writeString(mPreviewVideoUrl);
        dest.writeByte((byte) (isVideoProtected() ? 1 : 0));
        dest.writeString(mClipType);
        dest.writeString(mSeriesId);
        dest.writeLong(mProgramId);
        dest.writeInt(mViewCount);
        dest.writeInt(mAspectRatio);
    }

    /**
     * The Parcelable machinery uses this factory to rebuild Clips and arrays of Clips from a
     * Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Clip createFromParcel(Parcel in) {
            return new Clip(in);
        }

        @Override
        public Clip[] newArray(int size) {
            return new Clip[size];
        }
    };

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Clip{");
        sb.append("clipId=").append(mClipId);
        sb.append(", contentId='").append(mContentId).append('\'');
        sb.append(", title='").append(mTitle).append('\'');
        sb.append(", clipType='").append(mClipType).append('\'');
        sb.append(", seriesId='").append(mSeriesId).append('\'');
        sb.append(", videoUrl='").append(mVideoUrl).append('\'');
        sb.append(", backgroundImageUrl='").append(mBgImageUrl).append('\'');
        // Shows the parsed background URI next to the raw URL, and prints "null" when parsing
        // fails.
        sb.append(", backgroundImageURI='").append(String.valueOf(getBackgroundImageURI())).append('\'');
        sb.append(", cardImageUrl='").append(mCardImageUrl).append('\'');
        sb.append(", aspectRatio='").append(mAspectRatio).append('\'');
        sb.append(", programId='").append(mProgramId).append('\'');
        sb.append(", viewCount='").append(mViewCount).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
