/*
 * Runs a timed multiple-choice vocabulary test: English words are drawn from a local word
 * database, and each comes with four Japanese meanings to choose from. onCreate sets the course
 * size and time limit from stored preferences, loads question data in the background and wires up
 * the buttons. Starting the test either begins at once or first waits for a successful
 * consume_sale reply through the OnePassAPI delegate callback. Questions live in three parallel
 * lists indexed by nCurIndex; makeView shows the current one, and the next button records the
 * choice and advances. After the last question, or when the countdown run by startTest reaches
 * zero, per-level scores and the part of speech with the highest wrong rate are passed to
 * LevelTest4Activity.
 */
package com.britetia.alcword_pass.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import com.britetia.alcword_pass.R
import com.britetia.data.db.DBHelper
import com.britetia.onepass.OnePassAPI

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class LevelTest3Activity : AppCompatActivity(), View.OnClickListener, OnePassAPI.OnePassAPIDelegate {
  /**
   * Index of the question on screen, which is also the number of questions already recorded, so
   * answer and arrayAnswers hold nCurIndex entries between clicks of next.
   */
  var nCurIndex = 0
  var nTotal = 0
  /**
   * Remaining time in milliseconds, set once in onCreate and counted down by startTest's task; as
   * a field it keeps its value across pause and resume.
   */
  var nTotalTime:Long =0
  /**
   * listQuestion, listAnswer and listAnsPart are filled together by makeQuestionData, one entry
   * per question, grouped in blocks by level in category_level order.
   */
  val listQuestion = mutableListOf<String>()
  val listAnswer = mutableListOf<String>()
  val listAnsPart = mutableListOf<String>()
  var timer = Timer("leveltest", true)
  val mapWrongPart = mutableMapOf<String, Int>()       //part별 오답수
  val mapAnsPart = mutableMapOf<String, Int>()       //전체문제에서 질문에 대한 part별수량
  /**
   * Each row lists six levels for one category, chosen by testLevel - 1; questions come in six
   * equal blocks, one per level, so block = question index / per-level count. Example: precise
   * course, category 3, index 40 gives 40 / 15 = 2, which is level 8.
   */
  var category_level: List<List<Int>> = listOf(
      listOf(1, 2, 3, 4, 5, 6),
      listOf(4, 5, 6, 7, 8, 9),
      listOf(5, 6, 8, 9, 11, 12)
  )
  /**
   * 1 for a correct answer and 0 otherwise, one entry per recorded question; these are summed into
   * scoreArray.
   */
  var answer = mutableListOf<Int>()
  /**
   * Read once when the activity is constructed; a value from 1 to 3 selects the category_level
   * row.
   */
  var testLevel = App.getUserDefaultString("leveltest_category").toInt()
  var testSimple = (App.getUserDefaultString("leveltest_course") == "simple")
  /**
   * One row per recorded question, in the order question with level, correct meaning, chosen text,
   * mark image HTML; it is sent to the results screen as Serializable.
   */
  val arrayAnswers = arrayListOf<ArrayList<String>>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_level_test3)

    if (testSimple) {
      title = "簡単診断コース"
    } else {
      title = "精密診断コース"
    }
    var strSub = "(Lv.1~Lv.6)"
    if (testLevel == 2) {
      strSub = "(Lv.4~Lv.9)"
    } else if (testLevel == 3) {
      strSub = "(Lv.5~6,Lv.8~9,Lv.11~12)"
    }
    var strDiagnosis = "精密診断"
    var timeLimit = 15
    nTotal = 90

    if (testSimple) {
      strDiagnosis = "簡単診断"
      timeLimit = 5
      nTotal = 30
    }
    // Example: simple course, 5 * 60 * 1000 = 300000 ms.
    nTotalTime = (timeLimit * 60*1000).toLong()

    var view = findViewById<TextView>(R.id.textView_leveltest_info)
    view.text = Html.fromHtml("選択したコースは、カテゴリ" + testLevel + " <font color=#F15A24>" + strSub + "</font>の" + "<font color=#F15A24>「" + strDiagnosis + "」</font>コースです。<br><br><font color=#F15A24>" + nTotal + "問</font>出題され、制限時間は<font color=#F15A24>" + timeLimit + "分</font>です。制限時間が切れると、テストは強制終了されますので、テストに集中できる静かな環境でテストを行ってください。テストを開始したい場合は、[スタート] ボタンを押してください。")

    var button = findViewById<ImageButton>(R.id.imageButton_leveltest_start)
    button.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        // With a due date present the test starts at once; otherwise the progress bar is shown,
        // and the API reply, handled in response, starts the test.
        if (OnePassAPI.onePassAPI_duedate != null) {
          var layout = findViewById<ConstraintLayout>(R.id.constraintLayout_start_popup)
          layout.visibility = View.GONE
          makeView()
          startTest()
        } else {
          runOnUiThread {
            if (findViewById<ProgressBar>(R.id.leveltest_progress).visibility == View.VISIBLE)
              return@runOnUiThread

            val mShortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong();
            findViewById<ProgressBar>(R.id.leveltest_progress).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.leveltest_progress).animate()
                .setDuration(mShortAnimationDuration)
                .alpha(1f)
                .setListener(object : AnimatorListenerAdapter() {
                  override fun onAnimationEnd(animation: Animator) {

                  }
                })
          }
          // This activity is the delegate, so the outcome arrives in response.
          OnePassAPI.performLazyCallWithDelegate(this@LevelTest3Activity)
        }
      }
    })

    button = findViewById<ImageButton>(R.id.imageButton_leveltest_cancel)
    button.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: android.view.View) {
        finish()
      }
    })

    // All four candidate buttons share the onClick below, which leaves exactly one of them
    // selected after each tap.
    findViewById<Button>(R.id.button_leveltest_candidate1).setOnClickListener(this)
    findViewById<Button>(R.id.button_leveltest_candidate2).setOnClickListener(this)
    findViewById<Button>(R.id.button_leveltest_candidate3).setOnClickListener(this)
    findViewById<Button>(R.id.button_leveltest_candidate4).setOnClickListener(this)

    //제한시간과 관련한 부분 : 여기서 strart,stop 시킨다.
    findViewById<ImageButton>(R.id.imageButton_leveltest_play).setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: android.view.View) {
        findViewById<ImageButton>(R.id.imageButton_leveltest_play).isSelected =
            !findViewById<ImageButton>(R.id.imageButton_leveltest_play).isSelected

        // Selected means running: resuming restarts the countdown from the remaining nTotalTime,
        // and pausing cancels it and covers the screen with the pause popup.
        if (findViewById<ImageButton>(R.id.imageButton_leveltest_play).isSelected) {
          var layout = findViewById<ConstraintLayout>(R.id.constraintLayout_pause_popup)
          layout.visibility = View.GONE
          startTest()
        } else {
          var layout = findViewById<ConstraintLayout>(R.id.constraintLayout_pause_popup)
          layout.visibility = View.VISIBLE
          timer.cancel()
        }
      }
    })
    // Tapping the popup itself also resumes; startTest marks the play button as selected again.
    findViewById<ConstraintLayout>(R.id.constraintLayout_pause_popup).setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: android.view.View) {
        var layout = findViewById<ConstraintLayout>(R.id.constraintLayout_pause_popup)
        layout.visibility = View.GONE
        startTest()
      }
    })

    findViewById<Button>(R.id.button_leveltest_next).setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: android.view.View) {
        // Ignores clicks once every question up to nTotal has been recorded.
        if (nCurIndex >= nTotal)
          return
        // 결과아답타를 위한 data형식은 질문, 답, 선택답, 정답여부 순으로 등록한다.

        val array = arrayListOf<String>()
        // The level is appended in parentheses. Example: simple course, category 1, index 12 gives
        // 12 / 5 = 2, which is level 3, shown as "word (3)".
        array.add(listQuestion[nCurIndex] + " (" + category_level[testLevel - 1][nCurIndex / if (testSimple) 5 else 15].toString() + ")")
        // The first field is the correct meaning because makeQuestionData stores it ahead of the
        // distractors.
        array.add(listAnswer[nCurIndex].split("|")[0])
        // Only the first selected button counts; break stops the scan after it.
        for (i in 1..4) {
          val button = findViewById<Button>(App.getId("button_leveltest_candidate" + i, R.id::class.java))
          if (button.isSelected) {
            array.add(button.text.toString())
            if (button.text == listAnswer[nCurIndex].split("|")[0]) {
              answer.add(1)
              array.add("<img src=\"test_small_o.png\" width=30px>")

            } else {
              answer.add(0)
              array.add("<img src=\"test_small_x.png\" width=30px>")          //오답이면 : 'test_small_x.png'
              mapWrongPart[listAnsPart[nCurIndex]] = (mapWrongPart[listAnsPart[nCurIndex]] ?: 0) + 1
            }
            break
          }
        }
        // When no button was selected, answer did not grow on this click, so the question is
        // scored as wrong with an empty chosen text.
        if (answer.size < (nCurIndex + 1)) {
          answer.add(0)
          array.add("")
          array.add("<img src=\"test_small_x.png\" width=30px>")          //오답이면 : 'test_small_x.png'
          mapWrongPart[listAnsPart[nCurIndex]] = (mapWrongPart[listAnsPart[nCurIndex]] ?: 0) + 1
        }

        arrayAnswers.add(array)
        // Counts every recorded question under its part, so each key of mapWrongPart also exists
        // here and the division below never has a zero denominator.
        mapAnsPart[listAnsPart[nCurIndex]] = (mapAnsPart[listAnsPart[nCurIndex]] ?: 0) + 1

        nCurIndex++
        if (nCurIndex == nTotal) {
          //결과처리화면으로 이행하는 부분
          val scoreArray = mutableListOf<Int>(0, 0, 0, 0, 0, 0)     //scoreArray[i]:i번째 카테고리에 대한 정답풀이
          val nQuestionCount = if(testSimple) 5 else 15 //카테고리당 답안수
          // Example, simple course: answers 0–4 go to scoreArray[0] and 25–29 to scoreArray[5].
          // After a timeout nTotal is smaller, so later levels keep 0.
          for (i in 0..(nTotal - 1)) {
            scoreArray[i / nQuestionCount] += answer[i]    //i번째문제의 카테고리
          }

          //파트별 오답률을 분류하기 위한 부분 시작
          var maxRate = -1.0
          var strPart = ""
          // The rate is wrong / asked; for example 名 at 3 of 10 = 0.3 and 形 at 2 of 4 = 0.5 picks
          // 形. The strict > keeps the first part met on a tie, and with no wrong answers strPart
          // stays "".
          for (part in mapWrongPart.keys) {
            val rate = mapWrongPart[part]!! / (mapAnsPart[part]!!.toDouble())
            if (rate > maxRate) {
              maxRate = rate
              strPart = part
            }
          }
          // Maps short part tags from the database to full names; the two verb tags map to the
          // same name.
          strPart = mapOf("be" to "be動詞",
              "他" to "動詞",
              "自" to "動詞",
              "名" to "名詞",
              "形" to "形容詞",
              "副" to "副詞",
              "代" to "代名詞",
              "冠" to "冠詞",
              "前" to "前置詞",
              "接" to "接続詞",
              "助" to "助動詞",
              "疑代" to "疑問代名詞",
              "疑副" to "疑問副詞",
              "間" to "間投詞",
              "" to "").getValue(strPart)
          val intent = Intent(this@LevelTest3Activity, LevelTest4Activity::class.java)
          intent.putExtra("score", scoreArray.toIntArray())
          intent.putExtra("part", strPart)
          intent.putExtra("arrayAnswers", arrayAnswers as Serializable)
          startActivity(intent)
          finish()

        } else
          makeView()
      }
    })
    // Question data is loaded off the UI thread; start is enabled once it is there, because the
    // start flow's makeView reads it.
    findViewById<ImageButton>(R.id.imageButton_leveltest_start).isEnabled = false
    doAsync {
      makeQuestionData()
      uiThread { it.findViewById<ImageButton>(R.id.imageButton_leveltest_start).isEnabled = true }
    }
  }

  /**
   * Asks before leaving; only the positive button goes to the main screen, and cancel keeps the
   * test as it is.
   */
  fun goHome() {
    alert("単語レベル診断を終了しますか？") {
      positiveButton("はい") {
        goMainPage()
      }

      negativeButton("キャンセル") { }
    }.show()
  }

  override fun onDestroy() {
    // The countdown holds this screen; a finished or left test needs it no more.
    timer.cancel()
    super.onDestroy()
  }

  /**
   * With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought to the front
   * and the activities above it, this one included, are finished.
   */
  fun goMainPage() {
    val intent = Intent(this, com.britetia.alcword_pass.ui.MainActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    startActivity(intent)
  }

  /**
   * Clearing all four first means v, now unselected, always ends up selected, so tapping a chosen
   * button again keeps it chosen.
   */
  override fun onClick(v: View) { //보기단추들에 대한 클릭처리
    findViewById<Button>(R.id.button_leveltest_candidate1).isSelected = false
    findViewById<Button>(R.id.button_leveltest_candidate2).isSelected = false
    findViewById<Button>(R.id.button_leveltest_candidate3).isSelected = false
    findViewById<Button>(R.id.button_leveltest_candidate4).isSelected = false
    v.isSelected = !v.isSelected
  }

  fun startTest() {
    findViewById<ImageButton>(R.id.imageButton_leveltest_play).isSelected = true
    // A cancelled java.util.Timer cannot take new tasks, so each start or resume builds a fresh
    // one.
    timer.cancel()
    timer = Timer("leveltest", true)
    val format = SimpleDateFormat("mm:ss")

    findViewById<TextView>(R.id.textView_leveltest_timer).text = format.format(Date(nTotalTime))
    timer.scheduleAtFixedRate(
        object : TimerTask() {
          override fun run() {
            // The task runs on the timer's own thread; both the countdown and the view update are
            // moved to the UI thread.
            runOnUiThread {
              run {
                nTotalTime -= (1000)
                findViewById<TextView>(R.id.textView_leveltest_timer).text = format.format(Date(nTotalTime))
                // At the time limit the test ends as after the last answer, with the current
                // question as the last one answered.
                if (nTotalTime <= 0 && !isFinishing) {
                  timer.cancel()
                  // Example: the time runs out on question 12 (index 11), so nTotal becomes 12;
                  // the click records index 11, nCurIndex reaches 12 and the results screen opens.
                  nTotal = nCurIndex + 1
                  findViewById<Button>(R.id.button_leveltest_next).performClick()
                }
              }
            }
          }
        }, 1000, 1000)
  }

  /**
   * For each of the six levels it fetches 5 or 15 random words, then builds three distractor
   * meanings for each word.
   */
  fun makeQuestionData() { //단어 데이터베이스로부터 문항선택에 필요한 정보들 얻기
    for (i in 0..5) {
      val nQuestionCount = if(testSimple) 5 else 15  // 카테고리별 문제수 구하기

      val strQuery = "select eng_word, jap_alc, part from words where svl_level='" + category_level[testLevel - 1][i] + "' order by random() limit 0," + nQuestionCount
      val cursor = DBHelper.getInstanceLV(applicationContext).db!!.rawQuery(strQuery, null)

      cursor.moveToFirst()
      while (!cursor.isAfterLast) {
        val list = mutableListOf<String>()

        listQuestion.add(cursor.getString(0))    //질문

        val answer = cursor.getString(1)      //답

        listAnsPart.add(cursor.getString(2))
        // Distractors come first from the same level and part, excluding the correct meaning and
        // the question word. Up to five rows are read, duplicates are skipped and reading stops at
        // three; quotes are doubled to fit inside SQL string literals.
        val query = "select jap_alc from words where svl_level='" +
            category_level[testLevel - 1][i] +
            "' and jap_alc!='" + answer.replace("'", "''") + "'" +
            " and part='" + listAnsPart.last().replace("'", "''") + "'" +
            " and eng_word!='" + listQuestion.last().replace("'", "''") + "'" + " order by random() limit 0, 5"

        var cur = DBHelper.getInstanceLV(applicationContext).db!!.rawQuery(query, null)

        cur.moveToFirst()
        while (!cur.isAfterLast) {
          if (list.indexOf(cur.getString(0)) < 0) {
            list.add(cur.getString(0))

            if (list.size == 3)
              break
          }
          cur.moveToNext()
        }
        cur.close()

        if (list.size < 3) {    //가져온 답자료가 3개미만인 경우, 레벨과 part에 관계없이 임의로 답자료를 거둔다.
          // Also excludes distractors already picked, so the final list holds no repeats.
          var query = "select jap_alc from words where jap_alc!='" + answer.replace("'", "''") + "'" + " and eng_word!='" + listQuestion.last().replace("'", "''") + "' "
          for (str in list)
            query += "and jap_alc!='" + str.replace("'", "''") + "' "
          query += "order by random() limit 0, 5"

          Log.d("query", query)
          cur = DBHelper.getInstanceLV(applicationContext).db!!.rawQuery(query, null)

          cur.moveToFirst()
          while (!cur.isAfterLast) {
            if (list.indexOf(cur.getString(0)) < 0) {
              list.add(cur.getString(0))
              if (list.size == 3)
                break
            }
            cur.moveToNext()
          }
          cur.close()
        }
        listAnswer.add(answer + "|" + list.joinToString("|"))    //보기 : [1번답+나머지답]으로 구성된 배렬
        cursor.moveToNext()
      }

      cursor.close()
    }
  }

  fun makeView() { //현재출제문항에 대한 ui구현
    // Shuffling a copy puts the correct meaning on a random button; the next handler compares by
    // text, not by position.
    val answers = listAnswer[nCurIndex].split("|").toMutableList()
    App.shuffle(answers)

    for (i in 0..3) {
      val button = findViewById<Button>(App.getId("button_leveltest_candidate" + (i + 1), R.id::class.java))
      button.text = answers[i]
      button.isSelected = false
    }

    findViewById<TextView>(R.id.textView_leveltest_word).text = listQuestion[nCurIndex]
    findViewById<TextView>(R.id.textView_leveltest_no).text = (nCurIndex + 1).toString() + "/" + nTotal //전체 출제문항에서 몇번째 문항인지 '7/90'과 같은식으로 보여준다.
  }

  override fun willCallAPI() {

  }

  override fun finishResponse() {

  }

  /**
   * Called by OnePassAPI after performLazyCallWithDelegate. An exception ends this screen after
   * the alert; only a consume_sale reply with SUCCESS starts the test, and EXCEEDED returns to the
   * main screen.
   */
  override fun response(jsonObject: JSONObject?, exp: Exception?) {
    if (exp != null) {
      alert("エラーが発生しました。しばらくしてから、もう一度お試しください。エラーが解消されない場合は、設定画面から[メールでお問い合わせ]を押して、メールでお問い合わせください。") {
        isCancelable = false

        positiveButton("確認") {
          finish()
        }
      }.show()
      return
    }

    if (jsonObject?.optString("q_mode") == "consume_sale") {        //회값감산에 대한 응답정보
      // Hides the progress bar shown by the start button, whatever the result.
      runOnUiThread {
        findViewById<ProgressBar>(R.id.leveltest_progress).visibility = View.GONE

        if (jsonObject?.optString("result") == "SUCCESS") {
          var layout = findViewById<ConstraintLayout>(R.id.constraintLayout_start_popup)
          layout.visibility = View.GONE
          makeView()
          startTest()
        } else if (jsonObject?.optString("result") == "EXCEEDED") {
          alert("選択した回数券の使用可能回数が0になりました。") {
            isCancelable = false

            positiveButton("確認") {
              goMainPage()
            }
          }.show()
        } else {
          alert("エラーが発生しました。しばらくしてから、もう一度お試しください。エラーが解消されない場合は、設定画面から[メールでお問い合わせ]を押して、メールでお問い合わせください。") {
            isCancelable = false

            positiveButton("確認") {
              finish()
            }
          }.show()
        }
      }
    }
  }

  /**
   * The empty body ignores the back key; the screen is left through cancel, the home menu or the
   * results screen.
   */
  override fun onBackPressed() {
  }

  override //명령단추 표시
  fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.home, menu)
    return true
  }

  override //선택한 명령단추에 대한 처리
  fun onOptionsItemSelected(item: MenuItem?): Boolean {
    // Returns true for any item, but only action_home does anything.
    if (item!!.itemId == R.id.action_home) {
      goHome()
    }
    return true
  }
}
