/*
 * Shows audio backups stored in S3 and lets the user choose some to restore. BackupTabActivity
 * passes a fetched list of S3ObjectSummary to updateDataFromBackupTabActivity, which turns each
 * summary into a BackupDocumentModel and installs the adapter on the UI thread. If the fetch
 * fails, the activity calls updateErrorFromBackupTabActivity instead. The select-all toggle and
 * the restore button both act on the shared model list. Restore maps the selected keys back to
 * summaries and hands them to the activity's downloadData. Both activity callbacks use the view
 * built in onCreateView, so they must run after it.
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
import kotlinx.android.synthetic.main.fragment_audio.view.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AudioFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    var TAG = "AudioFragment"
    /**
     * Holds the summaries from the last update call. Restore looks up selected keys in this list.
     */
    lateinit var s3ObjectSummaryArrayList: List<S3ObjectSummary>
    var phoneNumber = ""
    /**
     * Holds the summaries to download. It is emptied and refilled on each restore tap.
     */
    lateinit var finalS3ObjectSummary: ArrayList<S3ObjectSummary>
    /**
     * The adapter receives this same list instance, so flags that select-all changes here are what
     * the list shows after notifyDataSetChanged.
     */
    internal var backupDocumentModels: ArrayList<BackupDocumentModel> = ArrayList()
    internal lateinit var view: View
    /**
     * Tracks only the select-all button's own state. Per-item selections made through the adapter
     * listener do not change it.
     */
    var isSelectAll = false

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
        view = inflater.inflate(R.layout.fragment_audio, container, false)
        // A fresh list is made each time the view is created, so a recreated view does not keep an
        // earlier restore selection.
        finalS3ObjectSummary = ArrayList()
        phoneNumber = SharedPreferenceManager(requireActivity()).getPhoneNumber()
        view.recyclerViewAudioFragment.layoutManager = LinearLayoutManager(activity)
        view.recyclerViewAudioFragment.addItemDecoration(DividerItemDecoration(view.recyclerViewAudioFragment.context, DividerItemDecoration.VERTICAL))
        view.imageViewSelectAllItems.setOnClickListener {
            // The toggle sets every model to the same state and shows the restore button only when
            // all are selected; until addDatatoAdapter has set the adapter, the tap does nothing.
            view.recyclerViewAudioFragment.adapter ?: return@setOnClickListener
            // A tap while everything is selected unchecks all models and hides restore. Otherwise
            // it checks all of them and shows restore.
            if (isSelectAll){
                for (i in 0..backupDocumentModels.size-1){
                    backupDocumentModels[i].checked = false
                }
                view.recyclerViewAudioFragment!!.adapter!!.notifyDataSetChanged()
                isSelectAll = false
                view.imageViewSelectAllItems.setBackgroundResource(R.drawable.tikunselected)
                view.buttonRestore.visibility = View.GONE
            }else{
                for (i in 0..backupDocumentModels.size-1){
                    backupDocumentModels[i].checked = true
                }
                view.recyclerViewAudioFragment!!.adapter!!.notifyDataSetChanged()
                isSelectAll = true
                view.imageViewSelectAllItems.setBackgroundResource(R.drawable.tikselected)
                view.buttonRestore.visibility = View.VISIBLE
            }
        }
        view.buttonRestore.setOnClickListener {
            // Nothing happens when the adapter reports no selected items.
            if ((view.recyclerViewAudioFragment.adapter as BackupDocumentFragmentAdapter).getSelected().size > 0) {
                (view.recyclerViewAudioFragment.adapter as BackupDocumentFragmentAdapter).getSelected().size
                val data = (view.recyclerViewAudioFragment.adapter as BackupDocumentFragmentAdapter).getSelected()
                Log.d(TAG, "Total Items " + data.size)
                finalS3ObjectSummary.clear()
                // Every selected model is compared with every summary. For example, 3 selected
                // against 200 summaries makes 600 key comparisons, and each summary whose key
                // matches is added.
                for (i in data) {
                    for (j in s3ObjectSummaryArrayList) {
                        // The summary whose key is a selected key is added.
                        if (j.key == i.key)
                            finalS3ObjectSummary.add(j)
                    }
                }
                Log.d(TAG,"Final Items are "+finalS3ObjectSummary.size)
                Log.d(TAG,"Final Items are "+finalS3ObjectSummary)
                (activity as BackupTabActivity).downloadData(finalS3ObjectSummary, "Audio")
            }
        }
        return view
    }

    fun updateDataFromBackupTabActivity(
        onlyS3StorageService: OnlyS3StorageService,
        result: ArrayList<S3ObjectSummary>
    ) {
        Log.d(TAG,"Data is "+result)
        // Keeps a reference to the caller's list rather than a copy.
        s3ObjectSummaryArrayList = result
        for (x in result){
            Log.d(TAG,"Item Key is "+x.key)
            Log.d(TAG,"Item Date is "+x.lastModified)
            Log.d(TAG,"Item Size is "+x.size)
            // Each model takes its key, date and size from the summary, with both boolean flags
            // false and the category "Audio".
            backupDocumentModels.add(BackupDocumentModel(x.key,x.lastModified,x.size,false,false,"Audio"))
        }
        addDatatoAdapter(onlyS3StorageService, backupDocumentModels)
    }

    private fun addDatatoAdapter(
        onlyS3StorageService: OnlyS3StorageService,
        backupDocumentModels: ArrayList<BackupDocumentModel>
    ) {
        // The view changes run through runOnUiThread, so they happen on the main thread whatever
        // thread the activity calls from.
        requireActivity().runOnUiThread(kotlinx.coroutines.Runnable {
            view.recyclerViewAudioFragment.adapter = BackupDocumentFragmentAdapter(requireActivity(),onlyS3StorageService,backupDocumentModels,object :
                PhotoRecoveryAdapterListener {
                // The listener gets a count from the adapter. For example, 2 shows the restore
                // button and 0 hides it.
                override fun onSelectionStarted(item: Int) {
                    if (item>0){
                        view.buttonRestore.visibility = View.VISIBLE
                    }else{
                        view.buttonRestore.visibility = View.GONE
                    }
                }

            })
            // An empty result still installs an empty adapter, but it shows the no-data text.
            if (backupDocumentModels.isEmpty()){
                view.textViewNoDataFound.visibility = View.VISIBLE
            }else{
                Log.d(TAG,"Data Found")
                view.textViewNoDataFound.visibility = View.GONE
            }
            // The loading spinner is hidden in both cases once the adapter is set.
            view.avLoadingIndicatorViewAudioFragment.visibility = View.GONE
        })
    }

    /**
     * On error, the select-all row and spinner are hidden and the no-data text is shown. No
     * adapter is set, so select-all taps do nothing.
     */
    fun updateErrorFromBackupTabActivity(){
        requireActivity().runOnUiThread(kotlinx.coroutines.Runnable {
            view.relativeLayoutSelectAllItems.visibility = View.GONE
            view.textViewNoDataFound.visibility = View.VISIBLE
            view.avLoadingIndicatorViewAudioFragment.visibility = View.GONE
        })
    }

    companion object {
        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment AudioFragment.
         */
        @JvmStatic
        fun newInstance() =
            AudioFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
