/*
 * Robolectric checks of MainActivity's first launch: the page and the bridge it installs, the
 * permissions it requests, and whether it starts RelayService based on the "relay" preferences.
 */
package com.ralbelio.avmphone

import android.Manifest
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun startLoadsThePageAndAsksForPermissions() {
        val a = launch()
        // Assumes the WebView is the first child of the content view; the cast fails if the layout
        // puts something else there.
        val web = shadowOf(a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("App") as MainActivity.Bridge)
        // Exactly these two permissions, in this order, in the most recent request.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // With no relay preferences stored, launching starts no service.
        assertNull(shadowOf(a.application).nextStartedService)
        // The page ships in the app's assets.
        a.assets.open("index.html").close()
    }

    @Test fun startRestartsTheRelayOnlyWhenPairedAndLeftOn() {
        val relay = RuntimeEnvironment.getApplication().getSharedPreferences("relay", Context.MODE_PRIVATE)
        relay.edit().putString("token", "t").putBoolean("on", false).commit()
        // A stored token with "on" false starts nothing. Turning "on" to true makes the next
        // launch start RelayService.
        assertNull(shadowOf(launch().application).nextStartedService)
        relay.edit().putBoolean("on", true).commit()
        assertEquals(RelayService::class.java.name, shadowOf(launch().application).nextStartedService.component!!.className)
    }
}
