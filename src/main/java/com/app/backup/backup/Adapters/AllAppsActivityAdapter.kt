/*
 * A RecyclerView adapter over a list of AppsModel: each row inflates allappsactivityadapter, and
 * its ViewHolder caches an icon, a tick image and an app-name label. The item count equals the
 * list size, so an empty list shows no rows.
 */
package com.app.backup.backup.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.backup.backup.Interfaces.AllAppsActivityAdapterListener
import com.app.backup.backup.Models.AppModel.AppsModel
import com.app.backup.backup.R
import com.joooonho.SelectableRoundedImageView

class AllAppsActivityAdapter(
     val context: Context,
     val appsModels: List<AppsModel>,
    val allAppsActivityAdapterListener: AllAppsActivityAdapterListener
) : RecyclerView.Adapter<AllAppsActivityAdapter.ViewHolder>() {
     val TAG="AllAppsActivityAdapter"

    /**
     * Looks up the three views once for each inflated row, so later binds reuse them without
     * calling findViewById again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val circleImageView: SelectableRoundedImageView = view.findViewById(R.id.circleImageView)
        val imageViewTick: ImageView = view.findViewById(R.id.imageViewTick)
        val textViewAppName: TextView = view.findViewById(R.id.textViewAppName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.allappsactivityadapter, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("ResourceAsColor")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {


    }

    override fun getItemCount(): Int {
        // Reads the list's current size on each call.
        return appsModels.size
    }
}
