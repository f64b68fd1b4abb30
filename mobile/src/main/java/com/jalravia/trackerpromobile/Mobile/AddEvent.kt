/*
 * Screen for adding an event: it fills the eventsDropdown field with four fixed choices (Start,
 * Lunch, Break, End) shown through the event_item layout, and can return to the previous screen.
 */
package com.jalravia.trackerpromobile.Mobile

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.jalravia.trackerpromobile.R

class AddEvent : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_event)

        val eventDropDown = findViewById<TextInputLayout>(R.id.eventsDropdown)
        val events = arrayOf("Start", "Lunch", "Break", "End")
        val adapter = ArrayAdapter(this, R.layout.event_item, events)
        (eventDropDown.editText as? AutoCompleteTextView)?.setAdapter(adapter)
    }

    /**
     * Takes a View so it can act as a click handler, and leaves the screen the same way the back
     * key would.
     */
    fun MoveToPreviousActivity(view: View) {
        super.onBackPressed()
    }
}
