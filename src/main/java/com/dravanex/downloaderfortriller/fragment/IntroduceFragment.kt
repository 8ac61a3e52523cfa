/*
 * Shows one page of the introduction guide. The index from the fragment arguments picks matching
 * entries from two typed arrays, one of images and one of description strings. The description is
 * formatted with the app name, and Glide loads the image into the view. newInstance must be used
 * so that onCreate finds the index before initViews reads it.
 */
package com.dravanex.downloaderfortriller.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.dravanex.downloaderfortriller.R

class IntroduceFragment : Fragment() {

    lateinit var guideImageView: ImageView
    lateinit var descriptionTextView: TextView
    var index = 0
    /**
     * Resource id looked up from guide_images at the same position as the description.
     */
    var image = 0
    /**
     * Resource id of a format string; initViews fills it with the app name.
     */
    var description = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // If there are no arguments, the index stays 0.
            index = arguments!!.getInt(INDEX)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_introduce, container, false)
        initViews(view)
        return view
    }

    fun initViews(v: View) {
        guideImageView = v.findViewById(R.id.imageGuide)
        descriptionTextView = v.findViewById(R.id.descriptionGuide)
        val imageArrayTypedArray =
            resources.obtainTypedArray(R.array.guide_images)
        // Falls back to 0 when the entry at index holds no resource id.
        image = imageArrayTypedArray.getResourceId(index, 0)
        // TypedArrays must be recycled after use; the id has already been copied out.
        imageArrayTypedArray.recycle()
        val descriptionArrayTypedArray =
            resources.obtainTypedArray(R.array.guide_description)
        description = descriptionArrayTypedArray.getResourceId(index, 0)
        descriptionArrayTypedArray.recycle()
        // Example: a guide string with one placeholder receives the app_name string as its only
        // argument.
        descriptionTextView.text = getString(description, getString(R.string.app_name))
        Glide.with(this)
            .load(image)
            .into(guideImageView)
    }

    companion object {
        const val INDEX = "index"
        const val DESCRIPTION = "description"
        /**
         * Builds the argument Bundle that onCreate reads the index from.
         */
        fun newInstance(index: Int, description: String): IntroduceFragment {
            val f = IntroduceFragment()
            val args = Bundle()
            args.putInt(INDEX, index)
            args.putString(DESCRIPTION, description)
            f.arguments = args
            return f
        }
    }
}
