/*
 * Shows one pager page: an image, a page number and an instruction, read from the arguments Bundle
 * that newInstance fills. onCreate copies the arguments into fields, and onViewCreated puts them
 * into the inflated layout, so the key strings in both places must match.
 */
package app.slide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.dialog.R

class MediaFragment : Fragment() {

    private var drawableRes: Int? = 0
    private var position: Int? = 0
    private var instruction: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing keys fall back to 0 and an empty string; arguments are kept when the fragment is
        // recreated, so the fields are filled again.
        arguments?.let {
            drawableRes = it.getInt("DRAWABLE", 0)
            position = it.getInt("POSITION", 0)
            instruction = it.getString("INSTRUCTION", "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_media, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        drawableRes?.let {
            // A resource id of 0 means no image, so the ImageView is left as the layout defines
            // it.
            if (drawableRes != 0 && drawableRes != null) {
                println("Cargando drawable")
                view.findViewById<ImageView>(R.id.media_image)
                    .setImageResource(drawableRes!!)
            }
        }

        // Safe calls skip a text view the layout lacks; the number is shown as received, and
        // MediaPagerAdapter passes it one-based.
        val positionTextView = view.findViewById<TextView>(R.id.position_text)
        positionTextView?.text = position.toString()

        val instructionTextView = view.findViewById<TextView>(R.id.instruction_text)
        instructionTextView?.text = instruction
    }

    companion object {
        fun newInstance(drawableRes: Int, position: Int, instruction: String): MediaFragment {
            val fragment = MediaFragment()
            val args = Bundle()
            args.putInt("DRAWABLE", drawableRes)
            args.putInt("POSITION", position)
            args.putString("INSTRUCTION", instruction)
            fragment.arguments = args
            return fragment
        }
    }
}
