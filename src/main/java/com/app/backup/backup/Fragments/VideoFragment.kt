/*
 * Shows a selectable list of video backups held in S3 and sends the chosen ones to the host
 * activity for download. onCreateView must run first, because it stores the inflated layout in
 * view, which every later method uses. The activity then calls updateDataFromBackupTabActivity,
 * which turns the object and thumbnail lists into models in backupPhotoModels and attaches an
 * adapter on the UI thread. Select-all toggles every model's checked flag. Restore maps the
 * adapter's selected models back to their S3 summaries by key and calls the activity's
 * downloadData.
 */
package com.app.backup.backup.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.app.backup.backup.Activities.BackupTabActivity
import com.app.backup.backup.Adapters.BackupPhotoFragmentAdapter
import com.app.backup.backup.Interfaces.PhotoRecoveryAdapterListener
import com.app.backup.backup.Models.BackupPhotoModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.OnlyS3StorageService
import com.app.backup.backup.Services.SharedPreferenceManager
import kotlinx.android.synthetic.main.fragment_video.view.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class VideoFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Rebuilt on each restore tap, and cleared first so that earlier taps leave nothing behind.
     */
    lateinit var finalS3ObjectSummary: ArrayList<S3ObjectSummary>
    /**
     * Only the select-all tap flips this flag, so it alternates between checking and unchecking
     * every model on successive taps.
     */
    var isSelectAll = false
    internal lateinit var view: View
    var TAG = "VideoFragment"
    var phoneNumber = ""
    /**
     * Assigned only when the thumbnail and object lists have equal size, and read only by the
     * restore lookup.
     */
    lateinit var s3ObjectSummaryArrayList: List<S3ObjectSummary>

    /**
     * Each update call appends to this list, and nothing in this class clears it.
     */
    internal var backupPhotoModels = arrayListOf<BackupPhotoModel>()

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
        val inflatedView: View =  inflater.inflate(R.layout.fragment_video, container, false)
        // Kept in a field because the click listeners and the update methods run after this method
        // returns and need the same child views.
        view = inflatedView
        finalS3ObjectSummary = arrayListOf()
        phoneNumber = SharedPreferenceManager(requireActivity()).getPhoneNumber()

        view.recyclerViewVideoFragment.layoutManager = LinearLayoutManager(getActivity())
        val dividerItemDecoration =
            DividerItemDecoration(view.recyclerViewVideoFragment.context, DividerItemDecoration.VERTICAL)

        view.recyclerViewVideoFragment.addItemDecoration(dividerItemDecoration)


        view.imageViewSelectAllItems.setOnClickListener {
            // Until the list is loaded there is no adapter, and the tap does nothing.
            view.recyclerViewVideoFragment.adapter ?: return@setOnClickListener

            if (isSelectAll) {

                var i = 0
                while (i < backupPhotoModels.size) {
                    backupPhotoModels[i].setChecked(false)
                    i++
                }
                // The models were changed in place, so the whole list is redrawn to show the new
                // check states.
                view.recyclerViewVideoFragment.adapter!!.notifyDataSetChanged()
                isSelectAll = false
                view.imageViewSelectAllItems.setBackgroundResource(R.drawable.tikunselected)
                // Nothing is selected after unchecking all, so there is nothing to restore.
                view.buttonRestore.visibility = View.GONE

            } else {

                var i = 0
                while (i < backupPhotoModels.size) {
                    backupPhotoModels[i].setChecked(true)
                    i++
                }
                view.recyclerViewVideoFragment.adapter!!.notifyDataSetChanged()
                isSelectAll = true

                view.imageViewSelectAllItems.setBackgroundResource(R.drawable.tikselected)
                view.buttonRestore.visibility = View.VISIBLE

            }
        }

        view.buttonRestore.setOnClickListener{
            // The cast relies on the adapter being the BackupPhotoFragmentAdapter set in
            // addDatatoAdapter.
            val selectdItems = (view.recyclerViewVideoFragment.adapter as BackupPhotoFragmentAdapter).getSelected()

            if (selectdItems.isNotEmpty()) {

                var totalItems = selectdItems.size
                Log.d(TAG, "Total Items $totalItems")
                finalS3ObjectSummary.clear()
                // Each selected model is matched against every stored summary by key, so 2
                // selected items and 10 summaries take 20 comparisons. originalKey was copied from
                // result[i].key, so each selected model finds its own summary, and a key repeated
                // in the list would add that summary once per match.
                for (i in 0 until selectdItems.size) {
                    var itemkey = selectdItems.get(i).originalKey


                    for (j in 0 until s3ObjectSummaryArrayList.size) {
                        val itemArray = s3ObjectSummaryArrayList[j].key
                        if (itemArray == itemkey) {
                            finalS3ObjectSummary.add(s3ObjectSummaryArrayList[j])
                        }
                    }
                }
                // The matched count can differ from the selection count only if a key is missing
                // or repeated. The matched summaries then go to the activity under the "Videos"
                // label.
                totalItems = finalS3ObjectSummary.size
                Log.d(TAG, "Final Items are $totalItems")
                Log.d(TAG, "Final Items are $finalS3ObjectSummary")
                (getActivity() as BackupTabActivity).downloadData(finalS3ObjectSummary, "Videos")
            }
        }

        return view
    }

    /*
        Checks that the thumbnail list and the result list of s3 objects have the same length,
        then builds a model for each object from its key and its thumbnail's key
        and passes the models to the adapter.
     */
    fun updateDataFromBackupTabActivity(
        onlyS3StorageService: OnlyS3StorageService,
        resultThumbnailsArrayList: ArrayList<S3ObjectSummary>,
        result: ArrayList<S3ObjectSummary>
    ) {
        Log.d(TAG, "ThumnailsArray is ${resultThumbnailsArrayList.size}")


        Log.d(TAG, "Data is ${result.size}")


        // The two lists are paired by index, so the thumbnail at i belongs to the object at i. If
        // the sizes differ, no models are built, no adapter is attached and the error state
        // replaces the loading indicator.
        if (resultThumbnailsArrayList.size == result.size) {

            // Kept so that restore can find the full S3 summary for a selected model's key.
            s3ObjectSummaryArrayList = result
            for (i in 0 until result.size) {
                Log.d(TAG, "Item Key is ${resultThumbnailsArrayList[i].key}")
                Log.d(TAG, "Item LastModified is ${result[i].lastModified}")
                Log.d(TAG, "Item Size is ${result[i].size}")
                // The video's key, its thumbnail's key, its last-modified time and its size are
                // copied from the pair at index i. For example, result[3] pairs with
                // resultThumbnailsArrayList[3].
                backupPhotoModels.add(
                    BackupPhotoModel(
                        result[i].key,
                        resultThumbnailsArrayList[i].key,
                        result[i].lastModified,
                        result[i].size,
                        false,
                        true
                    )
                )

            }

            addDatatoAdapter(onlyS3StorageService, backupPhotoModels)
        } else {
            updateErrorFromBackupTabActivity()
        }
    }

    /*
         Function to attach adapter to recylcerview and
         Update the ui of recyclerview to view the data
         And also stop the progress indicator
     */
    private fun addDatatoAdapter(
        onlyS3StorageService: OnlyS3StorageService,
        backupPhotoModels: ArrayList<BackupPhotoModel>
    ) {
        // The caller may not be on the main thread, and the adapter and visibility changes must
        // run there.
        requireActivity().runOnUiThread(Runnable {
            view.recyclerViewVideoFragment.adapter = BackupPhotoFragmentAdapter(
                requireActivity(),
                onlyS3StorageService,
                backupPhotoModels, object : PhotoRecoveryAdapterListener {
                    // The argument is used as a count of selected items, so the restore button
                    // shows only while it is above zero.
                    override fun onSelectionStarted(positions: Int) {

                        if (positions > 0) {
                            view.buttonRestore.visibility = View.VISIBLE
                        } else {
                            view.buttonRestore.visibility = View.GONE
                        }

                    }

                })


            // Equal but empty input lists reach this point with no models, so the no-data text
            // appears and the adapter shows an empty list.
            if (backupPhotoModels.isEmpty()) {
                view.textViewNoDataFound.visibility = View.VISIBLE
            } else {
                Log.d(TAG, "Data Found")
                view.textViewNoDataFound.visibility = View.GONE

            }
            // The loading indicator is hidden in both cases, whether or not any data was found.
            view.avLoadingIndicatorViewVideoFragment.visibility = View.GONE
        })
    }

    /*
        Show No data view if there is error
        Hide the select all view and hide progress view
     */
    fun updateErrorFromBackupTabActivity() {
        requireActivity().runOnUiThread(Runnable {
            // With no list to select from, the select-all row is hidden.
            view.relativeLayoutSelectAllItems.visibility = View.GONE
            view.textViewNoDataFound.visibility = View.VISIBLE
            view.avLoadingIndicatorViewVideoFragment.visibility = View.GONE
        })
    }


    companion object {
        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment VideoFragment.
         */
        @JvmStatic
        fun newInstance() =
            VideoFragment().apply {
                // Inside apply, param1 and param2 refer to the new fragment's own fields, which
                // are still null, so onCreate reads null back for both.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
