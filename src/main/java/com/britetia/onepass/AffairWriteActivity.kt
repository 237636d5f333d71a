/*
 * Lets the user write an inquiry, pick its type from a JSON map passed in the launching intent,
 * optionally attach a gallery image, and send it through OnePassAPI.callAPI with the action
 * "add_affair". The activity passes itself as the API delegate, so willCallAPI shows the progress
 * bar and response hides it and shows a result dialog. The selected type index is shared between
 * the type selector and the send handler. imageFilePath is set in onActivityResult, cleared by the
 * remove button, and read when sending.
 */
package com.britetia.onepass

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import com.britetia.alcword_pass.R
import com.britetia.alcword_pass.ui.App

import java.net.URLEncoder
import org.jetbrains.anko.alert
import org.jetbrains.anko.selector
import org.json.JSONException
import org.json.JSONObject

class AffairWriteActivity : AppCompatActivity(), OnePassAPI.OnePassAPIDelegate {
    companion object {
        private const val REQUEST_TAKE_PHOTO = 0
        private var REQUEST_SELECT_IMAGE_IN_ALBUM = 1
    }

    /**
     * File path of the attached image, read from the MediaStore DATA column; null means no
     * attachment and is passed as the last argument of callAPI.
     */
    var imageFilePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_affair_write)
        title = "お問い合わせ"
        // The extra is a JSON object whose keys are type codes and whose values are display names.
        val json = JSONObject(intent.getStringExtra("a_affair_type"))
        val typeList: MutableList<String> = ArrayList()
        val nameList: MutableList<String> = ArrayList()
        // Index into both typeList and nameList, captured by the click closures; 0 makes the first
        // key the default. For {"a":"X","b":"Y"}, choosing "Y" sets 1 and the request sends
        // affair_type=b.
        var selected = 0


        val affairKeys = json.keys()
        // Both lists are filled in the same loop, so a code and its name share an index.
        for(key in affairKeys) {
            typeList.add(key)
            val affairName = json.getString(key)
            nameList.add(affairName)
        }
        val affairTypeButton = findViewById<Button>(R.id.button_affair_type)
        // An empty JSON object leaves nameList empty, so this index throws.
        affairTypeButton.text = nameList[selected]

        val cancelButton = findViewById<Button>(R.id.button_affair_cancel)
        cancelButton.setOnClickListener {
            alert("お問い合わせ内容の作成を中止し、前の画面に戻りますか？作成した内容が全て削除されます。") {
                positiveButton("はい") {
                    finish()
                }
                negativeButton("いいえ") {}
            }.show()
        }

        val sendButton = findViewById<Button>(R.id.button_affair_send)
        sendButton.setOnClickListener {

            val affairText = findViewById<EditText>(R.id.editText_affair).text

            // Text is trimmed before counting, so " a " counts as 1 character; the alert shows and
            // no request is made.
            if(affairText.trim().length < 2) {
                alert("お問い合わせの内容を記入してください。") {
                    positiveButton("確認") {}
                }.show()
                return@setOnClickListener
            }
            val bundle = App.instance.getString(R.string.app_name) + " " + App.instance.getString(R.string.versionName) + "(7)\")"
            val userInfo = "Model: ${Build.BRAND} ${Build.MODEL}\nSDK Version: ${Build.VERSION.SDK_INT}\nApp:$bundle\nbundle ID: com.britetia.eitango_pass\nUser ID : ${OnePassAPI.userID}"

            // memo and user_info are URL-encoded as UTF-8 and joined into a form body, while the
            // type key is appended as is.
            OnePassAPI.callAPI(
                "add_affair",
                "memo=" + URLEncoder.encode(findViewById<EditText>(R.id.editText_affair).text.toString(), "UTF-8") + "&affair_type=" + typeList[selected] + "&user_info=" + URLEncoder.encode(userInfo, "UTF-8"),
                false,
                null,
                this@AffairWriteActivity,
                this@AffairWriteActivity.imageFilePath
            )
        }

        val changeTypeButton = findViewById<Button>(R.id.button_affair_type)
        changeTypeButton.setOnClickListener {
            // The selector lists display names; the chosen position updates both selected and the
            // button label.
            selector("お問い合わせの種類を選択してください。", nameList) { _, i ->
                selected = i
                findViewById<Button>(R.id.button_affair_type).text = nameList[selected]
            }
        }

        val addPhotoButton = findViewById<ImageButton>(R.id.imageButton_add_photo)
        addPhotoButton.setOnClickListener {
            selectImageInAlbum()
        }

        val removePhotoButton = findViewById<ImageButton>(R.id.imageButton_remove_photo)
        removePhotoButton.setOnClickListener {
            // With the path cleared, the next send carries no image.
            imageFilePath = null
            findViewById<FrameLayout>(R.id.frameLayout_affair_photo).visibility = View.GONE
            findViewById<ImageButton>(R.id.imageButton_add_photo).visibility = View.VISIBLE
        }
    }

    fun selectImageInAlbum() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }
        // Starting only when some app resolves the intent avoids ActivityNotFoundException.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_SELECT_IMAGE_IN_ALBUM)
        }
    }

    fun takePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves any earlier attachment unchanged.
        if (resultCode != Activity.RESULT_OK) return
        when(requestCode) {
            REQUEST_TAKE_PHOTO -> {
                // この辺で写真が取られた時に必要な動作を実装します。
            }
            REQUEST_SELECT_IMAGE_IN_ALBUM -> {
                // この辺に端末内の画像が選択された時に行う動作を実装します。
            }
        }
        // Both request codes continue to the same code from here on.
        if (data == null) {
            return
        }
        val uri = data.data
        // The first row of the DATA column for the returned URI is taken as the file path.
        val cursor = contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
        cursor.moveToFirst()
        imageFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
        cursor.close()
        val previewBitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
        findViewById<ImageView>(R.id.imageView_preview).setImageBitmap(previewBitmap)
        findViewById<FrameLayout>(R.id.frameLayout_affair_photo).visibility = View.VISIBLE
        // INVISIBLE keeps the add button's layout space, whereas the remove handler hides the
        // preview frame with GONE.
        findViewById<ImageButton>(R.id.imageButton_add_photo).visibility = View.INVISIBLE
    }


    override fun willCallAPI() {
        // Fades the progress bar to full opacity over the platform's short animation time.
        val shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        findViewById<ProgressBar>(R.id.affair_write_progress).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.affair_write_progress).animate()
            .setDuration(shortAnimationDuration)
            .alpha(1f)
            .setListener(object : AnimatorListenerAdapter() {

                override fun onAnimationEnd(animation: Animator) {
                }
            })
    }

    @Throws(JSONException::class)
    override fun response(jsonObject: JSONObject?, exp: Exception?) {
        // Every view change in this method goes through runOnUiThread.
        if (exp != null) {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.affair_write_progress).visibility = View.GONE
                alert("エラーが発生しました。しばらくしてから、もう一度お試しください") {
                    isCancelable = false
                    positiveButton("確認") {}
                }.show()
            }

            return
        }

        // A null jsonObject gives a null result, which takes the error branch.
        val result = jsonObject?.get("result")
        if (result == "SUCCESS") {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.affair_write_progress).visibility = View.GONE
                alert("お問い合わせを送信しました。近日中に回答させていただきます。") {
                    // Only the success dialog closes the activity; the error dialogs cannot be
                    // dismissed by tapping outside and leave the inquiry in place so it can be
                    // sent again.
                    positiveButton("確認") {
                        finish()
                    }
                }.show()
            }

        } else {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.affair_write_progress).visibility = View.GONE

                alert("エラーが発生しました。しばらくしてから、もう一度お試しください") {
                    isCancelable = false
                    positiveButton("確認") {}
                }.show()
            }
        }
    }

    override fun finishResponse() {

    }

}
