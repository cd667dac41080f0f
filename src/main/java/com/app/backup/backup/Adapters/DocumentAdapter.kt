/*
 * Shows documents as rows with a file name and a tick that mirrors each DocumentModel's isChecked
 * flag, reusing the documentactivityadapter layout. No click handling or listener is attached, so
 * selection changes only when the models are edited elsewhere and the adapter is notified.
 * getSelected and getSelectedPosition read the checked state back by scanning the whole list.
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

import com.app.backup.backup.Models.DocumentModel
import com.app.backup.backup.R

class DocumentAdapter(val context: Context, val documentModels: ArrayList<DocumentModel>) :
        RecyclerView.Adapter<DocumentAdapter.ViewHolder>() {
    val TAG = "DocumentAdapter"
    /**
     * Finds the same view ids as the shared layout, although this adapter never fills in the icon
     * or date views.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val relativeLayoutDocumentActivityAdapter : RelativeLayout = view.findViewById(R.id.relativeLayoutDocumentActivityAdapter)
        val circleImageViewDocument : ImageView = view.findViewById(R.id.circleImageViewDocument)
        val imageViewTick : ImageView = view.findViewById(R.id.imageViewTick)
        val textViewDocumentName : TextView = view.findViewById(R.id.textViewDocumentName)
        val textViewDocumentDate : TextView = view.findViewById(R.id.textViewDocumentDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.documentactivityadapter,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.textViewDocumentName.text = documentModels[position].isFile.name.toString()
        viewHolder.imageViewTick.visibility = if (documentModels[position].isChecked) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return documentModels.size
    }

    /**
     * Collects the checked models in list order into a new list, which is empty when none are
     * checked.
     */
    fun getSelected(): ArrayList<DocumentModel> {
        val itemSelected = ArrayList<DocumentModel>()
        for (i in 0 until documentModels.size) {
            if (documentModels[i].isChecked) itemSelected.add(documentModels[i])
        }
        return itemSelected
    }

    /**
     * Indexes come out in ascending order because the scan walks the list from 0 to size - 1.
     */
    fun getSelectedPosition(): ArrayList<Int> {
        val itemPosition = ArrayList<Int>()
        for (i in 0 until documentModels.size) {
            if (documentModels[i].isChecked) itemPosition.add(i)
        }
        return itemPosition
    }

}
