/*
 * A console screen whose session entry opens SessionFragment in the frame layout. Each fragment is
 * pushed on the back stack, so Back returns to the console menu first.
 */
package com.minevel.aideal.console

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.minevel.aideal.R

class ConsoleActivity : Activity() {


    companion object {
        /**
         * The intent names only this class and carries no extras.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, ConsoleActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.console_activity)
        setupViews()
    }

    // Back pops one screen; only with none left does super close the console.
    override fun onBackPressed() {
        if (fragmentManager.backStackEntryCount == 0) super.onBackPressed()
        fragmentManager.popBackStack()
    }

    private fun setupViews() {
        findViewById<View>(R.id.txtSession)!!.setOnClickListener {
            showFragment(SessionFragment.newInstance())
        }
    }

    private fun showFragment(fragment: Fragment) {
        // Each click adds another back stack entry, even when the session screen is already
        // showing.
        fragmentManager.beginTransaction()
            .replace(R.id.frameLayout, fragment)
            .addToBackStack(null)
            .commit()
    }
}
