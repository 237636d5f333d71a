/*
 * Holds process-wide state for the app in the companion object: the current volume number and the
 * flags derived from it, one shared MediaPlayer for audio from the assets or an expansion zip,
 * pronunciation decoding through a symbol table, per-volume bookmarks and preferences, study
 * history, and storage queries. onCreate stores the instance, and every helper that reads
 * preferences, assets or a DBHelper goes through it, so none of them can run earlier. Setting
 * volNo refreshes volProduct, isTOEIC and isEITANGO; bookmarks, keys starting with "recently" and
 * history inserts all read these. The completion and error paths of playback replace m with a new
 * player, so callers must re-read m rather than keep a reference to it.
 */
package com.britetia.alcword_pass.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetFileDescriptor
import android.database.SQLException
import android.media.MediaPlayer
import android.os.Environment
import android.os.StatFs
import android.preference.PreferenceManager
import android.util.Log
import com.android.vending.expansion.zipfile.APKExpansionSupport
import com.android.vending.expansion.zipfile.ZipResourceFile
import com.github.mikephil.charting.data.Entry
import com.britetia.data.db.DBHelper
import com.britetia.data.db.Word
import com.britetia.data.db.WordDB
import com.britetia.util.DelegatesExt
import com.britetia.util.getTodayStringOnlyNumber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random

/**
 * Implements OnErrorListener so that the playback helpers can register the application instance as
 * the error handler of each player.
 */
class App : Application(), MediaPlayer.OnErrorListener {
    /**
     * Calls readContentsData again on every access, so each read returns a fresh list.
     */
    val contentData: List<Word>
        get() = WordDB().readContentsData()

    override fun onCreate() {
        super.onCreate()
        // The companion's instance is set here, and lazy values such as sharedPreferences are
        // resolved from it the first time they are used.
        instance = this
    }

    /**
     * Releases the companion player m, not the mp argument, and installs a new one. Returning true
     * marks the error as handled, so MediaPlayer does not call the completion listener and a
     * playMP3List chain stops here.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log.e("Player", "$what $extra")
        m!!.release()
        m = MediaPlayer()
        return true
    }

    companion object {
        var instance: App by DelegatesExt.notNullSingleValue()
        /**
         * Shared by playMP3, playMP3List, pauseMP3, stopMP3 and endPlay; several of these paths
         * reassign it.
         */
        var m: MediaPlayer? = MediaPlayer()

        /**
         * Runs parallel to arrayProduct: entry vol - 1 holds the title of volume number vol. Both
         * lists have 17 entries.
         */
        val arrayTitle: List<String> = listOf(
            "キクタン Entry 2000",
            "キクタン Basic 4000",
            "キクタン Advanced 6000",
            "キクタン Super 12000",
            "キクタン TOEIC Test 500",
            "キクタン TOEIC Test 600",
            "キクタン TOEIC Test 800",
            "キクタン TOEIC Test 990",
            "キクタン 英検 1級",
            "キクタン 英検 準1級",
            "キクタン 英検 2級",
            "キクタン 英検 準2級",
            "キクタン 英検 3級",
            "究極の英単語 Vol.1",
            "究極の英単語 Vol.2",
            "究極の英単語 Vol.3",
            "究極の英単語 Vol.4")

        /**
         * Product ids. The position plus one is the volume number used throughout this object.
         */
        val arrayProduct: List<String> = listOf(
            "kikutan_entry", "kikutan_basic", "kikutan_advanced", "kikutan_super",
            "kikutan_toeic500", "kikutan_toeic600", "kikutan_toeic800", "kikutan_toeic990",
            "kikutan_eiken_1", "kikutan_eiken_p1", "kikutan_eiken_2", "kikutan_eiken_p2", "kikutan_eiken_3",
            "eitango1", "eitango2", "eitango3", "eitango4")
        /**
         * With USE_FREE_CONTENTS set, it returns arrayProduct[1] for every vol. Otherwise vol must
         * be between 1 and 17. The default argument volNo starts at 0, which would index -1.
         */
        fun getVolProduct(vol: Int = volNo): String {
            if (getUserDefaultBoolean("USE_FREE_CONTENTS")) return arrayProduct[1]
            else return arrayProduct[vol - 1]
        }

        /**
         * Inverse of arrayProduct: "eitango1" gives 14, and an unknown id gives 0.
         */
        fun getVolNo(vol: String): Int {
            for (i in 0 until arrayProduct.size) if (arrayProduct[i] == vol) return i + 1
            return 0
        }

