/*
 * Shows the user's download history from the activity-scoped VideoViewModel's paged list and
 * reacts to the adapter's per-item callbacks. initViews wires the RecyclerView and starts
 * observing allPaging. Each list update switches between the list and the empty layout. The first
 * non-empty update also triggers loadAds, which requests a banner unless settings turn ads off.
 * Item callbacks play the file, show a popup menu for copy, share or path, confirm deletion, or
 * open an info dialog. All of them depend on the lateinit views and view model that initViews
 * sets, so they need the view to have been created first.
 */
package com.dravanex.downloaderfortriller.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.dravanex.downloaderfortriller.R
import com.dravanex.downloaderfortriller.activity.PlayVideoActivity
import com.dravanex.downloaderfortriller.adapter.VideoAdapter
import com.dravanex.downloaderfortriller.dialog.InfoDialog
import com.dravanex.downloaderfortriller.entity.Video
import com.dravanex.downloaderfortriller.util.ClipUtil
import com.dravanex.downloaderfortriller.util.SettingUtil
import com.dravanex.downloaderfortriller.viewmodel.VideoViewModel

class HistoryFragment : Fragment(), VideoAdapter.HistoryEvent {

    /**
     * Filled only by updateHistory; the observer in initViews submits the paged list to the
     * adapter directly.
     */
    lateinit var videoArr: ArrayList<Video>
    /**
     * Becomes true once an ad load has finished, whether it succeeded or failed, or once ads are
     * skipped by settings; until then every non-empty list update calls loadAds() again.
     */
    private var loadAds = false

    lateinit var layoutAds: View
    lateinit var placeHolderAds: View
    lateinit var emptyLayout: LinearLayout

