/*
 * Shows a list of backed-up documents built from S3 object summaries that the hosting
 * BackupTabActivity hands in, lets the user check items, and sends the checked ones back to that
 * activity for download. onCreateView inflates the layout and wires the select-all and restore
 * controls. The activity then calls updateDataFromBackupTabActivity with a listing, or
 * updateErrorFromBackupTabActivity on failure. Both update methods use the inflated view, so they
 * must only be called after onCreateView has run. The list rows and select-all share the same
 * BackupDocumentModel objects, so a checked flag set in either place is what the restore button
 * later reads through the adapter.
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
import com.app.backup.backup.Adapters.BackupDocumentFragmentAdapter
import com.app.backup.backup.Interfaces.PhotoRecoveryAdapterListener
import com.app.backup.backup.Models.BackupDocumentModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.OnlyS3StorageService
import com.app.backup.backup.Services.SharedPreferenceManager
import com.wang.avi.AVLoadingIndicatorView

/**
 * Keys under which onCreate reads param1 and param2 back from the arguments bundle.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class DocumentFragment : Fragment() {
    /**
     * Assigned in onCreateView; every listener and both update methods find their widgets through
     * it.
     */
    internal lateinit var view: View
    var TAG: String? = "DocumentFragment"
    var phoneNumber = ""
    /**
     * Only grows: each call to updateDataFromBackupTabActivity appends to it. The same list object
     * is handed to the adapter, so flag changes made here show up in the rows after
     * notifyDataSetChanged.
     */
    internal var backupDocumentModels: ArrayList<BackupDocumentModel> = ArrayList()
    /**
     * Changed only by the select-all tap, so checking rows one by one does not update it.
     */
    var isSelectAll = false
    lateinit var finalS3ObjectSummary: ArrayList<S3ObjectSummary>
    /**
     * Set by updateDataFromBackupTabActivity before any adapter exists. The restore button can
     * only be shown once the adapter is in place, so the restore handler can read this without
     * hitting an uninitialised lateinit.
     */
    lateinit var s3ObjectSummaryArrayList: List<S3ObjectSummary>
    private var param1: String? = null
    private var param2: String? = null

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
    ): View {
        view = inflater.inflate(R.layout.fragment_document, container, false)
        finalS3ObjectSummary = ArrayList()
        phoneNumber = SharedPreferenceManager(requireActivity()).getPhoneNumber()

        view.findViewById<RecyclerView>(R.id.recyclerViewDocumentFragment).layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.recyclerViewDocumentFragment).addItemDecoration(DividerItemDecoration(view.findViewById<RecyclerView>(R.id.recyclerViewDocumentFragment).context,DividerItemDecoration.VERTICAL))

        view.findViewById<ImageView>(R.id.imageViewSelectAllItems).setOnClickListener {
            // Until the list is loaded there is no adapter, and the tap does nothing.
            view.findViewById<RecyclerView>(R.id.recyclerViewDocumentFragment).adapter ?: return@setOnClickListener
            // Each tap flips every row to the opposite of the last select-all state. For example,
            // the first tap has isSelectAll false, so it checks all rows, shows the restore button
            // and sets isSelectAll to true.
            if(isSelectAll){
                for (d in 0 until backupDocumentModels.size){
                    backupDocumentModels[d].isChecked = false;
                }
                view.findViewById<RecyclerView>(R.id.recyclerViewDocumentFragment).adapter!!.notifyDataSetChanged()
                isSelectAll = false
                view.findViewById<ImageView>(R.id.imageViewSelectAllItems).setBackgroundResource(R.drawable.tikunselected)
                view.findViewById<Button>(R.id.buttonRestore).visibility = View.GONE
            }else{
                for (d in 0 until backupDocumentModels.size){
                    backupDocumentModels[d].isChecked = true;
                }
                view.findViewById<RecyclerView>(R.id.recyclerViewDocumentFragment).adapter!!.notifyDataSetChanged()
                isSelectAll = true
                view.findViewById<ImageView>(R.id.imageViewSelectAllItems).setBackgroundResource(R.drawable.tikselected)
                view.findViewById<Button>(R.id.buttonRestore).visibility = View.VISIBLE
            }
        }

        view.findViewById<Button>(R.id.buttonRestore).setOnClickListener {
            // The adapter reports which rows are checked; an empty selection makes the tap do
            // nothing.
            if((view.findViewById<RecyclerView>(R.id.recyclerViewDocumentFragment).adapter as BackupDocumentFragmentAdapter).getSelected().size>0){
                val selectedItems = (view.findViewById<RecyclerView>(R.id.recyclerViewDocumentFragment).adapter as BackupDocumentFragmentAdapter).getSelected()
                Log.d(TAG,"Total Items "+selectedItems.size)
                // Cleared first so a second restore tap does not resend the previous selection.
                finalS3ObjectSummary.clear()
                // Collect every stored object whose key is a selected item's key
                for (item in selectedItems){
                    // Each selected key is compared with every summary. For example, 3 selected
                    // items against 100 summaries means 300 comparisons. A key is added once for
                    // each summary that carries it.
                    for(s3obbbbb in s3ObjectSummaryArrayList){
                        if(s3obbbbb.key == item.key){
                            finalS3ObjectSummary.add(s3obbbbb)
                        }
                    }
                }
                Log.d(TAG,"Final Items are "+finalS3ObjectSummary.size)
                Log.d(TAG,"Final Items are "+finalS3ObjectSummary)
                (activity as BackupTabActivity).downloadData(finalS3ObjectSummary,"Documents")
            }
        }

        return view
    }

    /**
     * Each summary becomes an unchecked BackupDocumentModel, and the adapter is then rebuilt.
     * Calling this twice adds the models again, so rows repeat, while s3ObjectSummaryArrayList is
     * simply replaced by the newer result.
     */
    fun updateDataFromBackupTabActivity(onlyS3StorageService: OnlyS3StorageService,
                                        result: ArrayList<S3ObjectSummary>){
        Log.d(TAG,"Data is "+result)
        s3ObjectSummaryArrayList = result
        for (s3obb in result){
            Log.d(TAG,"Item Key is "+s3obb.key)
            Log.d(TAG,"Item Date is "+s3obb.lastModified)
            Log.d(TAG,"Item Size is "+s3obb.size)
            backupDocumentModels.add(BackupDocumentModel(s3obb.key,s3obb.lastModified,s3obb.size,false,false,"Document"))
        }
        addDatatoAdapter(onlyS3StorageService,backupDocumentModels)
    }

    private fun addDatatoAdapter(
        onlyS3StorageService: OnlyS3StorageService,
        backupDocumentModels: ArrayList<BackupDocumentModel>
    ) {
        // The conversion loop runs on the caller's thread. Everything touching views is posted
        // here because Android views may only be changed on the main thread.
        requireActivity().runOnUiThread {
            // A new adapter is installed on every call. Its listener shows the restore button
            // while the reported selection count is above zero and hides it at zero.
            view.findViewById<RecyclerView>(R.id.recyclerViewDocumentFragment).adapter = BackupDocumentFragmentAdapter(requireActivity(), onlyS3StorageService,backupDocumentModels,object :
                PhotoRecoveryAdapterListener {
                override fun onSelectionStarted(isStarted: Int) {
                    if(isStarted>0){
                        view.findViewById<Button>(R.id.buttonRestore).visibility = View.VISIBLE
                    }else{
                        view.findViewById<Button>(R.id.buttonRestore).visibility = View.GONE
                    }
                }
            })
            // An empty listing shows the no-data text instead of an empty list.
            if (backupDocumentModels.isEmpty()) {
                view.findViewById<TextView>(R.id.textViewNoDataFound).visibility = View.VISIBLE
            } else {
                Log.d(TAG, "Data Found")
                view.findViewById<TextView>(R.id.textViewNoDataFound).visibility = View.GONE
            }
            // The loading indicator is hidden whether or not data was found.
            view.findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewDocumentFragment).visibility = View.GONE
        }
    }

    /**
     * Failure path: hiding the select-all row means no adapter-dependent control can be reached,
     * and the no-data text replaces the spinner.
     */
    fun updateErrorFromBackupTabActivity(){
        requireActivity().runOnUiThread {
            view.findViewById<RelativeLayout>(R.id.relativeLayoutSelectAllItems).visibility = View.GONE
            view.findViewById<TextView>(R.id.textViewNoDataFound).visibility = View.VISIBLE
            view.findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewDocumentFragment).visibility = View.GONE
        }
    }

    companion object {

        /**
         * Builds the fragment with an arguments bundle under ARG_PARAM1 and ARG_PARAM2, which
         * onCreate reads back.
         */
        @JvmStatic
        fun newInstance() =
            DocumentFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
