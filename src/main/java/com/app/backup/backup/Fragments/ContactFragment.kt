/*
 * Shows a backup's contacts in a list and lets the user start a restore through the hosting
 * BackupTabActivity. onCreateView inflates the layout, keeps it in the view field and sets up the
 * list. The host then calls updateDataFromBackupTabActivity with loaded contacts, or
 * updateErrorFromBackupTabActivity on failure. Each of these switches the UI on the main thread.
 * The error path reads the view field, so it expects onCreateView to have run first.
 */
package com.app.backup.backup.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.app.backup.backup.Activities.BackupTabActivity
import com.app.backup.backup.Adapters.ContactActivityAdapter
import com.app.backup.backup.Interfaces.ContactActivityAdapterListener
import com.app.backup.backup.Models.BackupPhotoModel
import com.app.backup.backup.Models.ContactModel.ContactModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.SharedPreferenceManager
import com.wang.avi.AVLoadingIndicatorView

/**
 * Bundle keys under which newInstance stores the two parameters and onCreate reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ContactFragment : Fragment() {

    /**
     * Set in onCreateView and read by updateErrorFromBackupTabActivity instead of getView(), so it
     * must be assigned before that method runs or access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var view: View

    internal var backupPhotoModels: ArrayList<BackupPhotoModel> = ArrayList()
    /**
     * Reset to an empty list on each onCreateView; the restore button hands this list, as it
     * stands at click time, to the host.
     */
    lateinit var finalS3ObjectSummary: ArrayList<S3ObjectSummary>
    lateinit var s3ObjectSummaryArrayList: List<S3ObjectSummary>
    var phoneNumber=""

    var TAG: String? = "ContactFragment"

    private var param1: String? = null
    private var param2: String? = null

    var isSelectAll: Boolean = false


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
        val view = inflater.inflate(R.layout.fragment_contact, container, false)

        this.view = view

        finalS3ObjectSummary = ArrayList<S3ObjectSummary>()
        phoneNumber = SharedPreferenceManager(requireActivity()).getPhoneNumber()

        view.findViewById<RecyclerView>(R.id.recyclerViewContactFragment).layoutManager =
            LinearLayoutManager(activity)

        view.findViewById<RecyclerView>(R.id.recyclerViewContactFragment).addItemDecoration(
            DividerItemDecoration(
                view.findViewById<RecyclerView>(R.id.recyclerViewContactFragment).context,
                DividerItemDecoration.VERTICAL
            )
        )

        // The cast requires the host activity to be a BackupTabActivity; any other host throws
        // ClassCastException on click.
        view.findViewById<Button>(R.id.buttonRestore).setOnClickListener {
            (activity as BackupTabActivity).downloadData(
                finalS3ObjectSummary,
                "Contacts"
            )
        }


        return view
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            ContactFragment().apply {
                // The new instance's param1 and param2 are still null when this runs, so both keys
                // hold null and onCreate reads back null.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    /**
     * Called by the host once contacts are loaded; it logs the count and forwards the list to the
     * adapter setup.
     */
    fun updateDataFromBackupTabActivity(contactModelArrayList: ArrayList<ContactModel>) {
        Log.d(TAG, "ContactModelArrayList ${contactModelArrayList.size}")
        addDatatoContactsAdapter(contactModelArrayList)
    }

    private fun addDatatoContactsAdapter(contactModelArrayList: ArrayList<ContactModel>) {
        // Posting to the UI thread lets the host call this from a background thread, since the
        // RecyclerView may only be touched on the main thread.
        ThreadUtils.runOnUiThread {
            // When the fragment's view is gone by the time the posted block runs, there is nothing
            // to fill.
            val view = getView() ?: return@runOnUiThread
            // Each call builds a fresh adapter, so a second call with a new list replaces the
            // first rather than appending to it.
            view.findViewById<RecyclerView>(R.id.recyclerViewContactFragment).adapter =
                ContactActivityAdapter(
                    requireActivity(),
                    contactModelArrayList,
                    object : ContactActivityAdapterListener {
                        override fun onItemClick() {
                            TODO("not implemented")
                        }

                    })
            // Swaps the loading indicator for the restore button once the list has its adapter.
            view.findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewContactFragment).visibility = View.GONE
            view.findViewById<Button>(R.id.buttonRestore).visibility = View.VISIBLE
        }
    }

    fun updateErrorFromBackupTabActivity() {
        // If the fragment is detached, activity is null and nothing runs; this path leaves the
        // restore button's visibility unchanged.
        activity?.runOnUiThread {
            view.findViewById<TextView>(R.id.textViewNoDataFound) .visibility=View.VISIBLE
            view.findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewContactFragment).visibility = View.GONE
        }
    }
}