    lateinit var historyRecyclerView: RecyclerView
    lateinit var adView: AdView
    lateinit var adapter: VideoAdapter
    lateinit var videoViewModel: VideoViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_history, container, false)
        initViews(view)
        return view
    }

    /**
     * Uses context!! and activity!!, so this must run while the fragment is attached, as it is
     * from onCreateView.
     */
    fun initViews(v: View) {
        emptyLayout = v.findViewById(R.id.empty_layout)
        layoutAds = v.findViewById(R.id.layoutAds)
        placeHolderAds = v.findViewById(R.id.placeHolderAds)
        historyRecyclerView = v.findViewById(R.id.history)
        adView = v.findViewById(R.id.adView)
        videoArr = arrayListOf()

        adapter = VideoAdapter(context!!, this)
        historyRecyclerView.adapter = adapter
        val linearLayoutManager =
            LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
        historyRecyclerView.layoutManager = linearLayoutManager
        // Scoped to the activity, so any other component that asks the same activity for
        // VideoViewModel gets this instance and its data.
        videoViewModel = ViewModelProviders.of(activity!!)
            .get(VideoViewModel::class.java)
        videoViewModel.allPaging
            .observe(viewLifecycleOwner, object : Observer<PagedList<Video>?> {
                override fun onChanged(list: PagedList<Video>?) {
                    // Example: the first list has 3 items and loadAds is false, so loadAds() runs;
                    // a later list of 5 only makes layoutAds visible; an empty list hides it.
                    if (list != null && list.size > 0) {
                        if (!loadAds) loadAds() else layoutAds.visibility = View.VISIBLE
                    } else layoutAds.visibility = View.GONE
                    Log.d(TAG, "Size : " + list!!.size)
                    adapter.submitList(list)
                    // Exactly one of the list and the empty placeholder is visible after each
                    // update.
                    if (list.size > 0) {
                        historyRecyclerView.visibility = View.VISIBLE
                        emptyLayout.visibility = View.GONE
                    } else {
                        historyRecyclerView.visibility = View.GONE
                        emptyLayout.visibility = View.VISIBLE
                    }
                }
            })
    }

    fun loadAds() {
        // Ads are requested only when they are neither removed nor switched off; otherwise the ad
        // area is hidden and the flag stops further attempts.
        if (!SettingUtil.isRemoveAds() && SettingUtil.getShowAds()) {
            val adRequest: AdRequest = AdRequest.Builder()
                .build()
            adView.loadAd(adRequest)
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    Log.d(TAG, "onAdLoaded")
                    // On success, the placeholder makes way for the real banner.
                    placeHolderAds.visibility = View.GONE
                    layoutAds.visibility = View.VISIBLE
                    loadAds = true
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    Log.d(TAG, "onAdFailedToLoad : $errorCode")
                    // On failure, the whole ad area is hidden and the flag is set, so later
                    // updates do not request another ad.
                    layoutAds.visibility = View.GONE
                    loadAds = true
                }

                override fun onAdOpened() {
                    Log.d(TAG, "onAdOpened")
                }

                override fun onAdClicked() {
                    Log.d(TAG, "onAdClicked")
                }

                override fun onAdLeftApplication() {
                    Log.d(TAG, "onAdLeftApplication")
                }

                override fun onAdClosed() {
                    Log.d(TAG, "onAdClosed")
                }
            })
        } else {
            layoutAds.visibility = View.GONE
            loadAds = true
        }
    }

    /**
     * An empty path means there is no file to play, so the user is told and the stale record is
     * removed through the view model.
     */
    override fun historyClick(video: Video) {
        if (!TextUtils.isEmpty(video.path)) {
            startActivity(
                Intent(activity!!, PlayVideoActivity::class.java)
                    .putExtra("path", video.path)
            )
        } else {
            Toast.makeText(context, R.string.not_found_video, Toast.LENGTH_SHORT).show()
            videoViewModel.delete(video)
        }
    }

    override fun historyMenu(v: View, video: Video) {
        val popupMenu = PopupMenu(context!!, v)
        popupMenu.menuInflater.inflate(R.menu.pop_up_history, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.copy_link -> {
                    ClipUtil.setClipboard(context!!, video.web_url)
                    Toast.makeText(context!!, R.string.copied_to_clipboard, Toast.LENGTH_SHORT)
                        .show()
                }
                R.id.share -> {
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        // The stored path is parsed as a URI and sent as the stream to share.
                        putExtra(Intent.EXTRA_STREAM, Uri.parse(video.path))
                        // Video.VIDEO is shared as video. Any other value is shared as audio.
                        if (video.type == Video.VIDEO)
                            type = "video/*"
                        else
                            type = "audio/*"
                    }
                    startActivity(shareIntent)
                }
                R.id.show_folder -> {
                    Toast.makeText(context!!, video.path, Toast.LENGTH_LONG)
                        .show()
                }
            }
            // Returning true marks every menu click as handled, including ids that match no
            // branch.
            true
        }
        popupMenu.show()
    }

    override fun historyDelete(video: Video) {
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(
            context!!
        )
        alertDialogBuilder.setMessage(R.string.delete_video)
        alertDialogBuilder.setNegativeButton(
            R.string.no
        ) { dialog, id -> dialog.dismiss() }
        alertDialogBuilder.setPositiveButton(
            R.string.yes
        ) { dialog, id ->
            try {
                // The stored path is treated as a content URI for the delete; any exception is
                // only logged, and the database record is removed afterwards either way.
                requireContext().contentResolver.delete(Uri.parse(video.path), null, null);
            } catch (e: Exception) {
                Log.e(TAG, e.toString());
            }
            videoViewModel.delete(video)
        }
        alertDialogBuilder.show()
    }

    override fun historyInfo(video: Video) {
        InfoDialog(context!!, video).show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Replaces the contents of videoArr, keeping the same list object, then redraws every adapter
     * row.
     */
    fun updateHistory(arr: ArrayList<Video>) {
        videoArr.clear()
        videoArr.addAll(arr)
        adapter.notifyDataSetChanged()
    }

    companion object {
        const val TAG = "HistoryFragment"
        fun newInstance(): HistoryFragment {
            return HistoryFragment()
        }
    }
}
