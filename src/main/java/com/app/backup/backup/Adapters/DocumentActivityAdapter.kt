/*
 * Lists documents as selectable rows, each showing the DocumentModel's file name, last-modified
 * date and a type icon; tapping a row flips its isChecked flag and its tick mark. Selection lives
 * in the models rather than in the view holders, so it survives row recycling, and getSelected and
 * getSelectedPosition rebuild it by scanning the whole list. After each tap the listener's
 * onSelectionStarted receives the current number of checked items, so the owner can update its
 * selection UI.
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

import com.app.backup.backup.Interfaces.DocumentActivityAdapterListener
import com.app.backup.backup.Models.DocumentModel
import com.app.backup.backup.R

import java.text.SimpleDateFormat
import java.util.Date

class DocumentActivityAdapter(val context: Context,
                              val documentModels: ArrayList<DocumentModel>,
                              val documentActivityAdapterListener: DocumentActivityAdapterListener) :
    RecyclerView.Adapter<DocumentActivityAdapter.ViewHolder>() {
    val TAG = "DocumentActivityAdapter"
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
        // Only types containing "WhatsApp" or "Audio" change the icon; for any other type this
        // step leaves the image view as it is.
        if(documentModels[position].fileType.contains("WhatsApp")){
            viewHolder.circleImageViewDocument.setImageResource(R.drawable.whatsappbg)
        }else if(documentModels[position].fileType.contains("Audio")){
            viewHolder.circleImageViewDocument.setImageResource(R.drawable.audiobg)
        }
        viewHolder.imageViewTick.visibility = if (documentModels[position].isChecked) View.VISIBLE else View.GONE
        // lastModified() gives milliseconds since the epoch, shown here as day-month-year in the
        // device's default time zone; a file that no longer exists reports 0.
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        val strDate = sdf.format(Date(documentModels[position].isFile.lastModified()))
        viewHolder.textViewDocumentDate.text = "Date ${strDate}"

        viewHolder.relativeLayoutDocumentActivityAdapter.setOnClickListener {
            // The flag is toggled on the model and the tick is updated directly, so no notify call
            // is needed to redraw this row.
            documentModels[position].isChecked = !documentModels[position].isChecked
            viewHolder.imageViewTick.visibility = if (documentModels[position].isChecked) View.VISIBLE else View.GONE
            Log.d(TAG,"Item Selection is ${getSelected().size}")
            documentActivityAdapterListener.onSelectionStarted(getSelected().size)
        }
    }

    override fun getItemCount(): Int {
        return documentModels.size
    }

    /**
     * Returns a new list of the checked models in list order, or an empty list when nothing is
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
     * Same scan as getSelected but returns indexes instead, so checks on rows 0 and 3 give [0, 3].
     */
    fun getSelectedPosition(): ArrayList<Int> {
        val itemPosition = ArrayList<Int>()
        for (i in 0 until documentModels.size) {
            if (documentModels[i].isChecked) itemPosition.add(i)
        }
        return itemPosition
    }

}
