package com.brivanor.android

import android.widget.Button
import org.junit.Test

/**
 * The start (README): launches the app in its host, Robolectric, with the cart API stand-in running,
 * and prints the first screen. `mvn test` leaves it out; `mvn test -Dtest=Start` runs it.
 */
class Start : Harness() {
    @Test
    fun start() {
        launch()
        waitFor { rows().isNotEmpty() }
        println("Status: " + text(R.id.statusText))
        for (id in listOf(R.id.sendCartButton, R.id.receiveCartButton)) {
            val button = view<Button>(id)
            println("Button: " + button.text + (if (button.isEnabled) " (enabled)" else " (disabled)"))
        }
        rows().forEach { println("Row: " + it.first + " / " + it.second) }
        println("WebView: " + lastUrl)
    }
}
