/*
 * Shows backed-up S3 objects as selectable rows and hands the chosen ones to the hosting
 * BackupTabActivity for download. The activity pushes the listing in through
 * updateDataFromBackupTabActivity, which wraps each summary in a BackupDocumentModel and installs
 * a BackupDocumentFragmentAdapter on the UI thread; a failed listing arrives through
 * updateErrorFromBackupTabActivity instead. Both the select-all toggle and the adapter's selection
 * callback decide whether the restore button is visible. On restore, the selected models are
 * matched back to their summaries by key. onCreateView must have run before either update method,
 * since both touch the inflated view.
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
import kotlinx.android.synthetic.main.fragment_whatsapp.view.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class WhatsappFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    internal lateinit var view: View
    var TAG = "WhatsappFragment"
    /**
     * Each call to updateDataFromBackupTabActivity appends to this list without clearing it, so
     * rows from earlier calls stay in it.
     */
    internal var backupDocumentModels = ArrayList<BackupDocumentModel>()
    /**
     * Flipped only by the select-all tap; row-by-row checks made through the adapter do not change
     * it.
     */
    var isSelectAll = false
    var phoneNumber = ""
    /**
     * Cleared and rebuilt on every restore tap, then passed to the activity.
     */
    lateinit var finalS3ObjectSummary: ArrayList<S3ObjectSummary>
    /**
     * Assigned only in updateDataFromBackupTabActivity; the restore handler reads it to turn
     * selected keys back into summaries.
     */
    lateinit var s3ObjectSummaryArrayList: List<S3ObjectSummary>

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
        view = inflater.inflate(R.layout.fragment_whatsapp, container, false)
        finalS3ObjectSummary = ArrayList()
        phoneNumber = SharedPreferenceManager(requireActivity()).getPhoneNumber()
        view.recyclerViewWhatsappFragment.layoutManager =
            LinearLayoutManager(activity)
        view.recyclerViewWhatsappFragment.addItemDecoration(
            DividerItemDecoration(
                view.recyclerViewWhatsappFragment.context,
                DividerItemDecoration.VERTICAL
            )
        )

        view.imageViewSelectAllItems.setOnClickListener {
            // Until the list is loaded there is no adapter, and the tap does nothing.
            view.recyclerViewWhatsappFragment.adapter ?: return@setOnClickListener
            // A second tap undoes the first: it unchecks every model and hides restore, otherwise
            // it checks every model and shows restore. notifyDataSetChanged is needed because the
            // models are changed in place, behind the adapter's back.
            if (isSelectAll) {
                for (backupDocumentModel in backupDocumentModels) {
                    backupDocumentModel.isChecked = false
                }
                view.recyclerViewWhatsappFragment.adapter!!.notifyDataSetChanged()
                isSelectAll = false
                view.imageViewSelectAllItems.setBackgroundResource(R.drawable.tikunselected)

                view.buttonRestore.visibility = View.GONE

            } else {
                for (backupDocumentModel in backupDocumentModels) {
                    backupDocumentModel.isChecked = true
                }
                view.recyclerViewWhatsappFragment.adapter!!.notifyDataSetChanged()
                isSelectAll = true
                view.imageViewSelectAllItems.setBackgroundResource(R.drawable.tikselected)

                view.buttonRestore.visibility = View.VISIBLE

            }
        }

        view.buttonRestore.setOnClickListener {

            // With nothing selected the tap does nothing.
            if ((view.recyclerViewWhatsappFragment.adapter as BackupDocumentFragmentAdapter).getSelected().size > 0) {
                (view.recyclerViewWhatsappFragment.adapter as BackupDocumentFragmentAdapter).getSelected().size

                var items =
                    (view.recyclerViewWhatsappFragment.adapter as BackupDocumentFragmentAdapter).getSelected()
                Log.d(TAG, "Total Items " + items.size)
                finalS3ObjectSummary.clear()
                // Each selected model is compared against every summary by key. With 2 selected
                // and 10 summaries that is 20 comparisons. A summary is added once for each
                // selected model whose key matches.
                for (backupDocumentModel in items) {
                    for (s3ObjectSummary in s3ObjectSummaryArrayList) {
                        if (s3ObjectSummary.key == backupDocumentModel.key) {
                            finalS3ObjectSummary.add(s3ObjectSummary)
                        }
                    }
                }
                Log.d(TAG, "Final Items are " + finalS3ObjectSummary.size)
                Log.d(TAG, "Final Items are " + finalS3ObjectSummary)
                (activity as BackupTabActivity).downloadData(
                    finalS3ObjectSummary,
                    "WhatsappBackup"
                )
            }
        }
        return view
    }

    /**
     * The adapter is installed through runOnUiThread, so this method may be called from a
     * background thread.
     */
    fun updateDataFromBackupTabActivity(
        onlyS3StorageService: OnlyS3StorageService,
        result: ArrayList<S3ObjectSummary>
    ) {
        Log.d(TAG, "Data is $result")

        s3ObjectSummaryArrayList = result

        for (item in result) {
            Log.d(TAG, "Item Key is " + item.key)
            Log.d(TAG, "Item Date is " + item.lastModified)
            Log.d(TAG, "Item Size is " + item.size)

            // Every model starts with both boolean flags false, so no row is checked when the list
            // first appears.
            backupDocumentModels.add(
                BackupDocumentModel(
                    item.key, item.lastModified,
                    item.size, false, false, "WhatsBackup"
                )
            )
        }

        addDatatoAdapter(onlyS3StorageService, backupDocumentModels)
    }

    private fun addDatatoAdapter(
        onlyS3StorageService: OnlyS3StorageService,
        backupDocumentModels: ArrayList<BackupDocumentModel>
    ) {
        // Setting the adapter and changing view visibility have to happen on the main thread.
        requireActivity().runOnUiThread {
            view.recyclerViewWhatsappFragment.adapter =
                BackupDocumentFragmentAdapter(this.requireActivity(), onlyS3StorageService, backupDocumentModels, object :
                    PhotoRecoveryAdapterListener {
                    // The adapter reports how many rows are selected. For example, unchecking the
                    // last checked row reports 0 and hides restore.
                    override fun onSelectionStarted(item: Int) {
                        if (item > 0) {
                            view.buttonRestore.visibility = View.VISIBLE
                        } else {
                            view.buttonRestore.visibility = View.GONE
                        }
                    }
                })

            // An empty listing shows the no-data label. The loader is hidden in either case.
            if (backupDocumentModels.isEmpty()) {
                //Show No Data Found
                view.textViewNoDataFound.visibility = View.VISIBLE

            } else {
                Log.d(TAG, "Data Found")
                //Hide No Data Found
                view.textViewNoDataFound.visibility = View.GONE
            }

            //Hide Loader
            view.avLoadingIndicatorViewWhatsappFragment.visibility = View.GONE
        }
    }

    /**
     * Unlike the success path, this also hides the select-all bar, so selection cannot be
     * attempted when there are no rows.
     */
    fun updateErrorFromBackupTabActivity() {
        requireActivity().runOnUiThread {
            //Hide Select All Bar
            view.relativeLayoutSelectAllItems.visibility = View.GONE

            //Show No Data Found
            view.textViewNoDataFound.visibility = View.VISIBLE

            //Hide Loader
            view.avLoadingIndicatorViewWhatsappFragment.visibility = View.GONE
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            WhatsappFragment().apply {
                // param1 and param2 here belong to the new instance and are still null, so
                // onCreate reads back null for both.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
