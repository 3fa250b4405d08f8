/*
 * Keeps fixed limits in a companion object, and getters expose only the retry count and the
 * maximum duration.
 */
package com.video.editor

class Config {

    companion object {
        /**
         * default delay ms
         */
        private const val defaultDelayMs: Int = 3 * 1000

        /**
         * default limit
         */
        private const val defaultLimit: Int = 10

        private var state: Int = 1

        /**
         * 120,000,000 microseconds, which is 120 seconds.
         */
        private var maxDurationUs = 120000000L

        private var maxRetries = 3

        /**
         * Returns 3 unless the value is changed elsewhere in this class.
         */
        fun getMaxRetries(): Int {
            return maxRetries
        }

        fun getMaxDurationUs(): Long {
            return maxDurationUs
        }
    }
}
