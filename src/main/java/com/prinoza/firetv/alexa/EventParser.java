/*
 * Chain of responsibility: each link tries its own parse and otherwise defers to nextParser.
 */
package com.prinoza.firetv.alexa;

public abstract class EventParser {
    protected EventParser nextParser;

    public EventParser(EventParser nextParser) {
        this.nextParser = nextParser;
    }

    public AlexaEvent parseEvent(SimpleDirective directive) {
        final AlexaEvent event = parse(directive);
        // Recursion stops at UnhandledEventParser, whose parse never returns null, so its null
        // nextParser is never reached.
        return event != null ? event : nextParser.parseEvent(directive);
    }

    protected abstract AlexaEvent parse(SimpleDirective directive);
}
