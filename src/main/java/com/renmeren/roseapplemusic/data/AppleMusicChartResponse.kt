/*
 * Wraps chart data under results, which stays null until set.
 */
package com.renmeren.roseapplemusic.data

class AppleMusicChartResponse {
    var results : AppleMusicChartData? = null
}
