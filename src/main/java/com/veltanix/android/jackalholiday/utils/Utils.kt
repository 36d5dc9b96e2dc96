/*
 * Gathers small helpers shared by screens: network status, toolbar setup, toasts, snackbars, a
 * dialog, number and relative-time text, fade transitions and mapping errors to user messages. The
 * held Context is used for the connectivity service and toasts. Snackbars, dialogs, toolbars and
 * transitions instead use the view or activity passed in, so they act on whatever screen the
 * caller gives.
 */
package com.veltanix.android.jackalholiday.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.transition.Fade
import androidx.transition.TransitionManager
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import java.io.IOException
import java.net.ConnectException
import java.text.NumberFormat
import java.text.ParseException
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class Utils(private val context: Context) {

    fun isNetworkOn(): Boolean {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // This is null when there is no default network, which is reported as offline.
            val networkOn = connectivity.activeNetworkInfo
            return networkOn != null && networkOn.isConnected
        }

    fun setToolbar(toolbar: Toolbar, title: String, activity: AppCompatActivity) {
        // The action bar must be set first, or supportActionBar stays null and the settings below
        // are skipped.
        activity.setSupportActionBar(toolbar)
        with(activity){
            supportActionBar?.title = title
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(false)
        }
    }

    fun setToolbar(toolbar: Toolbar, activity: AppCompatActivity) {
        activity.setSupportActionBar(toolbar)
    }

    fun longToast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    fun shortToast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun longSnackbar(view: View, text: String) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show()
    }

    fun shortSnackbar(view: View, text: String) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show()
    }

    fun showSimpleDialog(title: String, message: String, activity: Activity) {
        // The dialog builder needs an activity, not the held Context, to attach to a window.
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setCancelable(true)
        builder.setPositiveButton(
            "Ok"
        ) { dialog, _ -> dialog.cancel() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    fun indefiniteSnackbar(view: View, text: String) {
        Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE).show()
    }

    fun getFormattedAmount(amount: Int): String {
        // Groups thousands with commas: 1234567 gives "1,234,567".
        return NumberFormat.getNumberInstance(Locale.ENGLISH).format(amount.toLong())
    }

    fun animateShow(parent: ViewGroup, view: View, isShow: Boolean) {
        val transition = Fade()
        transition.duration = 1000
        transition.addTarget(view)
        // This must run before the visibility change so the transition records the change and
        // fades the view. Without it, the view switches at once.
        TransitionManager.beginDelayedTransition(parent, transition)
        view.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    fun animateFade(parent: ViewGroup, view: View, isShow: Boolean) {
        val transition = Fade()
        transition.duration = 1000
        transition.addTarget(view)
        TransitionManager.beginDelayedTransition(parent, transition)
        view.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    fun convertTimeToText(retrievedTime: Date): String {
        try {
            val curDateTime = Date()
            // A time in the future makes this negative, so the first branch returns a negative
            // count of seconds.
            val diffInMs = curDateTime.time - retrievedTime.time
            val diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs)
            val diffInMin = TimeUnit.MILLISECONDS.toMinutes(diffInMs)
            val diffInHr = TimeUnit.MILLISECONDS.toHours(diffInMs)
            val diffInDay = TimeUnit.MILLISECONDS.toDays(diffInMs)
            return when {
                // Each unit is checked smallest first: 90 seconds fails the seconds test and gives
                // 1 minute. 30 hours gives 1 day.
                diffInSec < 60 -> "$diffInSec Detik yang lalu"
                diffInMin < 60 -> "$diffInMin Menit yang lalu"
                diffInHr < 24 -> "$diffInHr Jam yang lalu"
                else -> "$diffInDay Hari yang lalu"
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return ""
    }

    fun getThrowableMessage(exception: Throwable): String {
        return when (exception) {
            is HttpException -> when (exception.code()) {
                404 -> "Data Tidak ditemukan"
                401 -> "Akun tidak terverifikasi"
                else -> "Server sedang diperbaiki silahkan coba beberapa saat lagi"
            }
            is ConnectException -> "Tidak dapat terhubung dengan Server"
            is IOException -> "Tidak dapat terhubung dengan Server"
            else -> "Tidak dapat terhubung dengan Server"
        }
    }
}
