package com.torvenor.kyc_ml.video

abstract class TimeFormatter {

    companion object {

        /**
         * Formats a duration in milliseconds as mm:ss, or as hh:mm:ss when it spans at least one hour.
         */
        fun formatMillis(millis: Long): String {
            // For 3725000 ms, minutes = 62 % 60 = 2, seconds = 5 and hours = 1, giving "01:02:05".
            val minutes = (millis.toInt() / (1000 * 60) % 60)
            val seconds = (millis.toInt() % 60000 / 1000)
            val hours = (millis.toInt() / (1000 * 60 * 60))

            return if (hours > 0) java.lang.String.format("%02d:%02d:%02d", hours, minutes, seconds) else java.lang.String.format(
                "%02d:%02d",
                minutes,
                seconds
            )
        }

    }

}
