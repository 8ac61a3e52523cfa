/*
 * Shows a modal, title-less dialog offering two ways to remove ads, plus a close icon. onCreate
 * must inflate the layout before initViews binds the views by id. Each button first dismisses the
 * dialog and then calls its matching RemoveEvent callback, while the close icon only dismisses.
 * The ten button is hidden when SettingUtil.getShowAds() returns false.
 */
package com.dravanex.downloaderfortriller.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import com.dravanex.downloaderfortriller.R
import com.dravanex.downloaderfortriller.util.SettingUtil

class RemoveAdsDialog(context: Context, val removeEvent: RemoveEvent) : Dialog(context) {
    public lateinit var closeImageView: ImageView
    public lateinit var removeCompletelyButton: Button
    public lateinit var removeTenButton: Button

    interface RemoveEvent {
        fun removeCompletely()
        fun removeTemporary()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside touches cannot dismiss the dialog, so it closes only through
        // the three views wired in initViews.
        setCancelable(false)
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_remove_ads)

        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        initViews()
        if (SettingUtil.getShowAds() == false) {
            removeTenButton.visibility = View.GONE
        }
    }

    fun initViews() {
        closeImageView = findViewById(R.id.close)
        removeCompletelyButton = findViewById(R.id.remove_completely)
        removeTenButton = findViewById(R.id.remove_10)

        closeImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })

        removeCompletelyButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Dismissing before the callback means the dialog is already closing when
                // removeCompletely runs.
                dismiss()
                removeEvent.removeCompletely()
            }

        })

        removeTenButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
                removeEvent.removeTemporary()
            }

        })
    }
}
