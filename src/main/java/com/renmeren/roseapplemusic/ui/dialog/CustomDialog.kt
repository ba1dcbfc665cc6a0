/*
 * Shows a title, a message and up to two buttons, and reports the tap to a listener before closing
 * itself. The window's title bar is turned off in init, before onCreate inflates the layout, fills
 * in the texts and wires the clicks. setListener only stores the listener, and onClick reads it at
 * tap time, so it may be set at any point before the user taps.
 */
package com.renmeren.roseapplemusic.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.ui.view.BaseDialog
import com.renmeren.roseapplemusic.utils.Utils

/**
 * Title, message and OK/cancel buttons in the dialog_base_custom layout. isOk and isCancel show
 * the two buttons; contentLine sets the message height as CustomDialogActivity does.
 */
class CustomDialog(context: Context, private val title: String, private val content: String,
                   private val isOk: Boolean, private val isCancel: Boolean,
                   private val contentLine: CONTENT_LINE? = null)
    : BaseDialog(context, R.style.CustomDialogTheme), View.OnClickListener {

    /**
     * The count scales the height of the message area in onCreate.
     */
    enum class CONTENT_LINE(val line: Int) {
        LINE_1(1), LINE_2(2), LINE_3(3), LINE_4(4)
    }

    interface onItemClikListener {
        fun onOk()
        fun onCancel()
    }

    private var mListener: onItemClikListener? = null

    /**
     * The title-bar feature has to be requested before the content view is set, and the platform
     * throws if it comes later; init runs before onCreate, so the order holds.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_base_custom)

        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_dialog_content).text = content
        findViewById<View>(R.id.pb_loading).visibility = View.GONE

        val tvOk = findViewById<TextView>(R.id.tv_button_first)
        val tvCancel = findViewById<TextView>(R.id.tv_button_third)
        tvOk.setText(android.R.string.ok)
        tvCancel.setText(android.R.string.cancel)
        // Hidden buttons are GONE rather than INVISIBLE, so they leave no gap in the row.
        tvOk.visibility = if (isOk) View.VISIBLE else View.GONE
        tvCancel.visibility = if (isCancel) View.VISIBLE else View.GONE
        tvOk.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        findViewById<View>(R.id.iv_popup_close).setOnClickListener(this)

        // With no contentLine, ll_main keeps its height from the layout. LINE_3 gives 53.3 × 3 =
        // 159.9 dp, which Utils.dpToPixel turns into pixels.
        contentLine?.let {
            // 53.3dp per line of the message
            val llMain = findViewById<LinearLayout>(R.id.ll_main)
            val params = llMain.layoutParams
            params.height = Utils.dpToPixel(mContext, 53.3 * it.line)
            llMain.layoutParams = params
        }
    }

    fun setListener(listener: onItemClikListener?) {
        mListener = listener
    }

    /**
     * Only tv_button_first counts as OK. The cancel button and the close icon both report
     * onCancel. With no listener set, nothing is reported, but the dialog still closes.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_button_first -> mListener?.onOk()
            else -> mListener?.onCancel()
        }
        dismiss()
    }
}
