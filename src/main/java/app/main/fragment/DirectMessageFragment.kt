/*
 * Opens a chat for a number the user types. On the send button it keeps only the digits,
 * URL-encodes the message, fills the chat_url string with both and starts an ACTION_VIEW intent
 * for it; if no digits remain it shows a short toast instead.
 */
package app.main.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import quadelin.com.savewhatsappstatus.R
import java.net.URLEncoder

/**
 * Opens a chat with a number that is not in the contacts, with a message ready to send.
 */
class DirectMessageFragment : Fragment(R.layout.fragment_direct_message) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val phone = view.findViewById<EditText>(R.id.direct_message_phone)
        val message = view.findViewById<EditText>(R.id.direct_message_text)
        view.findViewById<Button>(R.id.direct_message_send).setOnClickListener {
            // Non-digits are dropped, so "+34 600-11" becomes "3460011"; input with no digits at
            // all is what makes the result empty.
            val digits = phone.text.filter { it.isDigit() }.toString()
            if (digits.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.direct_message_empty_number), Toast.LENGTH_SHORT).show()
            } else {
                val text = URLEncoder.encode(message.text.toString(), "UTF-8")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.chat_url, digits, text))))
            }
        }
    }
}
