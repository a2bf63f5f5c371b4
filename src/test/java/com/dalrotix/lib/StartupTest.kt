package com.dalrotix.lib

import com.dalrotix.lib.data.model.AdModel.AllAds
import org.junit.Assert.assertEquals
import org.junit.Test

class StartupTest : AdTestBase() {
    @Test
    fun startsFromTheServersConfig() {
        start(AllAds(bannerAd = AllAds.BannerAd(listOf(ad("banner", "server-banner")))))
        waitUntil { initializations == 1 && banners.isNotEmpty() }
        assertEquals(1, initializations)
    }
}
