/*
 * Shows a message in a dialog without a title bar, using the toast_error layout with white text. A
 * tap anywhere on its root layout closes it.
 */
package fr.calnofen.allexi.main.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.welremex.tessa.demo.R

class ToastErrorDialog(private val desc: String, activity: Activity) : Dialog(activity), View.OnClickListener {

    override fun onClick(v: View?) {
        this.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.toast_error)
        val text = findViewById<TextView>(com.facebook.R.id.text)
        text.text = desc
        text.setTextColor(Color.WHITE)
        val root = findViewById<LinearLayout>(R.id.toast_layout_root)
        root.setOnClickListener(this)
    }
}
