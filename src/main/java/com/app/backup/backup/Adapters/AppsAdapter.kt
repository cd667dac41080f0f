/*
 * Binds AppsModel rows into AllAppsActivityAdapter's layout and view holder, showing the icon, the
 * name and a tick when isChecked is true. A tap or a long press is reported to the
 * OnItemClickListener with the holder's position. The list changes only through setItemChecked,
 * insert and clearAll, and each of them mutates modelList before notifying the adapter.
 */
package com.app.backup.backup.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.backup.backup.Interfaces.OnItemClickListener
import com.app.backup.backup.Models.AppModel.AppsModel
import com.app.backup.backup.R

/**
 * Installed apps with icon, name and a tick for the picked ones, in the row layout of
 * AllAppsActivityAdapter. A tap and a long press are handed to the listener with the position.
 */
class AppsAdapter(
    private val onItemClickListener: OnItemClickListener,
    val modelList: ArrayList<AppsModel>
) : RecyclerView.Adapter<AllAppsActivityAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllAppsActivityAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.allappsactivityadapter, parent, false)
        return AllAppsActivityAdapter.ViewHolder(view)
    }

    override fun onBindViewHolder(holder: AllAppsActivityAdapter.ViewHolder, position: Int) {
        val model = modelList[position]
        holder.circleImageView.setImageDrawable(model.icon)
        holder.textViewAppName.text = model.appName
        holder.imageViewTick.visibility = if (model.isChecked) View.VISIBLE else View.GONE
        // The position is read from the holder when the click happens, not captured from position
        // at bind time.
        holder.itemView.setOnClickListener { onItemClickListener.onItemClickListener(it, holder.adapterPosition) }
        holder.itemView.setOnLongClickListener {
            onItemClickListener.onItemLongClickListener(it, holder.adapterPosition)
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
    }

    override fun getItemCount(): Int = modelList.size

    fun setItemChecked(position: Int, checked: Boolean) {
        modelList[position].isChecked = checked
        notifyItemChanged(position)
    }

    fun insert(apps: List<AppsModel>) {
        modelList.addAll(apps)
        notifyDataSetChanged()
    }

    fun clearAll() {
        modelList.clear()
        notifyDataSetChanged()
    }
}
