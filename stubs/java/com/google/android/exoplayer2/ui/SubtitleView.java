/* Stand-in for ExoPlayer 2.11, written for this project from its callers: the view subtitles would be
 * drawn in; nothing is drawn. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.List;

public final class SubtitleView extends View implements TextOutput {
    public SubtitleView(Context context) {
        super(context);
    }

    public void setStyle(CaptionStyleCompat style) {
    }

    public void setFractionalTextSize(float fractionOfHeight) {
    }

    @Override
    public void onCues(List<Cue> cues) {
    }
}
