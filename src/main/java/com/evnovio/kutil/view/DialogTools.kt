/*
 * Companion helpers that build a dialog and show it at once. Single-choice lists and confirmations
 * use MaterialDialog, and text entry uses the platform AlertDialog. Dialog callbacks are turned
 * into the caller's lambdas, and list picks are passed back as a position into the caller's list.
 */
package com.evnovio.kutil.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.widget.EditText

import com.afollestad.materialdialogs.MaterialDialog
import com.evnovio.kutil.R
import com.evnovio.kutil.TextLengthWatcher
import com.evnovio.kutil.bean.DialogItemBean

/**
 * 弹窗
 */
class DialogTools {
    companion object {
        /**
         * autoDismiss closes the dialog after a pick; clickInvoke gets the shown text and its
         * index in itemList.
         */
        fun showOneSelectDialog(context: Context ,itemList:List<String>, title: String, clickInvoke: (text: CharSequence,position: Int) -> Unit,iconRes:Int) {
            MaterialDialog.Builder(context)
                    .title(title)
                    .iconRes(iconRes)
                    .items(itemList)
                    .itemsCallback { dialog, itemView, position, text -> clickInvoke(text,position) }
                    .autoDismiss(true)
                    .show()
        }

        /**
         * 用于点击菜单后，直接加载点击事件，而不用 弹窗前或者弹窗后再进行判断
         * 当某个词，操作复杂时，不推荐使用
         */
        fun showListOneClickDialog(context: Context, itemList: List<DialogItemBean>, iconRes: Int): Dialog {
            // Names keep the order of itemList, so the picked position indexes straight back into
            // it to find the action.
            val itemNameList = itemList.map { it -> it.itemName }
            return MaterialDialog.Builder(context)
                    .iconRes(iconRes)
                    .items(itemNameList)
                    .itemsCallback { dialog, itemView, position, text -> itemList[position].itemInvoker() }
                    .autoDismiss(true)
                    .show()
        }


        /**
         * maxLength is counted in UTF-8 bytes, so 6 allows "abcdef" or "中文" (three bytes per
         * character); zero or less adds no limit. onPositiveInvoke receives the EditText itself,
         * so the caller reads its text.
         */
        fun showEditDialog(context: Context, title: String, editHint: String, inputType: Int = InputType.TYPE_CLASS_TEXT,maxLength:Int, onPositiveInvoke: (et: EditText) -> Unit, onNegativeInvoke: () -> Unit = {}): Dialog {
            val editText = EditText(context)
            editText.hint = editHint
            editText.inputType = inputType
            if(maxLength > 0) editText.addTextChangedListener(TextLengthWatcher(maxLength,editText,"UTF-8"))
            // Closing with back or by touching outside cancels the dialog without calling
            // onNegativeInvoke; only the negative button calls it.
            val dialog = AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(editText)
                    .setPositiveButton(context.getString(R.string.ok), { dialogInterface, _ ->
                        onPositiveInvoke(editText)
                        // The callback runs before dismiss, so the EditText still belongs to a
                        // showing dialog while the caller reads it.
                        dialogInterface.dismiss()
                    })
                    .setNegativeButton(context.getString(R.string.cancel), { dialogInterface, _ ->
                        onNegativeInvoke()
                        dialogInterface.dismiss()
                    })
                    .setCancelable(true)
                    .create()
            // The dialog is already showing when returned; callers can keep it to dismiss it
            // later.
            dialog.show()
            return dialog
        }

        /**
         * 确认弹窗
         */
        fun showComfirmDialog(context: Context, title: String, onPositiveInvoke: () -> Unit, onNegativeInvoke: () -> Unit) {
            MaterialDialog.Builder(context)
                    .negativeText(context.getString(R.string.cancel))
                    .positiveText(context.getString(R.string.ok))
                    .title(title)
                    .onPositive { dialog, which ->
                        dialog.dismiss()
                        // Unlike showEditDialog, the dialog is dismissed before the callback runs.
                        onPositiveInvoke()
                    }
                    .onNegative { dialog, which ->
                        dialog.dismiss()
                        onNegativeInvoke()
                    }
                    .show()
        }
    }

}
