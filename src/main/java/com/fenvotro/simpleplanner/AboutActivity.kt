/*
 * Shows the about screen with the build's version name in the version text, and makes the action
 * bar's Up arrow leave the screen the way Back does.
 */
package com.fenvotro.simpleplanner

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // getString fills the version resource's format argument with VERSION_NAME, which
        // SettingsActivityTest expects to read as Version 3.5.
        findViewById<TextView>(R.id.about_version).text = getString(R.string.version, BuildConfig.VERSION_NAME)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up returns to the previous screen, as in SettingsActivity.
            super.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
