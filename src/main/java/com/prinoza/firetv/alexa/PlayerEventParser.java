/*
 * Turns playback directive names into Player events, matching names case-insensitively. Rewind and
 * fast-forward become SEEK events with a fixed offset. Anything unmatched returns null, so the
 * chain moves on to the next parser.
 */
package com.prinoza.firetv.alexa;

public class PlayerEventParser extends EventParser {
    /**
     * Fixed jump for Rewind and FastForward; the handler sends it as 30 after dividing by 1000.
     */
    private static final int DEFAULT_SEEK = 30_000;

    public PlayerEventParser(EventParser nextParser) {
        super(nextParser);
    }

    @Override
    protected AlexaEvent parse(final SimpleDirective directive) {
        final String directiveName = directive.getDirective();
        final long value = directive.getValue();
        AlexaEvent event = null;

        if (AlexaEvent.Player.Type.PAUSE.name.equalsIgnoreCase(directiveName)) {
            event = new AlexaEvent.Player(AlexaEvent.Player.Type.PAUSE, 0);

        } else if (AlexaEvent.Player.Type.PLAY.name.equalsIgnoreCase(directiveName)) {
            event = new AlexaEvent.Player(AlexaEvent.Player.Type.PLAY, 0);

        } else if (AlexaEvent.Player.Type.REWIND.name.equalsIgnoreCase(directiveName)) {
            event = new AlexaEvent.Player(AlexaEvent.Player.Type.SEEK, -DEFAULT_SEEK);

        } else if (AlexaEvent.Player.Type.FORWARD.name.equalsIgnoreCase(directiveName)) {
            event = new AlexaEvent.Player(AlexaEvent.Player.Type.SEEK, DEFAULT_SEEK);

        } else if (AlexaEvent.Player.Type.SEEK.name.equalsIgnoreCase(directiveName) && value < 0) {
            event = new AlexaEvent.Player(AlexaEvent.Player.Type.SEEK, value);

        } else if (AlexaEvent.Player.Type.SEEK.name.equalsIgnoreCase(directiveName) && value > 0) {
            event = new AlexaEvent.Player(AlexaEvent.Player.Type.SEEK, value);
        } else if (AlexaEvent.Player.Type.RESTART.name.equalsIgnoreCase(directiveName)) {
            // StartOver keeps the directive value, though the handler sends no value for RESTART.
            event = new AlexaEvent.Player(AlexaEvent.Player.Type.RESTART, value);
        }
        return event;
    }
}
