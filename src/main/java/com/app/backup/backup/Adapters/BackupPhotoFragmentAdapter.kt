/*
 * Shows backed-up photos and videos as selectable RecyclerView rows with a thumbnail fetched on
 * demand. Each bind splits the model's thumbnail key into a folder and a file name. It asks the
 * storage service to download that file under a phone-number prefix into the app's private files
 * directory, then loads the result into the row when the callback fires. Videos take their
 * displayed name from the original key instead and show a play overlay. Selection works by
 * toggling isChecked on the caller's models, and the listener receives the new selected count
 * after each tap.
 */
package com.app.backup.backup.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.backup.backup.Interfaces.DownloadFileListener
import com.app.backup.backup.Interfaces.PhotoRecoveryAdapterListener
import com.app.backup.backup.Models.BackupPhotoModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.FileService
import com.app.backup.backup.Services.OnlyS3StorageService
import com.app.backup.backup.Services.SharedPreferenceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.joooonho.SelectableRoundedImageView
import java.io.File
import java.text.SimpleDateFormat

class BackupPhotoFragmentAdapter(
    val context: Context,
    val onlyS3StorageService: OnlyS3StorageService,
    val photoModels: ArrayList<BackupPhotoModel>,
    val photoRecoveryAdapterListener: PhotoRecoveryAdapterListener
) : RecyclerView.Adapter<BackupPhotoFragmentAdapter.ViewHolder>() {

    val TAG = "BackupPhotoFragmentAdapter"


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val relativeLayoutBackupPhotoFragmentAdapter: RelativeLayout =
            view.findViewById(R.id.relativeLayoutBackupPhotoFragmentAdapter)
        val imageViewBackupPhotoFragmentAdapter: SelectableRoundedImageView =
            view.findViewById(R.id.imageViewBackupPhotoFragmentAdapter)
        val imageViewTick: ImageView = view.findViewById(R.id.imageViewTick)
        val imageViewPlay: ImageView = view.findViewById(R.id.imageViewPlay)
        val textViewName: TextView =
            view.findViewById(R.id.textViewName)
        val textViewSize: TextView = view.findViewById(R.id.textViewSize)
        val textViewPath: TextView = view.findViewById(R.id.textViewPath)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.backupphotofragmentadapter, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The phone number is read from preferences on every bind and becomes the first segment of
        // the remote key.
        val phoneNumber = SharedPreferenceManager(context).getPhoneNumber()
        val fullKey = photoModels.get(position).thumnailkey.toString()
        // The thumbnail key needs at least four '/'-separated segments. For example,
        // "a/b/photos/img.jpg" gives fileAddress "photos" and fileName "img.jpg". The remote key
        // becomes "<phone>/photos/img.jpg" and the local file
        // "<filesDir>/BackupAppData/photos/img.jpg". The key's first two segments are not used.
        val fullKeyArray = fullKey.split("/").toTypedArray()
        Log.d(TAG, "FullKeyArray ${fullKeyArray.size}")
        val fileAddress = fullKeyArray[2]
        val fileName = fullKeyArray[3]

        val fullDestinationPath = File(context.filesDir.toString() + "/BackupAppData/" + fileAddress + "/" + fileName)
        // A download is requested on every bind, so scrolling a row back into view asks for its
        // thumbnail again.
        onlyS3StorageService.downloadFile(
            phoneNumber + "/" + fileAddress + "/" + fileName,
            fileName,
            fullDestinationPath,
            true,
            object : DownloadFileListener {
                override fun onFileDownloaded(fileName: String, fullFileName: File) {
                    Log.d(TAG, "onFileDownloaded Called $fileName")
                    // A holder recycled for another row meanwhile keeps that row's thumbnail.
                    if (holder.adapterPosition == position) {
                        holder.imageViewBackupPhotoFragmentAdapter.setLocalImage(fullFileName)
                    }
                }

                // Progress is only logged; the row shows no progress indicator.
                override fun onProgress(totalBytes: Long, currentBytes: Long, fractionCompleted: Double) {
                    Log.d(TAG, "onProgress Called")
                    Log.d(TAG, "Fraction completed: $fractionCompleted")
                    Log.d(TAG, "Total Size: $totalBytes")
                    Log.d(TAG, "Current Size: $currentBytes")
                }

                // On failure the error is logged and the thumbnail is left unset.
                override fun onError(ex: Exception) {
                    Log.d(TAG, "onError Called $ex")
                }
            })

        // A video's displayed name comes from the fourth segment of originalKey, which needs the
        // same four-segment shape as the thumbnail key. Other rows show the thumbnail's file name.
        if (photoModels.get(position).isVideo == true) {
            holder.imageViewPlay.visibility = View.VISIBLE
            val fullOriginalKey = photoModels.get(position).originalKey.toString()
            val originalKeyArray = fullOriginalKey.split("/").toTypedArray()
            Log.d(TAG, "FullKeyArray ${originalKeyArray.size}")
            val originalFileName = originalKeyArray[3]

            Log.d(TAG, "FileName is $originalFileName")
            holder.textViewName.setText(originalFileName)
        } else {
            holder.imageViewPlay.visibility = View.GONE
            holder.textViewName.setText(fileName)
        }

        holder.textViewSize.text =
            "Size: " + FileService().formatSize(photoModels.get(position).fileSize)
        val date: String =
            SimpleDateFormat("dd-MM-yyyy").format(photoModels.get(position).lastModifiedDate)
        holder.textViewPath.text = "Date $date"
        // The tick is redrawn from the model on every bind so that a recycled holder matches its
        // current row.
        holder.imageViewTick.visibility =
            if (photoModels.get(position).isChecked) View.VISIBLE else View.GONE
        holder.imageViewTick.visibility =
            if (photoModels.get(position).isChecked) View.VISIBLE else View.GONE
        // The tap flips the model's flag and updates this holder's tick. It then reports the total
        // checked count, which getSelected computes by scanning every model.
        holder.relativeLayoutBackupPhotoFragmentAdapter.setOnClickListener {
            photoModels[position].let {
                it.isChecked = !it.isChecked
                holder.imageViewTick.visibility = if (it.isChecked) View.VISIBLE else View.GONE
                Log.d(TAG, "Item Selection is ${getSelected().size}")
                photoRecoveryAdapterListener.onSelectionStarted(getSelected().size)
            }
        }
    }

    /**
     * Used by the download callback to show the fetched thumbnail. Both Glide caches are skipped,
     * so a thumbnail rewritten at the same path is read fresh. Exceptions thrown while starting
     * the load are printed, not rethrown.
     */
    fun ImageView.setLocalImage(
        file: File,
        applyCircle: Boolean = false
    ) {

        try {
            Glide.with(context)
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return photoModels.size
    }


    /**
     * Collects checked models in list order; the list is empty when none are checked.
     */
    fun getSelected(): ArrayList<BackupPhotoModel> {
        var items = ArrayList<BackupPhotoModel>()
        for (i in photoModels.indices) {
            if (photoModels[i].isChecked) {
                items.add(photoModels[i])
            }
        }
        return items
    }

    /**
     * Returns the indices of checked models in ascending order, aligned with getSelected's order.
     */
    fun getSelectedPosition(): ArrayList<Int> {
        var items = ArrayList<Int>()
        for (i in photoModels.indices) {
            if (photoModels[i].isChecked) {
                items.add(i)
            }
        }
        return items
    }
}
