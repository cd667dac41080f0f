/*
 * Binds recovered photos and videos to selectable RecyclerView rows and reports selection changes.
 * onBindViewHolder loads the thumbnail with Glide, shows a play icon from the model's isVideo
 * flag, and fills name, size and date from the file held in isFile. Tapping a row flips that
 * model's isChecked and tells the PhotoRecoveryAdapterListener how many items are now checked.
 * Selection state lives only in photoModels, which getSelected and getSelectedPosition scan to
 * read it back.
 */
package com.app.backup.backup.Adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.backup.backup.Interfaces.PhotoRecoveryAdapterListener
import com.app.backup.backup.Models.PhotoModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.FileService
import com.bumptech.glide.Glide
import com.joooonho.SelectableRoundedImageView

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class PhotoActivityAdapter(
        val context: Context,
        val photoModels: ArrayList<PhotoModel>,
        val photoRecoveryAdapterListener: PhotoRecoveryAdapterListener) :
        RecyclerView.Adapter<PhotoActivityAdapter.ViewHolder>() {

    val TAG = "PhotoActivityAdapter"

    /**
     * Caches the thumbnail, the tick and play overlays and the three text fields of one row so
     * binding does not look them up again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val relativeLayoutPhotoRecoveryAdapterLayout =
                view.findViewById<RelativeLayout>(R.id.relativeLayoutPhotoRecoveryAdapterLayout)

        val imageViewPhotoRecoveryAdapter =
                view.findViewById<SelectableRoundedImageView>(R.id.imageViewPhotoRecoveryAdapter)

        val imageViewTick = view.findViewById<ImageView>(R.id.imageViewTick)

        val imageViewPlay = view.findViewById<ImageView>(R.id.imageViewPlay)

        val textViewName = view.findViewById<TextView>(R.id.textViewName)

        val textViewSize = view.findViewById<TextView>(R.id.textViewSize)

        val textViewPath = view.findViewById<TextView>(R.id.textViewPath)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.photoactivityadapter, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        try {
            // A load failure is caught and printed so the text and icons below are still filled
            // for this row.
            Glide.with(context).load(File(photoModels.get(position).imageURI).toString()).into(holder.imageViewPhotoRecoveryAdapter)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        if (photoModels.get(position).isVideo) {
            holder.imageViewPlay.visibility = View.VISIBLE
        } else {
            holder.imageViewPlay.visibility = View.GONE
        }

        holder.textViewName.text = photoModels.get(position).isFile.name
        // length() gives the byte count passed to FileService.formatSize; java.io.File returns 0
        // for a missing file.
        holder.textViewSize.text = "Size: ${FileService().formatSize(photoModels.get(position).isFile.length())}"

        // The pattern gives a two-digit day, two-digit month and four-digit year joined by
        // hyphens, in the device's default time zone; a missing file's lastModified() of 0 formats
        // as the epoch day.
        val sdf = SimpleDateFormat("dd-MM-yyyy").format(Date(photoModels.get(position).isFile.lastModified()));
        holder.textViewPath.text = "Date $sdf"

        holder.imageViewTick.visibility = if (photoModels.get(position).isChecked) {
            View.VISIBLE
        } else {
            View.GONE
        }

        holder.imageViewTick.visibility = if (photoModels.get(position).isChecked) {
            View.VISIBLE
        } else {
            View.GONE
        }



        // The click toggles the model and redraws only this row's tick in place, without notifying
        // the adapter; position is the one captured at this bind.
        holder.relativeLayoutPhotoRecoveryAdapterLayout.setOnClickListener {

            photoModels.get(position).isChecked = !photoModels.get(position).isChecked

            holder.imageViewTick.visibility = if (photoModels.get(position).isChecked) {
                View.VISIBLE
            } else {
                View.GONE
            }

            Log.d(TAG, "Item Selection is ${getSelected().size}")
            // getSelected rescans the whole list, so the count is the total checked, for example 2
            // after checking two rows and 1 after then unchecking one of them.
            photoRecoveryAdapterListener.onSelectionStarted(getSelected().size)

        }

    }

    override fun getItemCount(): Int {
        return photoModels.size
    }

    fun getSelected(): ArrayList<PhotoModel> {
        var selected = ArrayList<PhotoModel>()

        for (i in 0 until photoModels.size) {
            if (photoModels.get(i).isChecked) {
                selected.add(photoModels.get(i))
            }
        }

        return selected
    }

    fun getSelectedPosition(): ArrayList<Int> {
        var selectedPosition = ArrayList<Int>()

        for (i in 0 until photoModels.size) {
            if (photoModels.get(i).isChecked) {
                selectedPosition.add(i)
            }
        }
        return selectedPosition
    }
}
