/*
 * Provides a list preference whose dialog deletes one volume's study history, bookmarks or
 * downloaded content, chosen by the preference key. Each time the dialog opens,
 * onPrepareDialogBuilder refills entries and entryValues from current data. onClick then reads
 * entryValues at the recorded row, so a row's position maps to a volume number.
 */
package com.britetia.alcword_pass.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.graphics.Color
import android.preference.ListPreference
import android.util.AttributeSet
import android.widget.TextView

import com.britetia.data.db.DBHelper

import java.io.File

import org.jetbrains.anko.textColor

/**
 * データ削除の設定画面のカスタマイズクラス
 */
class SelectorExPreference(oContext: Context, attrs: AttributeSet) : ListPreference(oContext, attrs) {
    /**
     * Row chosen in the current dialog. It indexes entryValues when the user confirms, so it must
     * stay below their size.
     */
    var mClickedDialogEntryIndex: Int = 0

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder?) {
        super.onPrepareDialogBuilder(builder)


        // Entries are rebuilt on every open so the list matches current data; any other key keeps
        // the entries it already had.
        if (key == "remove_history") {
            setListForHistory(this)
        } else if (key == "remove_bookmark") {
            setListForBookmark(this)
        } else if (key == "remove_download_contents") {
            setListForContents(this)
        }
        // A row picked in an earlier, longer list may be past this one's end.
        mClickedDialogEntryIndex = 0

        // タイトル

        val message = TextView(context)
        // With nothing to delete no positive button is added, so onClick never indexes an empty
        // entryValues.
        if (entries.isEmpty()) {
            if (key == "remove_history") {
                message.text = "削除する学習データがありません。"
            } else if (key == "remove_download_contents") {
                message.text = "ダウンロードしたコンテンツがありません。"
            } else if (key == "remove_bookmark") {
                message.text = "お気に入りデータがありません。"
            }
        } else {
            message.text = dialogTitle
            // This preference is the listener, so confirming reaches onClick below.
            builder!!.setPositiveButton(positiveButtonText, this)
        }
        message.textColor = Color.BLACK
        message.textSize = 16f
        message.setPadding(32, 32, 32, 32)
        builder!!.setCustomTitle(message)
        //  リスト
        builder.setSingleChoiceItems(
                entries,
                mClickedDialogEntryIndex,
                object :DialogInterface.OnClickListener{
                    override
                    fun onClick(
                            di:DialogInterface,
                            i:Int
                    ) {
                        // Only records the row and does not close the dialog; deletion waits for
                        // the positive button.
                        mClickedDialogEntryIndex = i
                    }
                })
    }


    override fun onClick(dialog: DialogInterface?, which: Int) {
        super.onClick(dialog, which)
        // entryValues hold volume numbers as text, so a value of "2" becomes a call with 2.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (key == "remove_history") {
                App.removeHistory(entryValues[mClickedDialogEntryIndex].toString().toInt())
            } else if (key == "remove_bookmark") {
                App.removeBookmark(entryValues[mClickedDialogEntryIndex].toString().toInt())
            } else if (key == "remove_download_contents") {
                App.removeDownloadContents(entryValues[mClickedDialogEntryIndex].toString().toInt())
            }
        }
    }

    /**
     * 削除リストにダウンロード済みのデータを表示する
     */
    protected fun setListForContents(lp: ListPreference) {
        val entry = ArrayList<CharSequence>()
        val entryValues = ArrayList<CharSequence>()
        // Volumes are numbered from 1 to the title count. For example, with three titles and only
        // volume 2's file present, entries get volume 2's title and entryValues ["2"], so row 0
        // deletes volume 2.
        for (i in 1..App.arrayTitle.size) {
            val zipFile = File(App.instance.filesDir.path + "/" + App.getVolProduct(i))

            if (zipFile.exists()) {
                entryValues.add(i.toString())
                entry.add(App.getVolTitle(i))
            }
        }
        lp.entries = entry.toTypedArray()
        lp.entryValues = entryValues.toTypedArray()
    }

    /**
     * 削除リストに履歴データを持つ単語集を表示する
     */
    protected fun setListForHistory(lp: ListPreference) {
        val entry = ArrayList<CharSequence>()
        val entryValues = ArrayList<CharSequence>()
        val hp = DBHelper.getInstanceH(App.instance)
        val db = hp.db
        // Grouping by vol yields each volume that has study records exactly once.
        val cs = db!!.rawQuery("select vol from study_word group by vol", null) as Cursor

        // On an empty result the cursor is already after the last row, so the loop is skipped and
        // both lists stay empty.
        cs.moveToFirst()
        while (!cs.isAfterLast) {
            val vol = cs.getString(0)
            // The stored vol string is mapped to a volume number, matching the numbering the other
            // lists use.
            val volNo = App.getVolNo(vol)
            entryValues.add(volNo.toString())
            entry.add(App.getVolTitle(volNo))
            cs.moveToNext()
        }
        cs.close()
        lp.entries = entry.toTypedArray()
        lp.entryValues = entryValues.toTypedArray()
    }

    /**
     * 削除リストにブックマークデータを持つ単語集を表示する
     */
    protected fun setListForBookmark(lp: ListPreference) {
        val entry = ArrayList<CharSequence>()
        val entryValues = ArrayList<CharSequence>()
        for (i in 1..App.arrayTitle.size) {
            val bookmark = App.getBookmarkList(i)
            if (!bookmark.isEmpty()) {
                entryValues.add(i.toString())
                entry.add(App.getVolTitle(i))
            }
        }
        lp.entries = entry.toTypedArray()
        lp.entryValues = entryValues.toTypedArray()
    }
}
