// Stand-in for directoryselector's DirectoryDialog (not served here): a dialog that lists the
// folders under the current one, moves into a tapped one, and hands the chosen folder to the
// activity's Listener.
package com.ls.directoryselector

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.ArrayAdapter
import java.io.File

class DirectoryDialog : DialogFragment() {

    interface Listener {
        fun onDirectorySelected(dir: File?)
        fun onCancelled()
    }

    lateinit var current: File
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        current = File(arguments.getString(ARG_PATH, "/"))
        adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, ArrayList<String>())
        val dialog = AlertDialog.Builder(activity)
            .setTitle(current.absolutePath)
            .setAdapter(adapter, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> (activity as Listener).onDirectorySelected(current) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> (activity as Listener).onCancelled() }
            .create()
        // A tap moves into the folder instead of closing the dialog.
        dialog.listView.setOnItemClickListener { _, _, position, _ ->
            open(File(current, adapter.getItem(position)!!), dialog)
        }
        open(current, dialog)
        return dialog
    }

    fun open(dir: File, dialog: AlertDialog) {
        current = dir
        dialog.setTitle(dir.absolutePath)
        adapter.clear()
        adapter.addAll(dir.listFiles { f -> f.isDirectory }?.map { it.name }?.sorted() ?: emptyList())
    }

    companion object {
        private const val ARG_PATH = "path"

        @JvmStatic
        fun newInstance(path: String): DirectoryDialog {
            val dialog = DirectoryDialog()
            dialog.arguments = Bundle().apply { putString(ARG_PATH, path) }
            return dialog
        }
    }
}
