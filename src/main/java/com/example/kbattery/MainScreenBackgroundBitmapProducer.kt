/*
 * Suspends on BackgroundSettings to get the background bitmap, then publishes it, possibly null,
 * through a produceState scope.
 */
package com.example.kbattery

import android.graphics.Bitmap

import androidx.compose.runtime.ProduceStateScope

import com.example.kbattery.data.BackgroundSettings

import kotlinx.coroutines.CoroutineScope

@Suppress("UNUSED_PARAMETER")
internal class MainScreenBackgroundBitmapProducer(private val produceScope: ProduceStateScope<Bitmap?>, private val backgroundSettings: BackgroundSettings) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Assigning value makes Compose recompose the readers of the produced State.
        produceScope.value = backgroundSettings.getBackgroundBitmap()
    }
}
