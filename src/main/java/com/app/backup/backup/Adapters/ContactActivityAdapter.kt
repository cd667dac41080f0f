/*
 * Shows a list of contacts in a RecyclerView, one row per ContactModel, inflating the
 * contactactivityadapter layout for each row and filling in its name and number. The list passed
 * in is read by index at bind time, so changes to it only appear after the owner notifies the
 * adapter.
 */
package com.app.backup.backup.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.backup.backup.Interfaces.ContactActivityAdapterListener
import com.app.backup.backup.Models.ContactModel.ContactModel
import com.app.backup.backup.R

import de.hdodenhof.circleimageview.CircleImageView

class ContactActivityAdapter(val context: Context,
                             val contactModels: ArrayList<ContactModel>,
                             val contactActivityAdapterListener: ContactActivityAdapterListener) :
    RecyclerView.Adapter<ContactActivityAdapter.ViewHolder>() {
    val TAG = "ContactActivityAdapter"
    /**
     * Looks up the row's views once, when the holder is made, so binding only has to set their
     * content.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val relativeLayoutBackupActivityAdapter :RelativeLayout = view.findViewById(R.id.relativeLayoutBackupActivityAdapter)
        val circleImageViewContact : CircleImageView = view.findViewById(R.id.circleImageViewContact)
        val textViewContactName : TextView = view.findViewById(R.id.textViewContactName)
        val textViewContactNumber : TextView = view.findViewById(R.id.textViewContactNumber)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.contactactivityadapter,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The position indexes straight into contactModels, so the list size must match what
        // getItemCount last reported.
        viewHolder.textViewContactName.text = contactModels[position].name.toString()
        viewHolder.textViewContactNumber.text = contactModels[position].phoneNumber.toString()

        viewHolder.relativeLayoutBackupActivityAdapter.setOnClickListener {
            // Tapping a contact does nothing
        }
    }

    override fun getItemCount(): Int = contactModels.size
}
