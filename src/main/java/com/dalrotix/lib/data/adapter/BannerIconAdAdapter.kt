/*
 * Binds a fixed list of apps to rows inflated from item_banner_icon_ad; the list is never changed
 * after construction.
 */
package com.dalrotix.lib.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalrotix.lib.R
import com.dalrotix.lib.data.model.AdModel.AppDetail
import com.dalrotix.lib.extensions.load

/**
 * One item per in-house app, its icon and name; a click hands on the app's package name.
 */
class BannerIconAdAdapter(
    private val apps: List<AppDetail>,
    private val onClick: (packageName: String) -> Unit,
) : RecyclerView.Adapter<BannerIconAdAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAppIcon: ImageView = view.findViewById(R.id.ivAppIcon)
        val tvAppTitle: TextView = view.findViewById(R.id.tvAppTitle)
    }

    /**
     * Inflated without attaching, since RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_banner_icon_ad, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = apps[position]
        // The load extension tags the view with the URL, so a recycled row does not show an icon
        // meant for its earlier position.
        holder.ivAppIcon.load(app.appIconUrl.orEmpty())
        holder.tvAppTitle.text = app.name
        // A missing package name reaches onClick as an empty string.
        holder.itemView.setOnClickListener { onClick(app.packageName.orEmpty()) }
    }

    override fun getItemCount() = apps.size
}
