// Stands in for the Kotlin Android Extensions synthetic properties of layout v3_activity_tv_preview (that compiler plugin is not served): each property looks its view up with findViewById.
package kotlinx.android.synthetic.main.v3_activity_tv_preview

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.br.cstecp2p.R

val Activity.listCategories: RecyclerView get() = findViewById(R.id.listCategories)
val Activity.listContent: RecyclerView get() = findViewById(R.id.listContent)
val Activity.listEpg: RecyclerView get() = findViewById(R.id.listEpg)
val Activity.listEpgIndicator: View get() = findViewById(R.id.listEpgIndicator)
val Activity.epgChannelIcon: ImageView get() = findViewById(R.id.epgChannelIcon)
val Activity.epgTitle: TextView get() = findViewById(R.id.epgTitle)
val Activity.desc: TextView get() = findViewById(R.id.desc)
val Activity.channelName: TextView get() = findViewById(R.id.channelName)
val Activity.layoutTitle: View get() = findViewById(R.id.layoutTitle)
val Activity.btnSettings: View get() = findViewById(R.id.btnSettings)
val Activity.btnAuxBack: View get() = findViewById(R.id.btnAuxBack)
val Activity.layoutBlur: View get() = findViewById(R.id.layoutBlur)
