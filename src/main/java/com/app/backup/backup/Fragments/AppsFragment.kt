/*
 * Shows backed-up app entries held as S3 object summaries and lets the user pick some to restore.
 * The hosting BackupTabActivity passes the fetched summaries to updateDataFromBackupTabActivity,
 * which turns them into BackupDocumentModel rows and installs an adapter on the UI thread. If the
 * fetch fails, it calls updateErrorFromBackupTabActivity instead. Both callbacks use the view
 * inflated in onCreateView, so that must run first. The restore button maps the selected rows back
 * to their summaries and hands them to the activity's downloadData.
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
import com.app.backup.backup.Adapters.BackupDocumentFragmentAdapter
import com.app.backup.backup.Interfaces.PhotoRecoveryAdapterListener
import com.app.backup.backup.Models.BackupDocumentModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.OnlyS3StorageService
import com.app.backup.backup.Services.SharedPreferenceManager
import kotlinx.android.synthetic.main.fragment_apps.view.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AppsFragment : Fragment() {

    /**
     * The adapter is given this same list, so the select-all loops below change the rows it shows
     * once notifyDataSetChanged runs. Each update call appends to it without clearing, so a second
     * call with the same summaries lists each one twice.
     */
    internal var backupDocumentModels: ArrayList<BackupDocumentModel> = arrayListOf()
    var TAG = "AppsFragment"
    /**
     * Assigned only in updateDataFromBackupTabActivity; the restore handler searches it for the
     * selected keys.
     */
    lateinit var s3ObjectSummaryArrayList: List<S3ObjectSummary>
    /**
     * Reused for every restore: it is cleared, refilled, then passed itself to downloadData.
     */
    lateinit var finalS3ObjectSummary: ArrayList<S3ObjectSummary>
    private var param1: String? = null
    private var param2: String? = null
    var phoneNumber = ""

    /**
     * Flipped only by the select-all tap; per-item selections reported through onSelectionStarted
     * leave it unchanged.
     */
    var isSelectAll = false
    internal lateinit var view: View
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


        view = inflater.inflate(R.layout.fragment_apps, container, false)

        finalS3ObjectSummary = ArrayList()
        var shared = requireActivity()
        val sharedPreferenceManager = SharedPreferenceManager(shared)
        phoneNumber = sharedPreferenceManager.getPhoneNumber()
        view.recyclerViewAppsFragment.layoutManager = LinearLayoutManager(activity)
        view.recyclerViewAppsFragment.addItemDecoration(
                DividerItemDecoration(
                        view.recyclerViewAppsFragment.context,
                        DividerItemDecoration.VERTICAL
                )
        )

        view.imageViewSelectAllItems.setOnClickListener {
            // Until the list is loaded there is no adapter, and the tap does nothing.
            view.recyclerViewAppsFragment.adapter ?: return@setOnClickListener
            // A toggle over every row: with 3 rows, the first tap checks all 3 and shows Restore,
            // and the next tap unchecks all 3 and hides it. The whole list is redrawn because
            // every row changed.
            if (isSelectAll) {
                for (i in 0 until backupDocumentModels.size) {
                    backupDocumentModels.get(i).isChecked = false
                }
                view.recyclerViewAppsFragment.adapter!!.notifyDataSetChanged()
                isSelectAll = false
                view.imageViewSelectAllItems.setBackgroundResource(R.drawable.tikunselected)
                view.buttonRestore.visibility = View.GONE
            } else {
                for (i in 0 until backupDocumentModels.size) {
                    backupDocumentModels.get(i).isChecked = true
                }
                view.recyclerViewAppsFragment.adapter!!.notifyDataSetChanged()
                isSelectAll = true
                view.imageViewSelectAllItems.setBackgroundResource(R.drawable.tikselected)
                view.buttonRestore.visibility = View.VISIBLE
            }
        }

        view.buttonRestore.setOnClickListener {
            // The cast assumes addDatatoAdapter has already installed a
            // BackupDocumentFragmentAdapter.
            val adapter = view.recyclerViewAppsFragment.adapter as BackupDocumentFragmentAdapter
            val selected = adapter.getSelected()
            // With nothing selected, the tap does nothing and the buffer keeps its last contents.
            if (selected.size > 0) {
                Log.d(TAG, "Total Items " + selected.size)
                finalS3ObjectSummary.clear()
                // Collect every stored object whose key is a selected item's key
                for (model in selected) {
                    // Matching uses exact key equality, in selection order. For example, selected
                    // keys a and c against summaries a, b, c yield [a, c]. A key with no matching
                    // summary adds nothing.
                    val s = model.key
                    for (s3ObjectSummary in s3ObjectSummaryArrayList) {
                        val fullKey = s3ObjectSummary.key
                        if (fullKey == s) {
                            finalS3ObjectSummary.add(s3ObjectSummary)
                        }
                    }
                }
                Log.d(TAG, "Final Items are " + finalS3ObjectSummary.size)
                Log.d(TAG, "Final Items are " + finalS3ObjectSummary.toString())
                (activity as BackupTabActivity).downloadData(finalS3ObjectSummary, "BackupApps")
            }



        }
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance() =
                AppsFragment().apply {
                    // Inside apply, param1 and param2 are the new fragment's own fields, which are
                    // still null. The bundle therefore stores nulls, and onCreate reads nulls
                    // back.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }


    /**
     * Builds one unchecked row per summary from its key, last-modified time and size, tagged
     * "Apps", then installs the adapter. Rows from earlier calls are kept.
     */
    fun updateDataFromBackupTabActivity(
            onlyS3StorageService: OnlyS3StorageService,
            result: ArrayList<S3ObjectSummary>
    ) {

        Log.d(TAG, "Data is " + result.toString())
        s3ObjectSummaryArrayList = result
        for (s3ObjectSummary in result) {
            Log.d(TAG, "Item Key is " + s3ObjectSummary.key)
            Log.d(TAG, "Item Date is " + s3ObjectSummary.lastModified)
            Log.d(TAG, "Item Size is " + s3ObjectSummary.size)
            backupDocumentModels.add(
                    BackupDocumentModel(
                            s3ObjectSummary.key,
                            s3ObjectSummary.lastModified,
                            s3ObjectSummary.size,
                            false,
                            false,
                            "Apps"
                    )
            )
        }

        addDatatoAdapter(onlyS3StorageService, backupDocumentModels)


    }

    private fun addDatatoAdapter(
            onlyS3StorageService: OnlyS3StorageService,
            backupDocumentModels: ArrayList<BackupDocumentModel>
    ) {
        // The UI work is posted to the main thread, so this method can be called from a background
        // thread.
        requireActivity().runOnUiThread {
            // A new adapter replaces any earlier one but shares the fragment's model list. That
            // list is the one the select-all handler edits.
            view.recyclerViewAppsFragment.adapter = BackupDocumentFragmentAdapter(
                    requireActivity(), onlyS3StorageService, backupDocumentModels,
                    object : PhotoRecoveryAdapterListener {

                        override fun onSelectionStarted(item: Int) {
                            // The value is treated as a count of selected rows: above zero shows
                            // Restore, zero or less hides it.
                            if (item > 0) {
                                view.buttonRestore.visibility = View.VISIBLE
                            } else {
                                view.buttonRestore.visibility = View.GONE
                            }
                        }

                    })
            // An empty list shows the no-data message. Either way the loading spinner is hidden,
            // which marks the load as finished.
            if (backupDocumentModels.isEmpty()) {
                view.textViewNoDataFound.visibility = View.VISIBLE
            } else {
                Log.d(TAG, "Data Found")
                view.textViewNoDataFound.visibility = View.GONE
            }

            view.avLoadingIndicatorViewAppsFragment.visibility = View.GONE
        }
    }

    fun updateErrorFromBackupTabActivity() {
        // Hides the select-all row, shows the no-data message and stops the spinner. No adapter is
        // installed, so a select-all tap still does nothing.
        requireActivity().runOnUiThread  {
            view.relativeLayoutSelectAllItems.visibility = View.GONE
            view.textViewNoDataFound.visibility = View.VISIBLE
            view.avLoadingIndicatorViewAppsFragment.visibility = View.GONE
        }

    }

}
