/*
 * Defines the three kinds of event a directive can become, and the handler dispatches on which
 * kind it gets. Show carries a content ID to play. Player carries a playback command and a numeric
 * value. Unhandled marks a directive that has no action here.
 */
package com.prinoza.firetv.alexa;

public interface AlexaEvent {
    class Show implements AlexaEvent {
        private final String id;
        private final String seriesName;
        /**
         * True when the season or the episode was asked for explicitly rather than filled in
         * automatically.
         */
        private final boolean isSpecify;

        public Show(String id, String seriesName, boolean isSpecify) {
            this.id = id;
            this.seriesName = seriesName;
            this.isSpecify = isSpecify;
        }

        public String getId() {
            return id;
        }

        public String getSeriesName() {
            return seriesName;
        }

        public boolean isSpecify() {
            return isSpecify;
        }

        @Override
        public String toString() {
            return "Show{" +
                    "id='" + id + '\'' +
                    ", seriesName='" + seriesName + '\'' +
                    ", isSpecify=" + isSpecify +
                    '}';
        }
    }

    class Player implements AlexaEvent {
        public enum Type {
            PLAY("Play"),
            PAUSE("Pause"),
            FORWARD("FastForward"),
            REWIND("Rewind"),
            SEEK("AdjustSeekPosition"),
            RESTART("StartOver");

            /**
             * Directive string that PlayerEventParser compares case-insensitively against the
             * incoming directive name.
             */
            public final String name;

            Type(String name) {
                this.name = name;
            }
        }

        private Type type;
        /**
         * Seek amount for SEEK events, which the handler divides by 1000 before sending; 0 for
         * PLAY and PAUSE.
         */
        private long value = 0;

        public Player(Type type, long value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public long getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Player{" +
                    "type=" + type +
                    ", value=" + value +
                    '}';
        }
    }

    class Unhandled implements AlexaEvent {
        public enum Type {
            NEXT("Next"),
            PREVIOUS("Previous"),
            /**
             * The only type that UnhandledEventParser produces.
             */
            NOT_SUPPORTED("directiveNotSupported");

            public final String name;

            Type(final String name) {
                this.name = name;
            }
        }

        private Type type;

        public Unhandled(final Type type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "Unhandled{" +
                    "type=" + type +
                    '}';
        }
    }
}
