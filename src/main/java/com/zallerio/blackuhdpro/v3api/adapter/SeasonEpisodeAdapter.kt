/*
 * Feeds an ExpandableListView with seasons as groups and their episodes as children. Each season's
 * episodes are looked up by its season number, not by its group position. Every group and child
 * view is inflated fresh, ignoring convertView, and shows only the season name or the episode
 * title. Ids are plain positions, and the adapter reports them as unstable.
 */
package com.zallerio.blackuhdpro.v3api.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v3api.content.Episode
import com.zallerio.blackuhdpro.v3api.content.Season
import com.br.cstecp2p.R

class SeasonEpisodeAdapter(private val activity: Activity,
                           private val headers: List<Season>,
                           private val children: HashMap<Int, List<Episode>>) : BaseExpandableListAdapter() {

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        val season = headers[groupPosition]
        // Throws if the season's number has no entry in children.
        return children[season.seasonNumber]!![childPosition]
    }

    /**
     * Ids are positions within the group, which is why hasStableIds returns false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val content = getChild(groupPosition, childPosition) as Episode

        // A new view is inflated on every call.
        val view = LayoutInflater.from(activity).inflate(R.layout.v3_item_series_episode, parent, false)

        val title = view.findViewById<TextView>(ViewIds.title)

        title.text = content.title

        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // A missing episode list or a bad group index gives 0, so that season expands to nothing.
        return try {
            children[headers[groupPosition].seasonNumber]!!.size
        } catch (e: Exception) {
            0
        }
    }

    override fun getGroup(groupPosition: Int): Any = headers[groupPosition]

    override fun getGroupCount() = headers.size

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val season = getGroup(groupPosition) as Season

        val view = LayoutInflater.from(activity).inflate(R.layout.v3_item_series_season, parent, false)

        val seasonTitle = view.findViewById<TextView>(ViewIds.seasonTitle)

        seasonTitle.text = season.name

        return view
    }

    override fun hasStableIds() = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true
}
