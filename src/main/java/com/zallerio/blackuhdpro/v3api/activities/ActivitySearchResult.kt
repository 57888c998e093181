/*
 * Shows the text from the launching intent's "searchQuery" extra inside a fixed sentence on one
 * text view; the screen keeps no other state.
 */
package com.zallerio.blackuhdpro.v3api.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.br.cstecp2p.R

class ActivitySearchResult : AppCompatActivity () {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activity_search_result)

        // With no such extra this is null, and the template below then prints the word "null".
        val searchQuery = intent.getStringExtra("searchQuery")

        val txtQuery = findViewById<TextView>(ViewIds.textQuery)
        txtQuery.text = "You searched for $searchQuery"
    }
}
