/*
 * Builder-made holder for three connection timing settings: retry intervals, reconnect timeouts
 * and an initial connection timeout. The constructor is private, so a ConnectionProfile can only
 * come from Builder.build(), which takes the builder's current references. Anything never set
 * stays null, and the getters hand back the stored arrays themselves.
 */
package com.mivotor.assist.sdk.config.impl;

public class ConnectionProfile {

    public static class Builder {

        private Double[] retryIntervals;
        private Double[] reconnectTimeouts;
        private Double initialConnectionTimeout;

        public Builder setInitialConnectionTimeout(Double initConnTimeout) {
            this.initialConnectionTimeout = initConnTimeout;
            return this;
        }

        /**
         * Varargs: a call with no arguments stores an empty array, not null, so "none" stays
         * distinct from "never set".
         */
        public Builder setReconnectTimeouts(Double... reconnectTimeouts) {
            this.reconnectTimeouts = reconnectTimeouts;
            return this;
        }

        public Builder setRetryIntervals(Double... retryIntervals) {
            this.retryIntervals = retryIntervals;
            return this;
        }

        public ConnectionProfile build() {
            return new ConnectionProfile(this);
        }

    }

    public Double getInitialConnectionTimeout() {
        return initialConnectionTimeout;
    }

    public Double[] getReconnectTimeouts() {
        return reconnectTimeouts;
    }

    public Double[] getRetryIntervals() {
        return retryIntervals;
    }

    private final Double[] retryIntervals;
    private final Double[] reconnectTimeouts;
    private final Double initialConnectionTimeout;

    private ConnectionProfile(Builder builder) {
        this.retryIntervals = builder.retryIntervals;
        this.reconnectTimeouts = builder.reconnectTimeouts;
        this.initialConnectionTimeout = builder.initialConnectionTimeout;
    }
}
