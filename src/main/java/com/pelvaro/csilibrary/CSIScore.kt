package com.pelvaro.csilibrary

enum class CSIScore(val score: Int) {
    DISCONNECTED(1),
    POOR(2),
    FAIR(3),
    GOOD(4),
    EXCELLENT(5);

    companion object {
        /** Lower is better: the best score whose limit [value] stays within. */
        fun ofLowerIsBetter(value: Long, excellent: Long, good: Long, fair: Long): CSIScore = when {
            value <= excellent -> EXCELLENT
            value <= good -> GOOD
            value <= fair -> FAIR
            else -> POOR
        }

        /** Higher is better: the best score whose limit [value] reaches. */
        fun ofHigherIsBetter(value: Long, excellent: Long, good: Long, fair: Long): CSIScore = when {
            value >= excellent -> EXCELLENT
            value >= good -> GOOD
            value >= fair -> FAIR
            else -> POOR
        }
    }
}
