package com.prinoza.firetv.alexa;

/**
 * Maps one deserialized directive to the event the handler dispatches.
 */
public interface DirectiveParser {
    AlexaEvent parse(SimpleDirective directive);
}
