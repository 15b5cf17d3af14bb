package com.lanvino.voip.ui.main.settings.collaboration

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Asks for a conference PIN, shown for a result. In mode 1 (conference settings) the PIN entered
 * goes back as "edit_box_pin_result" with "pin_entered"; in mode 2 (joining a conference that
 * asks for a PIN) it is sent to the collaboration controller and "PIN_ENTRY_RESULT" tells whether
 * one was sent.
 */
@Layout(R.layout.pin_entry_screen)
class PinEntryScreen : AbstractScreen<PinEntryPresenter>() {

    @InjectView(R.id.pin_entry_edit) private lateinit var pinEdit: EditText
    @Clickable @InjectView(R.id.pin_entry_ok) private lateinit var okButton: Button
    @Clickable @InjectView(R.id.pin_entry_cancel) private lateinit var cancelButton: Button

    private var mode = MODE_SETTINGS

    override fun getPresenterClass(): Class<PinEntryPresenter> = PinEntryPresenter::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mode = mBundle.getInt("pin_entry_mode", MODE_SETTINGS)
        pinEdit.setText(mBundle.getString("edit_box_pin_text", ""))
    }

    override fun onClick(v: View) {
        super.onClick(v)
        val pin = pinEdit.text.toString()
        val entered = v.id == R.id.pin_entry_ok && pin.isNotEmpty()
        val result = Bundle()
        if (mode == MODE_JOIN) {
            if (entered) presenter.sendPin(pin)
            result.putBoolean("PIN_ENTRY_RESULT", entered)
        } else {
            result.putBoolean("pin_entered", entered)
            result.putString("edit_box_pin_result", pin)
        }
        publishResult(result)
        dismissScreenHolderDialog()
    }

    companion object {
        private const val MODE_SETTINGS = 1
        private const val MODE_JOIN = 2
    }
}
