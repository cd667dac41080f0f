/*
 * Lists backed-up photos from S3 storage in a selectable list and sends the chosen originals to
 * the host activity to download. onCreateView inflates the layout, sets up the list and wires the
 * select-all icon and the Restore button. The host activity later calls
 * updateDataFromBackupTabActivity with thumbnail and original summaries, or calls
 * updateErrorFromBackupTabActivity. Either call touches the inflated view, so it must come after
 * onCreateView. The model list is the same instance the adapter shows, so select-all changes to it
 * appear after notifyDataSetChanged.
 */
package com.app.backup.backup.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.app.backup.backup.Activities.BackupTabActivity
import com.app.backup.backup.Adapters.BackupPhotoFragmentAdapter
import com.app.backup.backup.Interfaces.PhotoRecoveryAdapterListener
import com.app.backup.backup.Models.BackupPhotoModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.OnlyS3StorageService
import com.app.backup.backup.Services.SharedPreferenceManager
import com.wang.avi.AVLoadingIndicatorView

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Use the [PhotoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PhotoFragment : Fragment() {
    /**
     * Both are read back from the fragment arguments in onCreate; nothing else in this class reads
     * them.
     */
    private var param1: String? = null
    private var param2: String? = null
    /**
     * The inflated root view; every view lookup goes through it, and it is assigned only in
     * onCreateView.
     */
    internal lateinit var view: View
    var TAG : String = "PhotoFragment"
    var phoneNumber : String = ""
    internal var backupPhotoModels : ArrayList<BackupPhotoModel> = ArrayList()
    /**
     * Holds the original-object summaries and is assigned only when the thumbnail and original
     * lists have equal sizes; Restore matches selected rows against it.
     */
    lateinit var s3ObjectSummaryArrayList : List<S3ObjectSummary>
    /**
     * Rebuilt on each Restore press from the selected rows, then passed to the activity.
     */
    lateinit var finalS3ObjectSummary : ArrayList<S3ObjectSummary>

    /**
     * Tracks the select-all icon's state and is flipped only by that icon's click handler, not by
     * selections made in the adapter.
     */
    var isSelectAll : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        view =  inflater.inflate(R.layout.fragment_photo, container, false)
        // Created before any click handler can use it, so Restore can always clear it.
        finalS3ObjectSummary = ArrayList()
        phoneNumber = SharedPreferenceManager(requireActivity()).getPhoneNumber()
        view.findViewById<RecyclerView>(R.id.recyclerViewPhotoFragment).setLayoutManager(LinearLayoutManager(activity))
        val dividerItemDecoration = DividerItemDecoration(
            view.findViewById<RecyclerView>(R.id.recyclerViewPhotoFragment).context,
            DividerItemDecoration.VERTICAL
        )
        view.findViewById<RecyclerView>(R.id.recyclerViewPhotoFragment).addItemDecoration(dividerItemDecoration)

        // Toggles every model's isChecked flag at once, then swaps the icon and shows or hides
        // Restore to match; exceptions are printed and the toggle is left as is.
        view.findViewById<ImageView>(R.id.imageViewSelectAllItems)
            .setOnClickListener {

                try {
                    if (isSelectAll) {


                        for (i in backupPhotoModels.indices) {
                            backupPhotoModels[i].isChecked = (false)
                        }
                        view.findViewById<RecyclerView>(R.id.recyclerViewPhotoFragment).adapter!!.notifyDataSetChanged()
                        isSelectAll = false
                        view.findViewById<ImageView>(R.id.imageViewSelectAllItems)
                            .setBackgroundResource(R.drawable.tikunselected)
                        view.findViewById<Button>(R.id.buttonRestore).visibility = View.GONE
                    } else {


                        for (i in backupPhotoModels.indices) {
                            backupPhotoModels[i].isChecked = (true)
                        }
                        view.findViewById<RecyclerView>(R.id.recyclerViewPhotoFragment).adapter!!.notifyDataSetChanged()
                        isSelectAll = true
                        view.findViewById<ImageView>(R.id.imageViewSelectAllItems)
                            .setBackgroundResource(R.drawable.tikselected)
                        view.findViewById<Button>(R.id.buttonRestore).visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        // Only acts when the adapter reports at least one selected item; with none, the click does
        // nothing.
        view.findViewById<Button>(R.id.buttonRestore).setOnClickListener {
           var adapter = view.findViewById<RecyclerView>(R.id.recyclerViewPhotoFragment).adapter as BackupPhotoFragmentAdapter
            if(adapter.getSelected().size>0){

                var selectedItems = (view.findViewById<RecyclerView>(R.id.recyclerViewPhotoFragment).adapter as BackupPhotoFragmentAdapter).getSelected()
                Log.d(TAG,"Total Items "+selectedItems.size)
                // Clearing first keeps presses from adding to the previous press's list.
                finalS3ObjectSummary.clear()

                // Compares each selected row with every summary, so 3 selected rows against 10
                // summaries make 30 key checks, and every summary with a matching key is added.
                for (selectedItemModel : BackupPhotoModel in selectedItems){
                    for (s3ObjectSummary : S3ObjectSummary in s3ObjectSummaryArrayList){
                        // A summary is chosen when its key is the model's originalKey.
                        if(s3ObjectSummary.key == selectedItemModel.originalKey){
                            finalS3ObjectSummary.add(s3ObjectSummary)
                        }
                    }
                }
                Log.d(TAG,"Final Items are "+finalS3ObjectSummary.size)
                Log.d(TAG,"Final Items are "+finalS3ObjectSummary.toString())
                (activity as BackupTabActivity).downloadData(finalS3ObjectSummary,"Photos")
            }

        }
        return view
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment PhotoFragment.
         */
        @JvmStatic
        fun newInstance() =
            PhotoFragment().apply {
                // Inside apply, param1 and param2 are the new instance's own fields, still null,
                // so the stored arguments and the values onCreate reads back are null.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

     /**
      * Builds one model per index from the original at i and the thumbnail at i, then hands the
      * list to the adapter.
      */
     fun updateDataFromBackupTabActivity(
        onlyS3StorageService: OnlyS3StorageService,
        resultThumbnailsArrayList: ArrayList<S3ObjectSummary>,
        result: ArrayList<S3ObjectSummary>
    ) {
         Log.d(TAG,"ThumnailsArray is "+resultThumbnailsArrayList.size)
         Log.d(TAG,"Data is "+result.size)
         // Thumbnails and originals are paired by index, so both lists must be the same length and
         // in the same order; if the sizes differ no rows are shown, and the error state replaces
         // the loading indicator.
         if(resultThumbnailsArrayList.size == result.size){
             s3ObjectSummaryArrayList = result
             // With empty lists the range is 0..-1 and runs no times, so the adapter gets an empty
             // list and the no-data text is shown.
             for(i in 0 .. result.size-1){
                 Log.d(TAG,"Item Key is "+resultThumbnailsArrayList[i].key)
                 Log.d(TAG,"Item LastModified is "+result[i].lastModified)
                 Log.d(TAG,"Item Size is "+result[i].size)
                 // Models are appended and this list is not cleared here, so a second call adds
                 // rows after those from the first.
                 backupPhotoModels.add(BackupPhotoModel(result[i].key,resultThumbnailsArrayList[i].key,result[i].lastModified,result[i].size,false,false))
             }
             addDatatoAdapter(onlyS3StorageService,backupPhotoModels)
         } else {
             updateErrorFromBackupTabActivity()
         }
     }

    private fun addDatatoAdapter(onlyS3StorageService: OnlyS3StorageService, backupPhotoModels: ArrayList<BackupPhotoModel>) {
           // The adapter and views are set on the main thread through runOnUiThread, which lets
           // the host call this from another thread.
           requireActivity().runOnUiThread {
               view.findViewById<RecyclerView>(R.id.recyclerViewPhotoFragment).adapter = BackupPhotoFragmentAdapter(
                   requireActivity(),onlyS3StorageService,backupPhotoModels,object: PhotoRecoveryAdapterListener {
                       // Any positive value shows Restore, and zero or less hides it.
                       override fun onSelectionStarted(item: Int) {
                           if (item > 0) {
                               view.findViewById<Button>(R.id.buttonRestore).visibility = View.VISIBLE
                           } else {
                               view.findViewById<Button>(R.id.buttonRestore).visibility = View.GONE
                           }
                       }

                   }
               )

               // The no-data text follows whether the list is empty, while the loading indicator
               // is hidden either way.
               if(backupPhotoModels.isEmpty()){

                   view.findViewById<TextView>(R.id.textViewNoDataFound).visibility = View.VISIBLE
               }else{
                   Log.d(TAG,"Data Found")
                   view.findViewById<TextView>(R.id.textViewNoDataFound).visibility = View.GONE
               }
               view.findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewPhotoFragment).visibility = View.GONE
           }

    }

    /**
     * Hides the select-all row and the loading indicator and shows the no-data text; the list and
     * its adapter are left unchanged.
     */
    fun updateErrorFromBackupTabActivity(){
        requireActivity().runOnUiThread(Runnable {
            view.findViewById<RelativeLayout>(R.id.relativeLayoutSelectAllItems).visibility = View.GONE
            view.findViewById<TextView>(R.id.textViewNoDataFound).visibility = View.VISIBLE
            view.findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewPhotoFragment).visibility = View.GONE
        })
    }


}
