/*
 * Shows paged Video records as history cards and forwards card taps to a HistoryEvent callback.
 * PagedListAdapter supplies items lazily through getItem, and diffCallback lets list updates
 * animate only the rows that changed. The ViewHolder wires its click listeners once at creation.
 * At click time it resolves the current item from adapterPosition, so a recycled holder always
 * reports the video it now displays.
 */
package com.dravanex.downloaderfortriller.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dravanex.downloaderfortriller.R
import com.dravanex.downloaderfortriller.entity.Video

class VideoAdapter(var context: Context, var historyEvent: HistoryEvent) :
    PagedListAdapter<Video,
            VideoAdapter.ViewHolder>(diffCallback) {

    /**
     * An inner class, so it can call the adapter's getItem and reach historyEvent directly.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.title)
        var description: TextView = itemView.findViewById(R.id.description)
        var layout: CardView = itemView.findViewById(R.id.layout)
        var thumbnail: ImageView = itemView.findViewById(R.id.historyThumbnail)
        var type: ImageView = itemView.findViewById(R.id.historyType)
        var menu: ImageView = itemView.findViewById(R.id.historyMenu)
        var info: ImageView = itemView.findViewById(R.id.historyInfo)
        var recyclerBin: ImageView = itemView.findViewById(R.id.historyDelete)

        init {
            layout.setOnClickListener {
                // The item is looked up at click time rather than captured at bind time, because
                // the holder is reused for different positions. The !! assumes the row's item has
                // been loaded.
                val video = getItem(adapterPosition)!!
                historyEvent.historyClick(video)
            }
            menu.setOnClickListener { view ->
                val video = getItem(adapterPosition)!!
                historyEvent.historyMenu(view, video)
            }
            info.setOnClickListener {
                val video = getItem(adapterPosition)!!
                historyEvent.historyInfo(video)
            }

            recyclerBin.setOnClickListener {
                val video = getItem(adapterPosition)!!
                historyEvent.historyDelete(video)
            }
        }

    }

    /**
     * Implemented by the host screen. The adapter only reports which video was acted on, and the
     * host handles the open, delete, info and menu actions.
     */
    interface HistoryEvent {
        fun historyClick(video: Video)
        fun historyDelete(video: Video)
        fun historyInfo(video: Video)
        fun historyMenu(v: View, video: Video)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With paging placeholders, getItem can return null. The safe calls then leave the text
        // empty, and Glide shows the placeholder image.
        val item = getItem(position)
        Glide.with(context).load(item?.thumbnail).placeholder(R.drawable.place_hoder_image)
            .into(holder.thumbnail)
        holder.title.text = item?.author
        holder.description.text = item?.description
        // Only Video.VIDEO gets the video icon; any other type, or a null item, gets the music icon.
        if (item?.type == Video.VIDEO) {
            Glide.with(context).load(R.drawable.ic_video).into(holder.type)
        } else {
            Glide.with(context).load(R.drawable.ic_music).into(holder.type)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(
            R.layout.item_history, parent,
            false
        )
        return ViewHolder(view)
    }

    companion object {
        /**
         * Rows count as the same item when their ids match. Their contents count as unchanged when
         * the Video objects are equal, so an edited field triggers a rebind of just that row.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<Video>() {
            override fun areItemsTheSame(oldItem: Video, newItem: Video) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: Video, newItem: Video) = oldItem == newItem
        }
    }
}
