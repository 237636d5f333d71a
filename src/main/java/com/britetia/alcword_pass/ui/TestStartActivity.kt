/*
 * Builds a stepwise test setup screen with six condition rows, each a row of toggle buttons in a
 * FlowLayout; choosing a button reveals the row named in arrayBtnNextStep, until a terminal choice
 * enables the start button. The rows are mode, weeks/chapters/levels, parts, question count,
 * question content and answer format. onCreate first splices week and part rows read from the
 * database into the button tables at indexes 1 and 2. It then picks a starting row and may replay
 * saved or preset choices through callOnClick, which runs the same listener that addCondition
 * installs. currentConditions, selectedQuestionType and the packed button tags are the state
 * shared between addCondition and those listeners. The start button gathers selected indexes per
 * row into arraySeletedValue, saves them per product and passes them to TestActivity.
 */
package com.britetia.alcword_pass.ui

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import com.britetia.data.db.Word
import com.britetia.util.FlowLayout

import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import org.jetbrains.anko.alert
import org.jetbrains.anko.dip

class TestStartActivity : AppCompatActivity() {

    /**
     * Row the screen starts from and returns to on reset. It is 4 for free-content and
     * today's-study launches, so only question content and answer format are offered; otherwise it
     * is 0.
     */
    private var startConditionNo: Int = 0
    /**
     * Number of rows, matching the view IDs flowlayout_test_start_1 to _6 once onCreate has
     * inserted the week and part rows.
     */
    private val CONDITION_COUNT = 6
    /**
     * Words passed in by the caller. When non-null, the start button skips the week/part check and
     * does not save the conditions.
     */
    private var arrayTodayContents: ArrayList<Word>? = null
    private var bToday = false
    /**
     * Deepest row currently shown. addCondition builds buttons for this row, and clicks advance it
     * through arrayBtnNextStep.
     */
    private var currentConditions: Int = 0
    /**
     * Index of the button chosen in row 4. It picks the row of arrayBtnAnswers that decides which
     * row-5 buttons are enabled.
     */
    private var selectedQuestionType: Int = 0
    private var isBookmarkTest = false

    /**
     * Per row, 1 means single choice: selecting a button disables the others in its row. 0 means
     * multiple choice, used only for the week and part rows 1 and 2. The flag becomes the last
     * digit of each button tag.
     */
    private val arrayMultiple = listOf(1,0,0,1,1,1)
    /**
     * Per row and button, the row to show next. A positive value is a row index. A value between
     * -100 and 0 marks an ALL button, whose absolute value is the next row. -100 ends the chain
     * and enables start. Only four lists exist here; onCreate inserts rows at 1 and 2, so these
     * become rows 0, 3, 4 and 5.
     */
    private val arrayBtnNextStep:ArrayList<List<Int>> = arrayListOf(
                                                                listOf(1,2,2,2),
                                                                listOf(4,4,4,4,4),
                                                                listOf(5,5,5,5,-100,-100),
                                                                listOf(-100,-100,-100,-100))

    /**
     * Button labels, kept parallel to arrayBtnNextStep and shifted by the same inserts in
     * onCreate.
     */
    private val arrayBtnTitles:ArrayList<List<String>> = arrayListOf(
                                                                listOf("ランダム(カテゴリ指定)","ランダム(品詞指定)","お気に入り","知らない単語"),
                                                                listOf("10","20","30","40","ALL"),
                                                                listOf("英単語","音声(英)","日本語訳","例文","ランダム","ランダム(発音回答なし)"),
                                                                listOf("英単語 四択","日本語訳 四択","英単語 発音する","英単語 書き込み式"))

    /**
     * Row is selectedQuestionType, column is the row-5 answer button, and 1 enables that button.
     * For example, question type 2 gives 1,0,1,1, so the second answer button is disabled.
     * Question types 4 and 5 lead to -100, so row 5 is never built for them.
     */
    private val arrayBtnAnswers: List<List<Int>> = listOf(
            listOf(0,1,1,0),  //when question type=0
            listOf(0,1,1,1),  //when question type=1
            listOf(1,0,1,1),  //when question type=2
            listOf(1,0,1,1))  //when question type=3

