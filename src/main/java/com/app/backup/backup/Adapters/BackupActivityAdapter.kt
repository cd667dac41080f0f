/*
 * Turns each BackupActivityModel into a row: the model's name picks the icon and label, its
 * totalItems is shown as the count, and the restore button hands the model to the listener. The
 * name is matched by exact, case-sensitive string equality against a fixed chain of values, so
 * "photos" matches nothing while "Photos" does. Because holders are recycled, onBindViewHolder
 * sets the views and the click listener again on every bind.
 */
package com.app.backup.backup.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.backup.backup.Interfaces.BackupActivityAdapterListener
import com.app.backup.backup.Models.BackupActivityModel
import com.app.backup.backup.R

class BackupActivityAdapter(
     val context: Context,
     val backupActivityModels: ArrayList<BackupActivityModel>,
    val backupActivityAdapterListener: BackupActivityAdapterListener
) : RecyclerView.Adapter<BackupActivityAdapter.ViewHolder>() {

    val TAG="BackupActivityAdapter"

    /**
     * Looks up the row's views once when the row is inflated; binding then only assigns them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val relativeLayoutBackupActivityAdapter: RelativeLayout =
            view.findViewById(R.id.relativeLayoutBackupActivityAdapter)
        val imageViewBackupActivityAdapter: ImageView =
            view.findViewById(R.id.imageViewBackupActivityAdapter)
        val textViewBackupActivityAdapter: TextView =
            view.findViewById(R.id.textViewBackupActivityAdapter)
        val textViewTotal: TextView = view.findViewById(R.id.textViewTotal)
        val buttonRestore: Button = view.findViewById(R.id.buttonRestore)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.backupactivityadapterlayout, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("ResourceAsColor")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {



        // Example: name "Videos" with totalItems 42 gives the videobg icon, the label "My Videos"
        // and the count "42". A name that matches no branch leaves the icon and both texts
        // untouched.
        if(backupActivityModels[position].name =="Photos"){
            holder.imageViewBackupActivityAdapter.setImageDrawable(
                context.resources.getDrawable(
                    R.drawable.photobg
                )
            )
            holder.textViewBackupActivityAdapter.text = "My Photos"
            holder.textViewTotal.setText(backupActivityModels[position].totalItems.toString())
        }
        else if(backupActivityModels[position].name =="Videos"){
            holder.imageViewBackupActivityAdapter.setImageDrawable(
                context.resources.getDrawable(
                    R.drawable.videobg
                )
            )
            holder.textViewBackupActivityAdapter.text = "My Videos"
            holder.textViewTotal.setText(backupActivityModels[position].totalItems.toString())
        }
        else if(backupActivityModels[position].name =="Documents"){
            holder.imageViewBackupActivityAdapter.setImageDrawable(
                context.resources.getDrawable(
                    R.drawable.documentbg
                )
            )
            holder.textViewBackupActivityAdapter.text = "My Documents"
            holder.textViewTotal.setText(backupActivityModels[position].totalItems.toString())
        }
        else if(backupActivityModels[position].name =="BackupApps"){
            holder.imageViewBackupActivityAdapter.setImageDrawable(
                context.resources.getDrawable(
                    R.drawable.appsbg
                )
            )
            holder.textViewBackupActivityAdapter.text = "My Apps"
            holder.textViewTotal.setText(backupActivityModels[position].totalItems.toString())
        }
        else if(backupActivityModels[position].name =="Audio"){
            holder.imageViewBackupActivityAdapter.setImageDrawable(
                context.resources.getDrawable(
                    R.drawable.audiobg
                )
            )
            holder.textViewBackupActivityAdapter.text = "My Audios"
            holder.textViewTotal.setText(backupActivityModels[position].totalItems.toString())
        }
        else if(backupActivityModels[position].name =="Contacts"){
            holder.imageViewBackupActivityAdapter.setImageDrawable(
                context.resources.getDrawable(
                    R.drawable.contactbg
                )
            )
            holder.textViewBackupActivityAdapter.text = "My Contacts"
            holder.textViewTotal.setText(backupActivityModels[position].totalItems.toString())
        }
        else if(backupActivityModels[position].name =="Contacts"){
            holder.imageViewBackupActivityAdapter.setImageDrawable(
                context.resources.getDrawable(
                    R.drawable.contactbg
                )
            )
            holder.textViewBackupActivityAdapter.text = "My Contacts"
            holder.textViewTotal.setText(backupActivityModels[position].totalItems.toString())
        }
        else if(backupActivityModels[position].name =="WhatsappBackup"){
            holder.imageViewBackupActivityAdapter.setImageDrawable(
                context.resources.getDrawable(
                    R.drawable.whatsappbg
                )
            )
            holder.textViewBackupActivityAdapter.text = "My WhatsappBackup"
            holder.textViewTotal.setText(backupActivityModels[position].totalItems.toString())
        }




        // Each bind replaces the previous listener, so a recycled holder calls back only for its
        // latest position.
        holder.buttonRestore.setOnClickListener {


            // position is captured when the row is bound, so the model at that index of the list
            // at tap time is passed to onItemClick.
            backupActivityAdapterListener.onItemClick(backupActivityModels[position])

        }


    }

    override fun getItemCount(): Int {
        // Reads the list size on each call; after the list is changed, the adapter must be
        // notified so that rows and this count stay in step.
        return backupActivityModels.size
    }
}
