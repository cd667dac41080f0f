/*
 * Feeds a list of PhotoModel items into a RecyclerView grid. onCreateViewHolder inflates the
 * photoactivityadapter layout, and onBindViewHolder loads each thumbnail with Glide and sets the
 * play and tick icons. The adapter reads isChecked but never changes it, so selection lives in the
 * shared photoModels list, which getSelected and getSelectedPosition scan to read back.
 */
package com.app.backup.backup.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.app.backup.backup.Models.PhotoModel
import com.app.backup.backup.R
import com.bumptech.glide.Glide
import com.joooonho.SelectableRoundedImageView

import java.io.File
import java.util.ArrayList

import org.apache.commons.io.FilenameUtils

class ImageAdapter(
        val context: Context,
        val photoModels: ArrayList<PhotoModel>) :
        RecyclerView.Adapter<ImageAdapter.ViewHolder>() {

    val TAG = "ImageAdapter"

    /**
     * Caches the child views of one inflated row so each bind reuses them instead of searching the
     * layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val relativeLayoutPhotoRecoveryAdapterLayout =
                view.findViewById<RelativeLayout>(R.id.relativeLayoutPhotoRecoveryAdapterLayout)

        val imageViewPhotoRecoveryAdapter =
                view.findViewById<SelectableRoundedImageView>(R.id.imageViewPhotoRecoveryAdapter)

        val imageViewTick = view.findViewById<ImageView>(R.id.imageViewTick)

        val imageViewPlay = view.findViewById<ImageView>(R.id.imageViewPlay)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.photoactivityadapter, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // A Glide failure is caught and printed so the icon updates below still run for this row.
        try {
            Glide.with(context).load(File(photoModels.get(position).imageURI)
                    .toString()).into(holder.imageViewPhotoRecoveryAdapter)
        } catch (e: Exception) {
            e.printStackTrace()
        }



        // The play icon depends on the text after the last dot in imageURI, compared exactly and
        // case-sensitively, so "clip.mp4" shows it while "clip.MP4" or a name with no extension
        // does not.
        if (FilenameUtils.getExtension(photoModels.get(position).imageURI.toString()) == "3gp" ||
                FilenameUtils.getExtension(photoModels.get(position).imageURI.toString()) == "mp4" ||
                FilenameUtils.getExtension(photoModels.get(position).imageURI.toString()) == "rmvb" ||
                FilenameUtils.getExtension(photoModels.get(position).imageURI.toString()) == "wmv" ||
                FilenameUtils.getExtension(photoModels.get(position).imageURI.toString()) == "mkv" ||
                FilenameUtils.getExtension(photoModels.get(position).imageURI.toString()) == "webm"
        ) {
            holder.imageViewPlay.visibility = View.VISIBLE
        } else {
            // Holders are recycled, so the icon must be hidden explicitly or a row reused from a
            // video would keep it.
            holder.imageViewPlay.visibility = View.GONE
        }

        holder.imageViewTick.visibility = if (photoModels.get(position).isChecked) {
            View.VISIBLE
        } else {
            View.GONE
        }

    }

    override fun getItemCount(): Int {
        return photoModels.size
    }

    fun getSelected(): ArrayList<PhotoModel> {
        var selected = ArrayList<PhotoModel>()

        // Walks the list in index order, so the result keeps list order; it is a new list and is
        // empty when nothing is checked.
        for (i in 0 until photoModels.size) {
            if (photoModels.get(i).isChecked) {
                selected.add(photoModels.get(i))
            }
        }

        return selected
    }

    fun getSelectedPosition(): ArrayList<Int> {
        var selectedPosition = ArrayList<Int>()

        // With items 0 and 3 checked this returns [0, 3], whose entries line up one for one with
        // the entries of getSelected.
        for (i in 0 until photoModels.size) {
            if (photoModels.get(i).isChecked) {
                selectedPosition.add(i)
            }
        }
        return selectedPosition
    }
}
