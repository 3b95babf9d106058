/*
 * Context extensions that hand work to other activities: a system chooser to share plain text, and
 * a view of a URL.
 */
package com.brivanor.android.util

import android.content.Context
import android.content.Intent
import android.net.Uri

fun Context.launchShareIntent(title: String, text: String) {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    startActivity(Intent.createChooser(intent, title))
}

fun Context.launchUrlIntent(url: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
