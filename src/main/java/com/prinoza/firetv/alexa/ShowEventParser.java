/*
 * Recognizes directives that name a show, meaning a non-empty "show" field, and builds a Show
 * event from them.
 */
package com.prinoza.firetv.alexa;

import android.text.TextUtils;

public class ShowEventParser extends EventParser {
    public ShowEventParser(EventParser nextParser) {
        super(nextParser);
    }

    @Override
    protected AlexaEvent parse(final SimpleDirective directive) {
        AlexaEvent event = null;

        if (!TextUtils.isEmpty(directive.getSeriesId())) {
            event = new AlexaEvent.Show(pickId(directive), directive.getSeriesName(), isSpecified(directive));
        }

        return event;
    }

    private String pickId(SimpleDirective directive) {
        // Uses the directive id, then the first next5shows entry's id, and otherwise null.
        return !TextUtils.isEmpty(directive.getId())
                ? directive.getId()
                : !directive.getNext5shows().isEmpty()
                ? directive.getNext5shows().get(0).getId()
                : null;
    }

    private boolean isSpecified(SimpleDirective directive) {
        // Specified when either season or episode was not autofilled, e.g. season_autofill false
        // and episode_autofill true gives true.
        return directive.isSeasonRequested() || directive.isEpisodeRequested();
    }
}
