/*
 * Ends the parser chain by accepting any directive as NOT_SUPPORTED, so parsing always yields an
 * event.
 */
package com.prinoza.firetv.alexa;

public class UnhandledEventParser extends EventParser {
    public UnhandledEventParser(EventParser nextParser) {
        super(nextParser);
    }

    @Override
    protected AlexaEvent parse(final SimpleDirective directive) {
        return new AlexaEvent.Unhandled(AlexaEvent.Unhandled.Type.NOT_SUPPORTED);
    }
}
