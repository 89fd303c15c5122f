package com.belronor.android.weather.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.weather.mapsdk.MapFixture
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.TWCMapView
import com.weather.mapsdk.enums.TWCMapSDKStyle
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.interfaces.OnTWCMapReadyCallback
import com.weather.mapsdk.props.MapOptions
import com.weather.stubs.keystore.AndroidKeyStoreProvider
import com.weather.stubs.server.DataServer
import com.wlex.android.weather.R
import java.io.File
import java.security.Security
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The app started as the launcher starts it, under Robolectric: the Activity that the manifest names
 * for the launcher, with the key store stand-in registered and the data-server setting pointing the
 * licence check at a data server stand-in, which refuses it.
 */
internal object AppStart {
    private val server by lazy { DataServer.start() }

    fun launch(): Activity {
        System.setProperty("weather.dataServer", server.httpUrl)
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        TWCMapSDK.optionsHolder.clear()
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(launcher.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activity, launcher).setup().get()
    }

    /**
     * Puts in place what a granted licence check leaves and runs the map setup that a grant runs
     * next (prepareMap), with [activity] as its ready callback.
     */
    fun grant(activity: MainActivity): TWCMapView {
        MapFixture.grant()
        val map = activity.findViewById<TWCMapView>(R.id.map_view)
        TWCMapView::class.java.getDeclaredMethod("prepareMap", MapOptions::class.java, OnTWCMapReadyCallback::class.java, TWCMapSDKStyle::class.java)
            .apply { isAccessible = true }.invoke(map, TWCMapSDK.optionsHolder[TWCOptions.MapOptions], activity, TWCMapSDKStyle.Light)
        return map
    }

    /** The licence check's refusal, as the map view logs it. */
    fun refusal(): String = MapFixture.await { ShadowLog.getLogsForTag("MapSDKv2").firstOrNull { it.msg.startsWith("TWCMapView") }?.msg }

    /** Writes target/[name].png, the windows drawn one over another, and target/[name].txt, their shown texts. */
    fun write(name: String, vararg windows: View) {
        val root = windows.first()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        windows.forEach { it.draw(Canvas(bitmap)) }
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("target/$name.txt").writeText(windows.flatMap(::texts).joinToString("\n", postfix = "\n"))
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