    /**
     * One list of selected button indexes per row, filled by the start button and sent to
     * TestActivity. A week or part row with ALL selected holds the single value childCount*100
     * instead.
     */
    private val arraySeletedValue:ArrayList<ArrayList<Int>> = arrayListOf(
                                                                    arrayListOf(),
                                                                    arrayListOf(),
                                                                    arrayListOf(),
                                                                    arrayListOf(),
                                                                    arrayListOf(),
                                                                    arrayListOf())



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_start)

        // Copy of the launching intent. Missing extras fall back to false, and as? below yields
        // null when today_contents is absent.
        val intent =  Intent(this.intent)
        isBookmarkTest = intent.getBooleanExtra("bookmark", false)

        arrayTodayContents = intent.getSerializableExtra("today_contents") as? ArrayList<Word>

        bToday = intent.getBooleanExtra("today", false)

        setTitle("総合テスト")

        //● ボタン配列追加
        //配列にそれぞれ週・章を追加する上書きする
        var db: SQLiteDatabase
        val btnStepForArrayAdd= ArrayList<Int>()
        val btnTitleForArrayAdd = ArrayList<String>()
        var colWeeks = "'WEEK ' || week"
        var colChapter = "'WEEK ' || week"
        // Each query returns one label per distinct week, chapter or level, in table order. The
        // prefix and the column are concatenated in SQL.
        var strQuery = "SELECT  $colWeeks FROM ${App.volProduct} group by week order by rowid"
        if (App.isTOEIC) {
            colChapter = "'Chapter ' || week"
            strQuery = "SELECT  $colChapter FROM ${App.volProduct} group by week order by rowid"
        } else if (App.isEITANGO) {
            colChapter = "'Level ' || level"
            strQuery = "SELECT $colChapter FROM ${App.volProduct} group by level order by rowid"
        }

        db = DBHelper.getInstance(App.instance).db!!
        val cursor = db.rawQuery(strQuery, null)
        //クエリ実行結果(Cursor)は、検索結果の「ポインタ」を内部に持っているので、
        // 逐次的に項目を参照できる
        //最初のポインタは0番目より一つ前にある
        cursor.moveToFirst()
        while (!cursor.isAfterLast()) {
            btnTitleForArrayAdd.add(cursor.getString(0))
            // Every week button leads to row 3, the question count.
            btnStepForArrayAdd.add(3)
            cursor.moveToNext()
        }
        cursor.close()

        //ボタン配列にそれぞれ週・章を追加する上書きする
        //追加する位置 / 追加する内容

        btnTitleForArrayAdd.add("ALL")
        // ALL must stay last, because later code finds it as the last child of rows 1 and 2. Its
        // -3 both marks it as ALL and names row 3.
        btnStepForArrayAdd.add(-3)

        // Inserting at index 1 pushes the original lists down. These inserts must precede any
        // addCondition call so that row indexes line up with the layouts.
        arrayBtnNextStep.add(1, btnStepForArrayAdd)
        arrayBtnTitles.add(1, btnTitleForArrayAdd)

        //ボタン配列にパートを追加する
        val  btnStepForArrayAdd2 = ArrayList<Int> ()
        val  btnTitleForArrayAdd2 = ArrayList<String> ()

        strQuery = "SELECT  part FROM  ${App.volProduct} group by part order by rowid"
        db = DBHelper.getInstance(App.instance).db!!

        val cursor2 = db.rawQuery(strQuery, null)
        //クエリ実行結果(Cursor)は、検索結果の「ポインタ」を内部に持っているので、
        // 逐次的に項目を参照できる
        //最初のポインタは0番目より一つ前にある
        cursor2.moveToFirst()
        while (!cursor2.isAfterLast()) {

            var strSectionName: String? = null
            strSectionName = cursor2.getString(0)
            // A NULL part still gets a fixed label so its button has text.
            if (strSectionName == null) {
                strSectionName = "熟語・句"
            }

            btnTitleForArrayAdd2.add(strSectionName)
            btnStepForArrayAdd2.add(3)  //パートを選択すると次に進むステップ

            cursor2.moveToNext()
        }
        cursor2.close()

        btnTitleForArrayAdd2.add("ALL")
        btnStepForArrayAdd2.add(-3)

        // After this insert both tables hold six rows, matching CONDITION_COUNT.
        arrayBtnNextStep.add(2, btnStepForArrayAdd2)
        arrayBtnTitles.add(2, btnTitleForArrayAdd2)


        //● タイトル部分のセットアップ
        if (App.getUserDefaultBoolean("USE_FREE_CONTENTS")) {
            supportActionBar!!.title = ("テスト")
            supportActionBar!!.subtitle = (null)
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#e8c871")))
            if (Build.VERSION.SDK_INT >= 21) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.parseColor("#e8c871")
            }

            // Free-content users start at row 4 and never see the earlier rows, including after a
            // reset.
            startConditionNo = 4
            this.currentConditions = startConditionNo
            addCondition()

        } else if (isBookmarkTest) {
            addCondition()
            // The click runs the real listener, which disables the other mode buttons and shows
            // the part row, since its next step is 2.
            findViewById<FlowLayout>(App.getId("flowlayout_test_start_" + 1, R.id::class.java)).getChildAt(2).callOnClick()  //お気に入りを選択した状態にする

        } else if (bToday) {

            supportActionBar!!.title = ("今日の学習 - STEP3 テスト")
            supportActionBar!!.subtitle = (null)
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#e8c871")))

            if (Build.VERSION.SDK_INT >= 21) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.parseColor("#e8c871")
            }

            startConditionNo = 4
            this.currentConditions = startConditionNo
            addCondition()

        } else if (arrayTodayContents != null) {
            supportActionBar!!.title = ("復習 - テスト")
            supportActionBar!!.subtitle = (null)

            addCondition()
            // Review launches preselect child 3 of row 0 the same way, which also leads to the
            // part row.
            findViewById<FlowLayout>(App.getId("flowlayout_test_start_" + 1, R.id::class.java)).getChildAt(3).callOnClick()

        } else {
            //過去の設定を復活させる
            val  selectedConditions = readOldCondition()
            addCondition()
            if (selectedConditions != null) {

                // Rows are replayed in order. Each click reveals the next row's layout, so row i+1
                // already has buttons when the loop reaches it. Indexes with no child give null
                // and are skipped by ?.
                for (i in 0..CONDITION_COUNT - 1) {
                    if (selectedConditions[i].size > 0) {
                        val flowLayout = findViewById<FlowLayout>(App.getId("flowlayout_test_start_" + (i + 1), R.id::class.java))

                        if (i == 1 || i == 2) {
                            // A lone value equal to childCount*100 means ALL was saved; for
                            // example, 12 weeks plus ALL gives 13 children and 1300. If the number
                            // of weeks has changed, the value no longer matches and falls through
                            // to the per-index clicks below.
                            if (selectedConditions[i].size == 1 && (selectedConditions[i]!![0] == flowLayout.childCount * 100)) {
                                //WEEK またはパート の 選択ボタンは最後のボタンがすべてのボタンをクリックしないといけない
                                flowLayout?.getChildAt(flowLayout.childCount - 1)!!.callOnClick()
                                continue
                            }
                        }
                        for (sCode in selectedConditions[i]) {
                            flowLayout?.getChildAt(sCode)?.callOnClick()
                        }
                    }
                }
            }
        }


        val resetbtn = findViewById<Button>(R.id.button_test_reset)
        resetbtn.setOnClickListener {

            // Clears every row up to the deepest shown one, then rebuilds only the starting row,
            // leaving start disabled.
            for (i in 0..currentConditions) {
                val txtTitle = findViewById<TextView>(App.getId("text_test_start_title" + (i + 1), R.id::class.java))

                val flowLayout = findViewById<FlowLayout>(App.getId("flowlayout_test_start_" + (i + 1), R.id::class.java))
                flowLayout.removeAllViews()
                txtTitle.visibility = View.GONE
                flowLayout.visibility = View.GONE
            }

            val button = findViewById<Button>(R.id.button_test_start)
            button.isEnabled = false
            currentConditions = startConditionNo
            addCondition()

        }


        val startbtn = findViewById<Button>(R.id.button_test_start)
        startbtn.setOnClickListener(View.OnClickListener {

            // Cleared first so that repeated presses do not pile up indexes.
            for (ary in arraySeletedValue) {
                ary.clear()
            }

            for (i in 0..CONDITION_COUNT - 1) {

                val flowLayout = findViewById<FlowLayout>(App.getId("flowlayout_test_start_" + (i + 1), R.id::class.java))
                if (flowLayout.visibility != View.VISIBLE) continue  //もし要素が表示されていなかったら何もしない

                if (i == 1 || i == 2) {     //WEEK or Partsの場合
                    //全てを選択ボタンが選択されていたら、全数のvalueを使用する
                    val btn = flowLayout.getChildAt(flowLayout.childCount - 1) as Button
                    if (btn.isSelected) {
                        arraySeletedValue[i].add(flowLayout.childCount * 100)
                        continue
                    }
                }

                for (ii in 0..flowLayout.childCount - 1) {
                    val btn = flowLayout.getChildAt(ii) as Button
                    if (btn.isSelected) {
                        arraySeletedValue[i].add(ii)
                    }
                }
            }

            if (arrayTodayContents == null) {
                if (arraySeletedValue[1].size == 0 && arraySeletedValue[2].size == 0) {
                    // Outside review mode, at least one week or part must be chosen. The message
                    // depends on whether the first mode button was picked in row 0.
                    val sTitle = if (arraySeletedValue[0][0] == 0) "カテゴリを選択してください。" else "品詞を選択してください"
                    alert(sTitle) {}.show()
                    return@OnClickListener
                }
            }

            // Only normal setups are saved, so review and bookmark launches do not replace the
            // selection restored next time.
            if (arrayTodayContents == null && !isBookmarkTest) {
                writeConditions()
            }

            val intent = Intent(this, TestActivity::class.java)
            intent.putExtra("arraySeletedValue", arraySeletedValue)



            if (bToday) {
                //前画面から引き継いだ arrayTodayContentsをそのまま送る
                intent.putExtra("array_contents", arrayTodayContents)
                intent.putExtra("today", true)
            }
            startActivity(intent)

            // The today's-study flow removes this screen once the test has started.
            if (bToday) finish()

        })
    }//onCreate ()


    /**
     * Deserializes the list written by writeConditions for the current product. Any exception,
     * including a missing file on first use, is printed and yields null.
     */
    fun readOldCondition(): ArrayList<ArrayList<Int>>? {
        var array: ArrayList<ArrayList<Int>>? = null
        try {
            val fileInput = openFileInput("SelectedValue_" +  App.volProduct)
            val objectInput = ObjectInputStream(fileInput)
            array = objectInput.readObject() as ArrayList<ArrayList<Int>>
            objectInput.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return array
    }

    /**
     * Overwrites the per-product file with the current selections. Nothing is caught here, so a
     * write error propagates out of the start button's handler.
     */
    fun writeConditions() {
        val fileOutput = openFileOutput("SelectedValue_" +  App.volProduct, Context.MODE_PRIVATE)
        val objectOutput = ObjectOutputStream(fileOutput)
        objectOutput.writeObject(arraySeletedValue) // 指定したオブジェクトのシリアライズ
        objectOutput.close()
    }


    /**
     * Shows the title and layout of row currentConditions and adds one button per label of that
     * row. Rows are 0-based while the view IDs are 1-based. Calling it twice for one row would add
     * its buttons twice.
     */
    fun addCondition() {
        val txtTitle = findViewById<TextView>(App.getId("text_test_start_title" + (currentConditions + 1), R.id::class.java))
        val flowLayout = findViewById<FlowLayout>(App.getId("flowlayout_test_start_" + (this.currentConditions + 1), R.id::class.java))
        txtTitle.visibility = View.VISIBLE
        flowLayout.visibility = View.VISIBLE

        for (i in 0..arrayBtnTitles[currentConditions].size - 1) {

            val button = Button(this)
            button.text = arrayBtnTitles[currentConditions][i]

            val lp = FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.horizontalSpacing = dip(8)
            button.layoutParams = lp
            button.setPadding(dip(8),dip(8),dip(8),dip(8))
            button.minimumHeight = 0
            button.minHeight = 0
            button.setTextColor(Color.GRAY)
            // This later call with raw pixel values replaces the dip(8) padding set above.
            button.setPadding(16, 16, 16, 16)
            button.transformationMethod = null

            //button.tagと同じ数値は表示しているcurrentConditions, いまselectしたind, いま選んだボタンを表す
            button.tag = (currentConditions * 1000 + i * 10 + arrayMultiple[currentConditions]).toString()



            if (currentConditions == 5) {
                // Row 5 is only reached from row 4, so selectedQuestionType has been set by then.
                button.isEnabled = arrayBtnAnswers[selectedQuestionType][i] == 1    //選択されている問題形式で解答不可能なボタンはdisableにする
                if (!button.isEnabled()) button.setTextColor(Color.parseColor("#b3b3b3"))
            }

            // The listener reads its row from the tag, not from currentConditions, which moves on
            // after the row is built. flowLayout is the captured layout of this button's own row.
            button.setOnClickListener {

                button.isSelected = !button.isSelected
                val selectedBtnMultipule = button.tag.toString().toInt() % 10
                val selectedCondition = button.tag.toString().toInt() / 1000
                val selectedBtnInd = button.tag.toString().toInt() / 10 % 100  //今どのconditionの何番めのボタンを選んだか

                if (button.isSelected) {
                    button.setTextColor(Color.WHITE)
                    if (selectedCondition == 4) selectedQuestionType = selectedBtnInd //出題内容を選んだときは、出題形式を選んだことにする

                    if (selectedBtnMultipule == 1) {
                        //このコンドリションでこのボタンを選んだら 他のボタンはクリックできなくして、ボタンはunselectedにする
                        for (ii in 0..flowLayout.childCount - 1) {
                            val btn = flowLayout.getChildAt(ii) as Button
                            if (btn!!.tag != button.tag) {
                                btn.isSelected = false
                                btn.isEnabled = false
                                btn.setTextColor(Color.parseColor("#b3b3b3"))
                            }
                        }

                    } else {
                        //条件2,3のALLボタンが押された場合、他のすべてのボタンを選択しボタンにする
                        if (selectedCondition == 1 || selectedCondition == 2) {
                            // The last button of rows 1 and 2 is ALL. Selecting it marks every
                            // button in the row.
                            if (selectedBtnInd == arrayBtnTitles[selectedCondition].size - 1) {
                                for (ii in 0..flowLayout.childCount - 1) {
                                    val btn = flowLayout.getChildAt(ii) as Button
                                    btn.isSelected = true
                                    btn.setTextColor(Color.WHITE)
                                }
                            }
                        }
                    }

                    val prevConditions = currentConditions //次に進む前の条件番号を保存しておく
                    // Only a click in the deepest shown row decides the start button: start is
                    // enabled exactly when the chosen next step is -100. Extra picks in an earlier
                    // multi-choice row leave it unchanged.
                    if (prevConditions <= selectedCondition) {
                        val fab = findViewById<Button>(R.id.button_test_start)
                        fab.isEnabled = arrayBtnNextStep[selectedCondition][selectedBtnInd] == -100
                    }

                    val fab = findViewById<Button>(R.id.button_test_start)
                    if (!fab.isEnabled) {
                        //スタートボタンが無効なら次の条件を表示する
                        currentConditions = arrayBtnNextStep[selectedCondition][selectedBtnInd]

                        // Negative ALL markers become their row index here; for example, -3
                        // becomes 3.
                        if (currentConditions < 0) currentConditions = -currentConditions
                        // Only a deeper row is built, since addCondition on a row already shown
                        // would add its buttons again.
                        if (prevConditions < currentConditions) {
                            addCondition()
                        } else {
                            // A further week or part keeps the step already reached.
                            currentConditions = prevConditions
                        }

                    }

                } else {
                    button.setTextColor(Color.GRAY)

                    if (selectedBtnMultipule == 1) {
                        //この条件でこのボタンのボタンのselectedを非アクティヴにしたら、すべてのボタンのenableを復活させる
                        //その後、これ以下の条件のボタンを number+1 以下すべて非表示にし、StartButtonをdisableにする

                        val fab = findViewById<Button>(R.id.button_test_start)
                        fab.isEnabled = false

                        // selectedCondition becomes the deepest row again. The loop starts at view
                        // ID selectedCondition+1, which is this row's own layout, so the row is
                        // cleared too. addCondition then rebuilds it with every button enabled,
                        // while later rows up to ID 6 stay hidden.
                        currentConditions = selectedCondition
                        var ii = currentConditions
                        while (ii <= 5) {
                            ii += 1

                            val txtTitle = findViewById<TextView>(App.getId("text_test_start_title" + ii, R.id::class.java))
                            val flowLayout = findViewById<FlowLayout>(App.getId("flowlayout_test_start_" + ii, R.id::class.java))
                            flowLayout.removeAllViews()
                            txtTitle.visibility = View.GONE
                            flowLayout.visibility = View.GONE
                        }

                        addCondition()

                    } else {
                        // Values strictly between -100 and 0 mark an ALL button. Deselecting it
                        // deselects the rest of its row.
                        if (arrayBtnNextStep[selectedCondition][selectedBtnInd] > -100 && arrayBtnNextStep[selectedCondition][selectedBtnInd] < 0) {

                            //同じlayoutの他のボタンを選択解除する
                            for (ii in 0..flowLayout.childCount - 1) {
                                val btn = flowLayout.getChildAt(ii) as Button
                                if (btn!!.tag != button.tag) {
                                    btn.isSelected = false
                                    btn.setTextColor(Color.GRAY)
                                }
                            }

                        }

                        if (selectedCondition == 1 || selectedCondition == 2) {
                            if (selectedBtnInd == arrayBtnTitles[selectedCondition].size - 1) {

                                //このconditionでこのボタンを選択解除したら、条件2,3のalldボタンがunselectedになる
                                for (ii in 0..flowLayout.childCount - 1) {
                                    val btn = flowLayout.getChildAt(ii) as Button
                                    btn.isSelected = false
                                    btn.setTextColor(Color.GRAY)
                                }
                            } else {
                                // Deselecting one week or part also deselects ALL, since not every
                                // button is selected any more.
                                val btn = flowLayout.getChildAt(flowLayout.childCount - 1) as Button
                                btn.isSelected = false
                                btn.setTextColor(Color.GRAY)
                            }
                        }

                    }


                }

            }

            val outValue = TypedValue()
            theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            button.setBackgroundResource(outValue.resourceId)
            // Replaces the selectable background set on the line above.
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.test_item_button_bg))

            flowLayout.addView(button)
        }


        val scrollview_sub = this@TestStartActivity.findViewById<ScrollView>(R.id.scrollview_test_start)
        val runnable = Runnable { this@TestStartActivity.findViewById<ScrollView>(R.id.scrollview_test_start).fullScroll(View.FOCUS_DOWN) }
        // The posted scroll runs after the new buttons have been added, so the newly shown row
        // scrolls into view at the bottom.
        scrollview_sub.postDelayed(runnable, 100) // 100ミリ秒後にrunnableを実行


    }//addCondition()



} //TestStartActivity{}
