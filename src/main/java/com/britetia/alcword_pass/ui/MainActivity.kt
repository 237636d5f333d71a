package com.britetia.alcword_pass.ui

import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar
import com.britetia.alcword_pass.R
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.sp

class MainActivity {
    // ↓ キャンセルボタンを押した時の処理
    // ↓ ポジティブ押下


    private class OnClickPositive(val parent: OnClickAlert) : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
            // Throws NullPointerException if no download was ever assigned. Cancelling comes
            // first, before the bar is hidden and the volume's contents are removed.
            parent.activity.download!!.cancel(true)    // ダウンロードのキャンセル
            var progressbarDownload = parent.activity.findViewById(R.id.progressBar_intro_download) as ProgressBar
            progressbarDownload.visibility = View.INVISIBLE
            App.removeDownloadContents(parent.activity.selectedVol)
        }
    }
    // ↑ キャンセルボタンを押した時の処理


    // *********************************
    // ↓ ダウンロードボタンを押した時の処理
    // *********************************
    // ↓ ポジティブ押下


    private class OnClickDownloadPositive(val parent: OnClickDownloadAlert) : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
            var progressbarDownload = parent.activity.findViewById(R.id.progressBar_intro_download) as ProgressBar
            // Records on the bar which volume it is showing progress for, as a string.
            progressbarDownload.tag = parent.activity.selectedVol.toString()
            // Resets progress so a previous download's value is not shown when the bar reappears.
            progressbarDownload.progress = 0
            progressbarDownload.visibility = View.VISIBLE

            // 押されたビューの下側中央にプログレスバーを配置する
            val location = IntArray(2)
            parent.view.getLocationOnScreen(location)
            // Centres the bar horizontally under the pressed view. The width difference is halved
            // in integer arithmetic before it is added, so an odd difference loses half a pixel: a
            // 200px view and a 51px bar give an offset of 74.
            progressbarDownload.x = location[0].toFloat() + (parent.view.width - progressbarDownload.width) / 2

            // The screen Y is shifted up by the status bar height to reach the bar's coordinates,
            // moved to the view's bottom edge, then raised by 16sp so the bar overlaps the
            // button's lower part.
            progressbarDownload.y = (
                    location[1].toFloat()
                            - parent.activity.statusBarHeight
                            + parent.view.height
                            - parent.activity.sp(16)
                    )

            var urlStr = "https://files.example/download/wordbook_mp3_" + App.getVolProduct(parent.activity.selectedVol) + ".zip"
            parent.activity.downloadAndUnzip(urlStr)
        }
    }
    // ↑ ダウンロードボタンを押した時の処理


    // *********************************
    // ↓ 例外処理・アラート処理系
    // *********************************

    class DownloadDoneRunnable(val download: MyImageDownload) : Runnable {
        override fun run() {
            download.activity.setADImage()
        }
    }


    class OnErrorRunnable(val download: MyPostDownload, val error: String?) : Runnable {
        override fun run() {
            // ProgressBarを無効化してエラー表示
            var progressbarDownload = download.activity.findViewById(R.id.progressBar_intro_download) as ProgressBar
            progressbarDownload.visibility = View.INVISIBLE

            // A null error still shows the dialog, with an empty message.
            download.activity.alert(error ?: "", init = OnErrorAlertConfig).show()
        }
    }

    object OnErrorAlertConfig : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("確認", OnErrorOkListener)
            // Back and outside taps cannot close this dialog, so the user must press the 確認
            // button.
            builder.isCancelable = false
        }
    }

    /**
     * The button only dismisses the dialog. No further action is needed, and the same holds for
     * the other empty listeners.
     */
    object OnErrorOkListener : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }

    /**
     * Keeps the activity so the positive button's listener can reach it through parent.
     */
    class GoLoginAlert(val activity: MainActivity) : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("ログイン画面に移動", GoLoginPositive(this))
            builder.negativeButton("キャンセル", GoLoginNegative)
        }
    }

    private class GoLoginPositive(val parent: GoLoginAlert) : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
            parent.activity.goLoginPage()
        }
    }

    object GoLoginNegative : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }

    class GoProductAlert(val activity: MainActivity) : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("購入画面に移動", GoProductPositive(this))
            builder.negativeButton("キャンセル", GoProductNegative)
        }
    }

    private class GoProductPositive(val parent: GoProductAlert) : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
            parent.activity.goProductPage()
        }
    }

    object GoProductNegative : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }

    // *********************************
    // ↓ キャンセルボタンを押した時の処理
    // *********************************
    class OnClickAlert(val activity: MainActivity) : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("はい", OnClickPositive(this))
            builder.negativeButton("いいえ", OnClickNegative)
        }
    }

    // ↓ ネガティブ押下


    private object OnClickNegative : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }

    // ↑ キャンセルボタンを押した時の処理

    class OnClickDownloadAlert(val activity: MainActivity, val view: View) : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("はい", OnClickDownloadPositive(this))
            builder.negativeButton("いいえ", OnClickDownloadNegative)
        }
    }

    private object OnClickDownloadNegative : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }

    private object OnClickConfirmAlert : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("確認", OnClickConfirmOk)
        }
    }

    private object OnClickConfirmOk : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }

    class OnCreateAlert(val parent: OnCreate17) : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.positiveButton("ログイン画面に移動", object : (DialogInterface) -> Unit {
                override fun invoke(it: DialogInterface) {
                    parent.activity.goLoginPage()
                }
            })
            builder.negativeButton("キャンセル", OnCreateNegative)
        }
    }


    private object OnCreateNegative : (DialogInterface) -> Unit {
        override fun invoke(it: DialogInterface) {
        }
    }
}