        var current = -1
        /**
         * minNo and maxNo give each volume's word-number range, indexed by vol - 1. For example,
         * volume 15 covers 3001 to 6000.
         */
        var minNo = intArrayOf(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3001, 6001, 9001)
        var maxNo = intArrayOf(520, 1120, 1120, 1120, 448, 1120, 1120, 1120, 1120, 1120, 1120, 1120, 784, 3000, 6000, 9000, 12000)
        var volProduct = ""
        var isTOEIC = false
        var isEITANGO = false
        /**
         * Only values from 1 to 17 are valid. isTOEIC is true for both the toeic and the eiken
         * products (volumes 5 to 13), and isEITANGO is true for 14 to 17. USE_FREE_CONTENTS is not
         * consulted here, so volProduct can differ from getVolProduct().
         */
        var volNo = 0
            set(value) {
                field = value
                volProduct = arrayProduct[value - 1]
                isTOEIC = volProduct.startsWith("kikutan_toeic") || volProduct.startsWith("kikutan_eiken")
                isEITANGO = value > 13
            }
        /**
         * Rewritten by getStudyTimes() as the number of the last seven days that have any history
         * rows.
         */
        var study_count = 0

        /**
         * A separate preferences file from the default one used by the setUserDefault* and
         * getUserDefault* helpers. Being lazy, it reads instance on first use.
         */
        val sharedPreferences: SharedPreferences by lazy {
            instance.getSharedPreferences("alcword_pass", Context.MODE_PRIVATE)
        }
        /**
         * Stored under "bookmark_<volNo>" as one comma-joined string, and every get and set goes
         * to the preferences. An empty stored string splits to [""], and saving an empty list
         * stores "", so a blank entry can appear in the list.
         */
        var array_bookmark: List<String>
            get() {
                val bookmarkList = sharedPreferences.getString("bookmark_$volNo", null)
                return bookmarkList?.split(",") ?: arrayListOf()
            }
            set(data) {
                sharedPreferences.edit().putString("bookmark_$volNo", data.joinToString(",")).apply()
            }
        fun getVolTitle(vol: Int = volNo): String {
            return arrayTitle[vol - 1]
        }
        /**
         * Checked only by the completion listener of playMP3List to decide whether to start the
         * next file.
         */
        var bStop = false
        /**
         * Plays the files in sequence. Each completion releases the player, creates a new one, and
         * plays the rest of the list until stopMP3 sets bStop. The tail is opened from where the
         * first file was.
         */
        fun playMP3List(strMP3List: List<String>, isExp: Boolean = false) {
            // Cleared first, so a stopMP3 from an earlier chain does not cancel this one.
            bStop = false
            try {
                // A playing player is stopped, released and replaced rather than reset.
                if (m!!.isPlaying) {
                    m!!.stop()
                    m!!.release()
                    m = MediaPlayer()
                } else m!!.reset() // a finished or paused clip leaves the player past idle
                val afd: AssetFileDescriptor
                // Expansion entries and asset files use the same name with ".mp3" appended. Unlike
                // playMP3, this path does not rewrite the name.
                if (isExp) afd = expansionFile.getAssetFileDescriptor(strMP3List[0] + ".mp3")
                else afd = instance.assets.openFd(strMP3List[0] + ".mp3")
                Log.d("play", strMP3List[0] + ".mp3")
                // setDataSource takes the descriptor, so it is closed straight away, or on a failure.
                afd.use { m!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length) }
                // Each new player gets this listener again on the recursive call. The captured
                // list shrinks by one file per completion.
                m!!.setOnCompletionListener {
                    m!!.stop()
                    m!!.release()
                    m = MediaPlayer()
                    if (!bStop && strMP3List.size > 0) playMP3List(strMP3List.drop(1), isExp)
                }
                m!!.setVolume(1F, 1F)
                m!!.isLooping = false
                // prepareAsync returns at once, and playback starts only when this listener runs,
                // after the call has returned.
                m!!.setOnPreparedListener { player -> player.start() }
                m!!.setOnErrorListener(instance)
                m!!.prepareAsync()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Serves as the default completion callback. When playMP3 was given a different callback,
         * that callback runs first. The comparison stops the default from calling itself.
         * onCompleteMethod is not cleared afterwards, so a later direct call runs the same
         * callback again until playMP3 replaces it.
         */
        fun endPlay() {
            if (onCompleteMethod != this::endPlay) onCompleteMethod.invoke()
            try {
                // Any exception from a player in a state where isPlaying or stop is not allowed is
                // ignored.
                if (m!!.isPlaying) m!!.stop()
            } catch (e: Exception) {
            }

        }

        var onCompleteMethod: () -> Unit = this::endPlay
        /**
         * Unlike playMP3List, this reuses the same player through stop and reset. For expansion
         * files, spaces become underscores and the part up to the first "/" is dropped, unless "/"
         * is the first character: "words/run fast" opens "run_fast.mp3".
         */
        fun playMP3(strMP3: String, onComplete: () -> Unit = this::endPlay, isExp: Boolean = false) {
            try {
                if (m!!.isPlaying) m!!.stop()
                m!!.reset()
                val afd: AssetFileDescriptor
                if (isExp) {
                    var strFile = "$strMP3"
                    strFile = strFile.replace(" ", "_")
                    if (strFile.indexOf("/") > 0) strFile = strFile.substring(strFile.indexOf("/") + 1)
                    afd = expansionFile.getAssetFileDescriptor("$strFile.mp3")
                } else afd = instance.assets.openFd(strMP3 + ".mp3")
                Log.d("play", strMP3 + ".mp3")
                m!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                // Set before prepareAsync, so the completion listener registered next already sees
                // the new callback through endPlay.
                onCompleteMethod = onComplete
                m!!.setOnCompletionListener { endPlay() }
                m!!.setVolume(1F, 1F)
                m!!.isLooping = false
                m!!.setOnPreparedListener { player -> player.start() }
                m!!.setOnErrorListener(instance)
                m!!.prepareAsync()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun pauseMP3() {
            m!!.pause()
        }

        fun stopMP3() {
            // Set before stopping, so a completion listener that runs afterwards does not start
            // the next file of a playMP3List chain.
            bStop = true
            try {
                if (m!!.isPlaying) m!!.stop()
            } catch (e: IllegalStateException) {
            }

        }

        /**
         * Converts the stored notation to display symbols. First the "t{v}" sequence is replaced,
         * then the pairs ending in acute or grave marks are resolved by
         * rearrangeStringForMatchIPA. Finally each "{...}" group is looked up in the symbol table
         * by obs_symbol. A match replaces every occurrence of the group; with no match, only the
         * braces are removed, so "{ae}" becomes "ae". A null input gives "".
         */
        fun matchIPA(strPron: String?): String {
            if (strPron == null) return ""
            val strPron2 = strPron.replace("t{v}", "t\u032C")
            var strResult = rearrangeStringForMatchIPA(strPron2, "´")
            strResult = rearrangeStringForMatchIPA(strResult, "`")
            var n = strResult.indexOf("}")
            while (n > -1) {
                // This local m hides the companion player inside the loop. The group runs from the
                // last "{" before the first "}".
                val m = strResult.lastIndexOf("{", n - 1)
                val obs = strResult.substring(m, n + 1)
                val sql = "select ipa_symbol from symbol where obs_symbol=?"
                val db = DBHelper.getInstanceP(instance).db!!
                val listSymbol = db.rawQuery(sql, arrayOf(obs))
                if (listSymbol.moveToFirst()) {
                    strResult = strResult.replace(obs, listSymbol.getString(0))
                } else {
                    strResult = strResult.removeRange(n, n + 1).removeRange(m, m + 1)
                }
                listSymbol.close()
                // Searching again from the start handles the groups left to right, because each
                // one is consumed before the next search.
                n = strResult.indexOf("}")
            }
            // Each ASCII "g" is replaced with the symbol literal written here, and italic tags are
            // stripped.
            return strResult.replace("g", "ɡ").replace("<i>", "").replace("</i>", "")
        }

        /**
         * For each mark strEnd, it looks up the character before the mark together with the mark,
         * or the whole "{...}" group plus the mark when that character is "}". A match replaces
         * every occurrence; otherwise only the mark is removed. The code assumes the mark is never
         * the first character.
         */
        fun rearrangeStringForMatchIPA(strPron: String, strEnd: String): String {
            var strResult = strPron
            var n = strResult.indexOf(strEnd)
            while (n > -1) {
                var obs: String
                obs = strResult.substring(n - 1, n + 1)
                if (obs.startsWith("}")) {
                    val m = strResult.lastIndexOf("{", n - 1)
                    obs = strResult.substring(m, n + 1)
                }
                val sql = "select ipa_symbol from symbol where obs_symbol=?"
                val db = DBHelper.getInstanceP(instance).db!!
                val listSymbol = db.rawQuery(sql, arrayOf(obs))
                if (listSymbol.moveToFirst()) {
                    strResult = strResult.replace(obs, listSymbol.getString(0))
                } else {
                    strResult = strResult.removeRange(n, n + strEnd.length)
                }
                listSymbol.close()
                n = strResult.indexOf(strEnd)
            }
            return strResult
        }

        /**
         * Decodes each segment enclosed in a pair of "//". The characters inside go through
         * decodeSHBCode, the <XXXX> escapes go through unescapeUnicode, and the segment is wrapped
         * in single "/", plus a Gentium span when tag is set. For example, "ran //ab// x" becomes
         * "ran /" + decoded a and b + "/ x". Every opening "//" needs a closing one, or substring
         * throws.
         */
        fun decodeIPA(str: String?, tag: Boolean = false): String {
            var strPron = str ?: ""
            var m = strPron.indexOf("//")
            var strResult = ""
            while (m > -1) {
                val n = strPron.indexOf("//", m + 2)
                var strUnit2 = strPron.substring(0, m)
                strUnit2 += (if (tag) "<span style=\"font-family:Gentium;\">" else "") + "/"
                var strUnit = strPron.substring(m + 2, n)
                strUnit = strUnit.replace("<005C><005C>", "<005C>").replace("//", "/")
                // SHB codes are decoded one character at a time, <XXXX> escapes are kept
                var o = 0
                while (o < strUnit.length) {
                    if (strUnit[o] == '<') {
                        // Escapes are taken as exactly six characters: "<", four characters and
                        // ">".
                        strUnit2 += strUnit.substring(o, o + 6)
                        o += 6
                    } else {
                        strUnit2 += decodeSHBCode(strUnit.substring(o, o + 1))
                        o += 1
                    }
                }
                // then the <XXXX> escapes of the whole text are resolved
                var strUnit3 = ""
                var o2 = 0
                while (o2 < strUnit2.length) {
                    if (strUnit2[o2] == '<') {
                        // The text before the segment also passes through this loop, so escapes in
                        // it are resolved as well.
                        strUnit3 += unescapeUnicode(strUnit2.substring(o2, o2 + 6))
                        o2 += 6
                    } else {
                        strUnit3 += strUnit2.substring(o2, o2 + 1)
                        o2 += 1
                    }
                }
                strUnit3 += if (tag) "/</span>" else "/"
                // Rebuilt so that the next indexOf finds the following segment, because segments
                // already decoded now use single slashes.
                strPron = strUnit3 + strPron.substring(n + 2)
                m = strPron.indexOf("//")
                strResult = strPron
            }
            // Removes the italic tags and square brackets, and puts back a space if "spanstyle"
            // appears.
            val strResult2 = strResult.replace("<i>", "").replace("</i>", "").replace("spanstyle", "span style").replace("[", "").replace("]", "")
            // When no "//" pair was found, strResult is still empty and the input comes back
            // unchanged, without this cleanup.
            if (strResult2.length == 0) return strPron
            else return strResult2
        }

        /**
         * Queries with the untrimmed input but falls back to the trimmed text when no row matches.
         * Blank input skips the query.
         */
        fun unescapeUnicode(strInput: String): String {
            var text = strInput.trim()
            if (text.length > 0) {
                val sql = "select ipa_symbol from symbol where alc_unicode=?"
                val db = DBHelper.getInstanceP(instance).db!!
                val listSymbol = db.rawQuery(sql, arrayOf(strInput))
                if (listSymbol.moveToFirst()) text = listSymbol.getString(0)
                listSymbol.close()
            }
            return text
        }

        /**
         * Maps one character through the shb table to its symbol. A space trims to "" and is
         * returned empty, so decodeIPA drops spaces inside segments.
         */
        fun decodeSHBCode(strInput: String): String {
            var text = strInput.trim()
            if (text.length > 0) {
                val sql = "SELECT symbol.ipa_symbol FROM symbol INNER JOIN shb ON shb.unicode=symbol.alc_unicode where shb.symbol=?"
                val db = DBHelper.getInstanceP(instance).db!!
                val listSymbol = db.rawQuery(sql, arrayOf(strInput))
                if (listSymbol.moveToFirst()) text = listSymbol.getString(0)
                listSymbol.close()
            }
            return text
        }

        /**
         * Reads the static int field named resourceName by reflection. The Field object passed to
         * getInt is ignored for a static field. Any failure is rethrown as a RuntimeException
         * naming the resource and the class.
         */
        fun getId(resourceName: String, c: Class<*>): Int {
            try {
                val idField = c.getDeclaredField(resourceName)
                return idField.getInt(idField)
            } catch (e: Exception) {
                throw RuntimeException("No resource ID found for: " + resourceName + " / " + c, e)
            }

        }

        /**
         * Uses the default preferences, and unlike the Int, Boolean and String helpers, it never
         * adds a volume suffix. A missing key reads as 0.
         */
        fun setUserDefaultFloat(myvar: Float, name: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(instance)
            val editor = prefs.edit()
            editor.putFloat(name, myvar)
            editor.apply()
        }

        fun getUserDefaultFloat(name: String): Float {
            val prefs = PreferenceManager.getDefaultSharedPreferences(instance)
            return prefs.getFloat(name, 0f)
        }

        fun setUserDefaultInt(myvar: Int, name: String) {
            // Names starting with "recently" are stored per volume: "recentlyNo" with volNo 3 is
            // stored as "recentlyNo_3". The matching getter must run with the same volNo.
            val prefName = if (name.startsWith("recently")) "${name}_${App.volNo}" else name
            val prefs = PreferenceManager.getDefaultSharedPreferences(instance)
            val editor = prefs.edit()
            editor.putInt(prefName, myvar)
            editor.apply()
        }

        fun getUserDefaultInt(name: String): Int {
            val prefName = if (name.startsWith("recently")) "${name}_${App.volNo}" else name
            val prefs = PreferenceManager.getDefaultSharedPreferences(instance)
            // A missing key reads as 1, not 0.
            return prefs.getInt(prefName, 1)
        }

        fun setUserDefaultBoolean(myvar: Boolean, name: String) {
            val prefName = if (name.startsWith("recently")) "${name}_${App.volNo}" else name
            val prefs = PreferenceManager.getDefaultSharedPreferences(instance)
            val editor = prefs.edit()
            editor.putBoolean(prefName, myvar)
            editor.apply()
        }

        /**
         * A missing key reads as false. getVolProduct uses this for USE_FREE_CONTENTS.
         */
        fun getUserDefaultBoolean(name: String): Boolean {
            val prefName = if (name.startsWith("recently")) "${name}_${App.volNo}" else name
            val prefs = PreferenceManager.getDefaultSharedPreferences(instance)
            return prefs.getBoolean(prefName, false)
        }

        fun setUserDefaultString(myvar: String, name: String) {
            val prefName = if (name.startsWith("recently")) "${name}_${App.volNo}" else name
            val prefs = PreferenceManager.getDefaultSharedPreferences(instance)
            val editor = prefs.edit()
            editor.putString(prefName, myvar)
            editor.apply()
        }

        fun getUserDefaultString(name: String): String {
            val prefName = if (name.startsWith("recently")) "${name}_${App.volNo}" else name
            val prefs = PreferenceManager.getDefaultSharedPreferences(instance)
            return prefs.getString(prefName, "")
        }

        /**
         * Leaves out one blank entry, the one produced by an empty stored string or by a leading
         * comma.
         */
        fun countBookmark(): Int {
            return if (array_bookmark.contains("")) array_bookmark.size - 1 else array_bookmark.size
        }

        /**
         * A delete removes the first occurrence, and an add happens only when the id is absent.
         * Adding to a list read back as [""] keeps the blank entry, so "" becomes ",12".
         */
        fun setBookmark(strSNO: String, bDelete: Boolean) {
            if (bDelete) array_bookmark = array_bookmark.minus(strSNO)
            else if (array_bookmark.indexOf(strSNO) == -1) array_bookmark = array_bookmark.plus(strSNO)
        }

        fun isBookmark(strSNO: String): Boolean {
            return array_bookmark.any { it == strSNO }
        }

        fun getShuffleBookmarkList(): List<String> {
            // Shuffles a copy, so the stored order is unchanged.
            return shuffle(array_bookmark.toMutableList())
        }

        /**
         * Returns an SQL fragment such as "('12','40') ORDER BY CASE no  WHEN '12' THEN 0 WHEN
         * '40' THEN 1 END ", which keeps the list order, shuffled when requested. Blank entries
         * are skipped.
         */
        fun getBookmarkList(bSuffle: Boolean = false): String {
            var c = 0
            var strList = "("
            var strOrder = " ORDER BY CASE no "
            if (bSuffle) {
                for (s in shuffle(array_bookmark.toMutableList())) {
                    if (s.length > 0) {
                        strList += "'$s',"
                        strOrder += " WHEN '$s' THEN $c"
                        c++
                    }
                }
            } else {
                for (s in array_bookmark) {
                    if (s.length > 0) {
                        strList += "'$s',"
                        strOrder += " WHEN '$s' THEN $c"
                        c++
                    }
                }
            }
            // Drops the trailing comma. With no non-blank bookmark, "(" becomes "", and the whole
            // result is "".
            strList = strList.substring(0, strList.length - 1)
            if (strList.length != 0) {
                strOrder += " END "
                strList += ")"
            } else {
                strOrder = ""
            }
            return strList + strOrder
        }

        fun removeBookmark() {
            // Stores "", which reads back as [""], not as an empty list.
            array_bookmark = arrayListOf()
        }

        /**
         * Reads another volume's bookmarks without changing volNo.
         */
        fun getBookmarkList(vol: Int): List<String> {
            val bookmarkList = sharedPreferences.getString("bookmark_$vol", null)
            return bookmarkList?.split(",") ?: listOf()
        }

        fun removeBookmark(vol: Int) {
            // Storing null removes the key, so later reads return an empty list.
            sharedPreferences.edit().putString("bookmark_$vol", null).apply()
        }

        fun getString(resId: Int): String {
            return instance.getString(resId)
        }

        fun removeDownloadContents(vol: Int) {
            // With USE_FREE_CONTENTS set, this targets the directory of arrayProduct[1], whatever
            // vol is.
            deleteRecursive(File(instance.filesDir.path + "/" + getVolProduct(vol)))
        }

        /**
         * Deletes depth-first, so each directory is already empty when its own delete runs. The
         * results of delete are ignored.
         */
        fun deleteRecursive(fileOrDirectory: File) {
            if (fileOrDirectory.isDirectory)
                for (child in fileOrDirectory.listFiles())
                    deleteRecursive(child)

            fileOrDirectory.delete()
        }

        fun removeHistory(vol: Int) {
            // Uses the history database (getInstanceH), not the one used for symbol lookups. SQL
            // errors are ignored.
            val sql = "delete from study_word where vol='${getVolProduct(vol)}'"
            try {
                val db = DBHelper.getInstanceH(instance).db!!
                db.execSQL(sql)
            } catch (e: SQLException) {
            }
        }

        fun addHistory(wno: String, level: String?) {
            // Inserts first with studytimes 1. If the insert throws SQLException, the row with the
            // same id has studytimes increased and its date set to today instead. That update
            // matches the id only, not the volume. A null level is stored as the text "null".
            val sql = "insert into study_word (id, studydate, studytimes, answer, wrong, vol, level) values (?, ?, 1, 0, 0, ?, ?)"
            try {
                val db = DBHelper.getInstanceH(instance).db!!
                db.execSQL(sql, arrayOf(wno, getTodayStringOnlyNumber(), volProduct, level.toString()))
            } catch (e: SQLException) {
                val sql = "update study_word set studytimes=studytimes+1, studydate=? where id=?"
                try {
                    val db = DBHelper.getInstanceH(instance).db!!
                    db.execSQL(sql, arrayOf(getTodayStringOnlyNumber(), wno))
                } catch (e: SQLException) {
                }
            }
        }

        fun addTestHistory(wno: String, bAns: Boolean, bToday: Boolean) {
            // A new row records one right or one wrong answer. If the insert throws SQLException,
            // the existing row's counters are increased instead.
            val sql = "insert into study_word (id, answer, wrong, vol, studydate) values (?, ${if (bAns) 1 else 0}, ${if (bAns) 0 else 1}, ?, ?)"
            try {
                val db = DBHelper.getInstanceH(instance).db!!
                db.execSQL(sql, arrayOf(wno, volProduct, getTodayStringOnlyNumber()))
            } catch (e: SQLException) {
                val sql = "update study_word set answer=answer+${if (bAns) 1 else 0}, wrong=wrong+${if (bAns) 0 else 1} where id=?"
                try {
                    val db = DBHelper.getInstanceH(instance).db!!
                    db.execSQL(sql, arrayOf(wno))
                } catch (e: SQLException) {
                }
            }
            // A correct answer marked as today removes the word from dont_know for the current
            // volume. This delete is outside any try, so its SQLException reaches the caller.
            if (bToday && bAns) {
                val sql = "delete from dont_know where id=? and vol=?"
                val db = DBHelper.getInstanceH(instance).db!!
                db.execSQL(sql, arrayOf(wno, volProduct))
            }
        }

        fun getStudyDate(vol: Int, isFirst: Boolean = true): String {
            // Returns the earliest date, or the latest when isFirst is false, for the volume.
            // Returns "" when no row exists.
            val sql = "select studydate from study_word where vol='${getVolProduct(vol)}' order by studydate ${if (isFirst) "" else "desc"} limit 1"
            val db = DBHelper.getInstanceH(instance).db!!
            var dateString = ""
            val studydate = db.rawQuery(sql, null)
            studydate.moveToFirst()
            if (!studydate.isAfterLast) dateString = studydate.getString(0)
            studydate.close()
            return dateString
        }

        fun getStudyTimes(): ArrayList<Entry> {
            val studyTimes = ArrayList<Entry>()
            study_count = 0
            val calendar = Calendar.getInstance()
            // Stepping back seven days and then forward one day per pass makes i = 0 six days ago
            // and i = 6 today.
            calendar.add(Calendar.DATE, -7)
            val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            for (i in 0..6) {
                calendar.add(Calendar.DATE, 1)
                // Counts rows of every volume for that day. The date is written unquoted, so the
                // comparison is against a number.
                val sql = "select count(*) from study_word where studydate=${sdf.format(calendar.time)}"
                val db = DBHelper.getInstanceH(instance).db!!
                val studytime = db.rawQuery(sql, null)
                studytime.moveToFirst()
                if (!studytime.isAfterLast) {
                    val t = studytime.getInt(0)
                    studyTimes.add(Entry(i.toFloat(), t.toFloat()))
                    // The if-else is used as a statement, so the counter increases only on days
                    // with a count above zero.
                    if (t == 0) study_count else study_count++
                }
                studytime.close()
            }
            return studyTimes
        }

        fun getStudyTimes(wno: Int): Int {
            // Matches the wno column, while the other history queries use id. Only the first row
            // is read, and it returns 0 when no row exists.
            val sql = "select studytimes from study_word where wno=$wno"
            val db = DBHelper.getInstanceH(instance).db!!
            val studytimes = db.rawQuery(sql, null)
            studytimes.moveToFirst()
            var count = 0
            if (!studytimes.isAfterLast) count = studytimes.getInt(0)
            studytimes.close()
            return count
        }

        fun getStudyCount(vol: Int): Int {
            // Counts the volume's rows that have a study date.
            val sql = "select count(*) from study_word where studydate is not null and vol='${getVolProduct(vol)}'"
            val db = DBHelper.getInstanceH(instance).db!!
            val wordcount = db.rawQuery(sql, null)
            wordcount.moveToFirst()
            var count = 0
            if (!wordcount.isAfterLast) count = wordcount.getInt(0)
            wordcount.close()
            return count
        }

        fun getAnswerCount(vol: Int): Int {
            // Counts the volume's words answered correctly at least once.
            val sql = "select count(*) from study_word where vol='${getVolProduct(vol)}' and answer > 0"
            val db = DBHelper.getInstanceH(instance).db!!
            val wordcount = db.rawQuery(sql, null)
            wordcount.moveToFirst()
            var count = 0
            if (!wordcount.isAfterLast) count = wordcount.getInt(0)
            wordcount.close()
            return count
        }

        /**
         * Shuffles the given list in place and returns that same list. Each position is swapped
         * with a random index anywhere in the list. An empty list is returned unchanged.
         */
        fun <T: Comparable<T>>shuffle(array: MutableList<T>): List<T> {
            val rnd = Random()
            for (i in 0..array.size - 1) {
                val j = rnd.nextInt(array.size)
                val tmp = array[i]
                array[i] = array[j]
                array[j] = tmp
            }
            return array
        }

        /**
         * Converts "m:s:frac" to milliseconds: "1:02:50" gives 60000 + 2000 + 500 = 62500. A third
         * part shorter than three digits gets one "0" appended, so "5" means 50 ms. Fewer than
         * three parts give -1, and non-numeric parts throw NumberFormatException.
         */
        fun convertToTimeInterval(str: String): Int {
            val strTime = str.split(":")
            if (strTime.size < 3) return -1
            return (strTime[0].toInt() * 60 * 1000 + strTime[1].toInt() * 1000 + (strTime[2]+if(strTime[2].length==3) "" else "0").toInt())
        }

        /**
         * By default removes the full-width ［］ and （） pairs and ASCII []. With bWithSmallBrace it
         * removes ASCII [] and () instead. Each removal spans from the first opener to the first
         * closer after it.
         */
        fun removeBrace(strInput: String, bWithSmallBrace: Boolean = false): String {
            var strResult = strInput
            val arrBrace1 = arrayOf("［", "（", "[", "(")
            val arrBrace2 = arrayOf("］", "）", "]", ")")
            // The default pass covers indices 0 to 2, and the other pass covers indices 2 and 3,
            // so ASCII brackets are removed in both modes.
            for (i in (if (bWithSmallBrace) 2 else 0)..(if (bWithSmallBrace) 3 else 2)) {
                var n = strResult.indexOf(arrBrace1[i])
                while (n > -1) {
                    // The closer is searched from the opener. An opener with no closer ends the
                    // pass for that pair, and the next kind is tried.
                    val m = strResult.indexOf(arrBrace2[i], n)
                    if (m < 0) break
                    strResult = strResult.replaceRange(n, m + 1, "")
                    n = strResult.indexOf(arrBrace1[i])
                }
            }
            // 以降更にオプションによりブラケットを削除
            if (!bWithSmallBrace) {
                // After the pair removal, text up to and including a leftover full-width closer is
                // dropped: "x）run" becomes "run".
                if (strResult.indexOf("）") > -1) {
                    val n = strResult.indexOf("）")
                    strResult = strResult.replaceRange(0, n + 1, "")
                }
                if (strResult.indexOf("／") > -1) {
                    val n = strResult.indexOf("／")
                    // The cut starts one character before "／", so "run ／walk" becomes "run". This
                    // assumes the slash is not the first character.
                    strResult = strResult.substring(0, n - 1)
                }
                strResult = strResult.replace("<i>", "").replace("</i>", "")
                        .replace("<Li>", "").replace("</Li>", "")
                        .replace("＋", "")
            }
            // A single pass replaces pairs of spaces, so three spaces become two.
            strResult = strResult.replace("  ", " ").trim()
            return strResult
        }

        fun isDownloaded(vol: Int): Boolean {
            // Only checks that the product's path exists under filesDir. It does not check what
            // the path contains.
            return File(instance.filesDir.path + "/" + getVolProduct(vol)).exists()
        }

        fun isExternalMemoryAvailable(): Boolean {
            return Environment.getExternalStorageState()== Environment.MEDIA_MOUNTED
        }

        fun checkInternalStorageAllMemory(): Long {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            // This is the total block count, so the result is the full size of the data partition,
            // not its free space.
            val availableBlocks = stat.blockCountLong

            return availableBlocks * blockSize
        }

        fun checkInternalAvailableMemory(): Long {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong

            return availableBlocks * blockSize
        }

        fun checkExternalStorageAllMemory(): Long {
            // Returns 0 when external storage is not mounted.
            if (isExternalMemoryAvailable()) {
                val path = Environment.getExternalStorageDirectory()
                val stat = StatFs(path.path)
                val blockSize = stat.blockSizeLong
                val totalBlocks = stat.blockCountLong
                return totalBlocks * blockSize
            } else {
                return 0
            }
        }

        fun checkExternalAvailableMemory(): Long {
            if (isExternalMemoryAvailable()) {
                val path = Environment.getExternalStorageDirectory()
                val stat = StatFs(path.path)
                val blockSize = stat.blockSizeLong
                val aAvailableBlocks = stat.availableBlocksLong
                return aAvailableBlocks * blockSize
            } else {
                return 0
            }
        }

        val expansionFile: ZipResourceFile by lazy {
            // Opens the expansion zip with main version 1 and patch version 0 on first access.
            // Playback with isExp set is what triggers it.
            APKExpansionSupport.getAPKExpansionZipFile(instance, 1, 0)
        }

        init {
            // Runs once, when the companion object is first initialized.
            Log.d("external storage", Environment.getExternalStorageDirectory().toString())
        }
    }
}
