/*
 * An immutable snapshot of a notification's state, title, message and progress, assembled with the
 * nested Builder, whose state is fixed at construction and whose other fields stay null unless
 * set. Progress pairs a kind with a value; the notifiers build it either as a determinate
 * percentage or as an indeterminate bar with 0.
 */
package com.solvilio.mxconnect.transfer;

import com.solvilio.mxconnect.transfer.StateType;

/**
 * Notification status, created through {@link Builder}.
 */
public class NotificationStatus {

    private StateType state;
    private String title;
    private String message;
    private Progress progress;

    public String getMessage() {
        return message;
    }

    public Progress getProgress() {
        return progress;
    }

    public String getTitle() {
        return title;
    }

    public StateType getState() {
        return state;
    }

    /**
     * Copies the builder's fields, so later builder calls do not change a status that has already
     * been built.
     */
    private NotificationStatus(Builder builder) {
        this.state = builder.state;
        this.title = builder.title;
        this.message = builder.message;
        this.progress = builder.progress;
    }

    public static class Builder {

        private String title;
        private final StateType state;
        private String message;
        private Progress progress;

        /**
         * @param state Notification state
         */
        public Builder(StateType state) {
            this.state = state;
        }

        public NotificationStatus build() {
            return new NotificationStatus(this);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setProgress(Progress progress) {
            this.progress = progress;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    public static class Progress {

        private final ProgressKind kind;
        private final int value;

        public enum ProgressKind {
            Invalid,
            Indeterminate,
            Determinate
        }

        /**
         * The Invalid kind discards the given number and stores -1; other kinds keep it, so
         * Determinate with 40 keeps 40.
         */
        public Progress(ProgressKind kind, int progress) {
            this.kind = kind;
            this.value = (kind != ProgressKind.Invalid) ? progress : -1;
        }

        public ProgressKind getKind() {
            return kind;
        }

        public int getValue() {
            return value;
        }

        public boolean isIndeterminate() {
            return kind == ProgressKind.Indeterminate;
        }
    }
}
