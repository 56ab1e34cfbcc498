package com.prinoza.firetv.alexa;

/**
 * Implements DirectiveParser with a fixed chain of EventParsers. Show matching is tried first,
 * then player commands, and the Unhandled parser ends the chain as the catch-all.
 */
public class AlexaDirectiveParser implements DirectiveParser {

    private final EventParser eventParser;

    public AlexaDirectiveParser() {
        eventParser = new ShowEventParser(
                new PlayerEventParser(
                        new UnhandledEventParser(null)
                )
        );
    }

    @Override
    public AlexaEvent parse(final SimpleDirective directive) {
        return eventParser.parseEvent(directive);
    }
}
