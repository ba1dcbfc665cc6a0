/*
 * Asks for a new playlist name in a small input dialog and returns it through onFinishListener.
 * The window has no title bar and opens aligned to the left with the keyboard shown. Pressing the
 * keyboard's editor action hides the keyboard and centres the dialog, and touching the field again
 * moves it back to the left and reopens the keyboard. Any button click hides the keyboard and
 * closes the dialog, and only the apply button reports the typed text, always with an empty
 * description.
 */
package com.renmeren.roseapplemusic.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.ui.view.BaseDialog
import com.renmeren.roseapplemusic.utils.Utils

class CreateNewPlayListDialog(context: Context, title: String)
    : BaseDialog(context, R.style.CustomInputDialog),
        View.OnClickListener{
    private var mTitle: String = title

    /*****************************************************************
     * 
     * private variables
     * 
     ***************************************************************/
    private var mEtPlayList: EditText? = null

    /*****************************************************************
     *
     * interfaces
     *
     ****************************************************************/
    private var mListener: onFinishListener? = null

    /*****************************************************************
     * 
     * constructor
     * 
     ****************************************************************/
    init {
        // A window feature has to be requested before content is set, so this runs at
        // construction, ahead of setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
    
    /*****************************************************************
     * 
     * override method
     * 
     ****************************************************************/
    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_create_new_playlist)

        // Left placement is used while the keyboard is open; the editor action listener switches
        // to centre once it is hidden.
        setDialogGravity(Gravity.LEFT)

        mEtPlayList = findViewById(R.id.et_name)
        mEtPlayList?.apply {
            this.requestFocus()
            Utils.showKeyboard(mContext, this)
            // Touching the field after the dialog was centred puts it back on the left and shows
            // the keyboard again.
            this.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    //Dialog gravity left
                    setDialogGravity(Gravity.LEFT)
                    Utils.showKeyboard(mContext, this)
                }
                // Returning false leaves the touch unconsumed, so the EditText still handles it as
                // usual.
                false
            }
            this.setOnEditorActionListener { v, actionId, event ->
                setDialogGravity(Gravity.CENTER)
                Utils.hideKeyboard(mContext, this)
                // Returning false lets the editor action's default handling still run after the
                // dialog is recentred.
                false
            }
        }

        findViewById<TextView>(R.id.tv_title).text = mTitle

        findViewById<View>(R.id.tv_cancel_btn).setOnClickListener(this)
        findViewById<View>(R.id.tv_apply_btn).setOnClickListener(this)
        findViewById<View>(R.id.iv_popup_close).setOnClickListener(this)
    }
    
    fun setListener(pListener: onFinishListener?) {
        mListener = pListener
    }

    // Only LEFT and CENTER are handled
    fun setDialogGravity(gravity: Int){
        // The margin is set on the window's attributes object and then assigned back through
        // attributes, which applies the change; gravities other than LEFT and CENTER do nothing.
        val lp = window!!.attributes
        when(gravity){
            Gravity.LEFT -> {
                window!!.setGravity(Gravity.LEFT)
                // Left placement adds the app's dialog margin, while CENTER below resets it to 0.
                window!!.attributes.horizontalMargin = Utils.getDialogLeftMargin()
                window!!.attributes = lp
            }
            Gravity.CENTER -> {
                window!!.setGravity(Gravity.CENTER)
                window!!.attributes.horizontalMargin = 0f
                window!!.attributes = lp
            }
        }
    }

    /*****************************************************************
     * 
     * methods
     * 
     ****************************************************************/
    override
    fun onClick(view: View) {
        when(view.id){
            R.id.tv_apply_btn -> {
                // The description argument is always empty; only the name typed into the field is
                // returned.
                val data = mEtPlayList?.text.toString()
                mListener?.onWorkFinish(data, "")
            }
            else -> {
            }
        }
        // Cancel, close and apply all end here, so the keyboard is hidden and the dialog dismissed
        // whichever button was pressed.
        Utils.hideKeyboard(mContext, mEtPlayList)
        dismiss()
    }
    
    /*****************************************************************
     *
     * Listener
     *
     ***************************************************************/
    interface onFinishListener{
        fun onWorkFinish(title: String, description: String)
    }
}
