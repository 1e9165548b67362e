/*
 * Shows a numeric password prompt for a BLE device, used both to log in and to set a new password.
 * The title joins the device name with either the new-password or the password string. On confirm,
 * the digits go out as a login or change command chosen by head, and then the caller's callback
 * runs. The dialog cannot be dismissed by cancelling.
 */
package com.example.feng.ktcurtainscontroller.tool

import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.widget.Toast

import com.evnovio.kutil.view.DialogTools
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.service.BluetoothService

class MyDialogTool {

    companion object {


        fun showInputPasswordInputDialog(
            context: Context,
            bleDevice: BleDevice,
            onPositiveInvoke: () -> Unit,
            head: Byte,
            isNewPassword: Boolean
        ): Dialog {

            // The first lambda handles confirm and the second handles cancel; isNewPassword picks
            // the title here and decides on cancel whether the connection is closed.
            return DialogTools.showEditDialog(context, if (isNewPassword) {
                    bleDevice.name + ':' + context.getString(R.string.new_psd)
            } else {
                bleDevice.name + ':' + context.getString(R.string.passwordTitle)
            }, "", InputType.TYPE_CLASS_NUMBER, 4, { editText ->
                if (editText.text.toString().isBlank()) {
                    // Blank input only shows a toast, so no command is sent and onPositiveInvoke
                    // is not called.
                    Toast.makeText(context, context.getString(R.string.passwordTitle), Toast.LENGTH_SHORT).show()
                } else {
                    // If head matches neither constant, nothing is sent, yet onPositiveInvoke
                    // still runs.
                    if (head == Contact.command_Head_Type_PassWord) {
                        // toInt drops leading zeros, so typing 0012 sends 12.
                        AgreementCommand.sendPasswordCommand(context, bleDevice, editText.text.toString().toInt())
                    } else if (head == Contact.command_Head_Type_PassWord_Change) {
                        AgreementCommand.sendChangedPasswordCommand(context, bleDevice, editText.text.toString().toInt())
                    }
                    onPositiveInvoke()
                }
            }, {
                // Cancelling the login password prompt drops the connection
                if (!isNewPassword) {
                    BluetoothService.instance?.bleUtils?.closeConnect(bleDevice)
                }
            })
                .apply { setCancelable(false) }
        }
    }

}
