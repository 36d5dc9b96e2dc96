/*
 * Shows the update layout and wires its one button to launchPlayStore with this app's own package
 * name, so the store page offered is always this app's.
 */
package com.veltanix.android.jackalholiday.ui

import android.os.Bundle
import android.widget.Button
import com.veltanix.android.jackalholiday.R

/** The forced update: the only way on is the store page of this app. */
class UpdateActivity : BaseWebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)

        findViewById<Button>(R.id.btn_update).setOnClickListener {
            launchPlayStore(packageName)
        }
    }
}
