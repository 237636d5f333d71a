/*
 * Builds the listen-all selection screen by grouping the app's content entries into units with
 * their pattern rows. Both lists go to ListenAllListAdapter, whose loadList restores the earlier
 * check and expand state. Three content checkboxes are kept in user defaults, and setUserDeafult
 * refuses a change that would leave all of them unchecked. The start button stores the checkbox
 * states and gathers every checked pattern in section order. It then saves the adapter's state and
 * opens ListenAllStudyActivity with that list, or shows an alert when nothing is checked.
 */
package com.britetia.alcword_pass.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ListView
import com.britetia.alcword_pass.R
import org.jetbrains.anko.alert

class ListenAllActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listen_all)

        // unitlist and plist run in parallel: unitlist[i] is a unit header and plist[i] holds that
        // unit's pattern entries, and the adapter pairs them by index.
        val unitlist: ArrayList<UnitEntry> = ArrayList()
        val plist: ArrayList<ArrayList<PatternEntry>> = ArrayList()
        // Create section item list
        var last_unit = ""
        // A new unit starts whenever the level or week differs from the previous entry's, so
        // grouping follows content order: weeks "1","1","2" give WEEK 1 and WEEK 2 with plist
        // [[e1,e2],[e3]], and a week that reappears later becomes a second unit.
        var unitplist = ArrayList<PatternEntry>()
        App.instance.contentData.forEach {
            if ( App.isEITANGO ) {
                if (last_unit != it.level) {
                    last_unit = it.level
                    // parseInt throws NumberFormatException for non-numeric level or week text,
                    // and nothing here catches it.
                    unitlist.add(UnitEntry(Integer.parseInt(last_unit), "Level " + it.level, false, false))

                    // The finished group is pushed only when non-empty, which skips the empty list
                    // held before the first unit.
                    if (unitplist.size > 0) {
                        plist.add(unitplist)
                    }
                    unitplist = ArrayList()
                }
                // In level mode a pattern carries day 0 and the entry's category; in week mode it
                // carries the week, the day and the title.
                unitplist.add(PatternEntry(Integer.parseInt(it.level), 0, it.category, false))
            } else {
                if (last_unit != it.week) {
                    last_unit = it.week
                    unitlist.add(UnitEntry(Integer.parseInt(last_unit), ( if (App.isTOEIC) "Chapter " else "WEEK ") + it.week, false, false))

                    if (unitplist.size > 0) {
                        plist.add(unitplist)
                    }
                    unitplist = ArrayList()
                }
                unitplist.add(PatternEntry(Integer.parseInt(it.week), Integer.parseInt(it.day), it.title, false))
            }
        }
        // The loop pushes a group only when the next unit begins, so the last group is added here.
        if (unitplist.size > 0) {
            plist.add(unitplist)
        }

        // Create list adapter
        val listadapter = ListenAllListAdapter(this, unitlist, plist)
        // loadList runs before the adapter is attached, so saved state replaces the freshly built
        // flags; with no saved files the new lists stay as built.
        listadapter.loadList()

        var list_view = findViewById<ListView>(R.id.listview_listenall)
        list_view.adapter = listadapter

        findViewById<ImageButton>(R.id.button_listenall_selectall).setOnClickListener { listadapter.setAllPatternsSelected(true) }
        findViewById<ImageButton>(R.id.button_listenall_deselectall).setOnClickListener { listadapter.setAllPatternsSelected(false) }
        findViewById<ImageButton>(R.id.button_listenall_start).setOnClickListener {

            // Stores the current checkbox states under the same keys that setUserDeafult uses.
            var checkbox : CheckBox = findViewById<CheckBox>(R.id.checkBox_listenall_word)
            App.setUserDefaultBoolean(checkbox.isChecked, "listenall_contents_0")

            checkbox = findViewById<CheckBox>(R.id.checkBox_listenall_ex_eng)
            App.setUserDefaultBoolean(checkbox.isChecked, "listenall_contents_1")

            // The chant box is hidden and unchecked in level mode, so its stored setting is left
            // as it was.
            if (!App.isEITANGO){
                checkbox = findViewById<CheckBox>(R.id.checkBox_listenall_chant)
                App.setUserDefaultBoolean(checkbox.isChecked, "listenall_chant")
            }

            // Patterns are collected section by section, then in row order within each section.
            var nlist: ArrayList<PatternEntry> = ArrayList()

            var allunchecked = true
            listadapter.sections.forEach {
                it.arrayList.forEach {
                    if (it.isCheck) {
                        allunchecked = false
                        nlist.add(it)
                    }
                }
            }

            if (!allunchecked) {
                val intent = Intent(this, ListenAllStudyActivity::class.java)
                intent.putExtra("patternlist", PatternEntryListWrapper(nlist))

                // Selections are persisted only when a study session actually starts.
                listadapter.saveList()

                startActivity(intent)

            } else {
                alert("学習したいユニットを選択してください。").show()
            }
        }
        // Saved states are applied before the change listeners are attached below, so restoring
        // them neither writes back nor runs the at-least-one check.
        var checkbox : CheckBox = findViewById<CheckBox>(R.id.checkBox_listenall_word)
        checkbox.isChecked = App.getUserDefaultBoolean("listenall_contents_0")
        checkbox = findViewById<CheckBox>(R.id.checkBox_listenall_ex_eng)
        checkbox.isChecked = App.getUserDefaultBoolean("listenall_contents_1")
        checkbox = findViewById<CheckBox>(R.id.checkBox_listenall_chant)
        checkbox.isChecked = App.getUserDefaultBoolean("listenall_chant")

        // The chant box is unchecked before its listener exists, so this does not overwrite the
        // stored chant setting.
        if ( App.isEITANGO ){
            findViewById<CheckBox>(R.id.checkBox_listenall_chant).isChecked = false
            findViewById<CheckBox>(R.id.checkBox_listenall_chant).visibility = View.GONE
        }

        // The index passed to setUserDeafult picks the key: 0 and 1 map to listenall_contents_0
        // and listenall_contents_1, and 2 maps to listenall_chant.
        findViewById<CheckBox>(R.id.checkBox_listenall_word).setOnCheckedChangeListener{ buttonView: CompoundButton, isChecked: Boolean ->
            setUserDeafult(0,buttonView as CheckBox)
        }

        findViewById<CheckBox>(R.id.checkBox_listenall_ex_eng).setOnCheckedChangeListener{ buttonView: CompoundButton, isChecked: Boolean ->
            setUserDeafult(1,buttonView as CheckBox)
        }

        findViewById<CheckBox>(R.id.checkBox_listenall_chant).setOnCheckedChangeListener{ buttonView: CompoundButton, isChecked: Boolean ->
            setUserDeafult(2,buttonView as CheckBox)
        }
    }

    /**
     * Reads the boxes as they are after a change; in level mode the hidden chant box is unchecked,
     * so only the other two count.
     */
    fun isUncheckAll():Boolean{
        if ( !findViewById<CheckBox>(R.id.checkBox_listenall_chant).isChecked &&
                !findViewById<CheckBox>(R.id.checkBox_listenall_ex_eng).isChecked &&
                !findViewById<CheckBox>(R.id.checkBox_listenall_word).isChecked
        ) {
            return true
        }
        return false
    }

    fun setUserDeafult(no:Int ,buttonView : CheckBox) {
        // When the change leaves nothing checked, the same box is re-checked; that re-check fires
        // this listener again, which now finds a box checked and stores true before the alert is
        // shown.
        if ( isUncheckAll() ){
            buttonView.isChecked = true
            alert("必ず一つ以上選択してください").show()
        }else if ( no == 2 ){
            App.setUserDefaultBoolean(buttonView.isChecked, "listenall_chant")
        } else {
            App.setUserDefaultBoolean(buttonView.isChecked, "listenall_contents_" + no )
        }
    }
}
