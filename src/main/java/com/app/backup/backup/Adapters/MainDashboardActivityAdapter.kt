/*
 * Shows the dashboard's category tiles in a RecyclerView and hands taps back to the caller. Each
 * MainDashboardModel's name picks one of seven fixed drawables and is copied into the tile label.
 * A click on the tile's RelativeLayout passes that model to the
 * MainDashboardActivityAdapterListener given at construction. The adapter keeps no state beyond
 * the list and listener it was handed.
 */
package com.app.backup.backup.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.backup.backup.Interfaces.MainDashboardActivityAdapterListener
import com.app.backup.backup.Models.MainDashboardModel
import com.app.backup.backup.R

import java.util.ArrayList

class MainDashboardActivityAdapter(
    val context: Context,
    val mainDashboardModels: ArrayList<MainDashboardModel>,
    val mainDashboardActivityAdapterListener: MainDashboardActivityAdapterListener
) :
    RecyclerView.Adapter<MainDashboardActivityAdapter.ViewHolder>() {

    val TAG = "MainDashboardActivityAdapter"

    /**
     * Holds the tile's root layout, icon and label, looked up once when the row is inflated.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val relativeLayoutMainDashboardActivityAdapterLayout =
            view.findViewById<RelativeLayout>(R.id.relativeLayoutMainDashboardActivityAdapterLayout)

        val imageViewMainDashboardActivityAdapterLayout =
            view.findViewById<ImageView>(R.id.imageViewMainDashboardActivityAdapterLayout)

        val textViewMainDashboardActivityAdapterLayout =
            view.findViewById<TextView>(R.id.textViewMainDashboardActivityAdapterLayout)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.maindashboardactivityadapterlayout, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {


        // Names are matched with exact, case-sensitive equality, so "Photos" or "PHOTOS " matches
        // no branch; then neither the icon nor the label is set, and a recycled holder keeps
        // whatever tile it showed before.
        if (mainDashboardModels.get(position).name.equals("PHOTOS")) {
            // Each branch sets the icon and then writes the model's name unchanged as the label,
            // so the tile text is the uppercase key itself, for example PHOTOS.
            holder.imageViewMainDashboardActivityAdapterLayout.setImageDrawable(context.resources.getDrawable(R.drawable.photobg))
            holder.textViewMainDashboardActivityAdapterLayout.text = mainDashboardModels.get(position).name
        } else if (mainDashboardModels.get(position).name.equals("CONTACTS")) {
            holder.imageViewMainDashboardActivityAdapterLayout.setImageDrawable(context.resources.getDrawable(R.drawable.contactbg))
            holder.textViewMainDashboardActivityAdapterLayout.text = mainDashboardModels.get(position).name
        } else if (mainDashboardModels.get(position).name.equals("DOCUMENTS")) {
            holder.imageViewMainDashboardActivityAdapterLayout.setImageDrawable(context.resources.getDrawable(R.drawable.documentbg))
            holder.textViewMainDashboardActivityAdapterLayout.text = mainDashboardModels.get(position).name
        } else if (mainDashboardModels.get(position).name.equals("VIDEOS")) {
            holder.imageViewMainDashboardActivityAdapterLayout.setImageDrawable(context.resources.getDrawable(R.drawable.videobg))
            holder.textViewMainDashboardActivityAdapterLayout.text = mainDashboardModels.get(position).name
        } else if (mainDashboardModels.get(position).name.equals("AUDIO")) {
            holder.imageViewMainDashboardActivityAdapterLayout.setImageDrawable(context.resources.getDrawable(R.drawable.audiobg))
            holder.textViewMainDashboardActivityAdapterLayout.text = mainDashboardModels.get(position).name
        } else if (mainDashboardModels.get(position).name.equals("APPS")) {
            holder.imageViewMainDashboardActivityAdapterLayout.setImageDrawable(context.resources.getDrawable(R.drawable.appsbg))
            holder.textViewMainDashboardActivityAdapterLayout.text = mainDashboardModels.get(position).name
        } else if (mainDashboardModels.get(position).name.equals("WHATSAPP")) {
            holder.imageViewMainDashboardActivityAdapterLayout.setImageDrawable(context.resources.getDrawable(R.drawable.whatsappbg))
            holder.textViewMainDashboardActivityAdapterLayout.text = mainDashboardModels.get(position).name
        }



        // A new listener replaces the old one on every bind. It captures position as it was at
        // this bind, so onItemClick receives whichever model sits at that index in
        // mainDashboardModels when the tap happens.
        holder.relativeLayoutMainDashboardActivityAdapterLayout.setOnClickListener {
            mainDashboardActivityAdapterListener.onItemClick(mainDashboardModels.get(position))
        }

    }

    /**
     * One tile per model, including models whose name matches no branch.
     */
    override fun getItemCount(): Int {
        return mainDashboardModels.size
    }
}
