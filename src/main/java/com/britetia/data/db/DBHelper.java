package com.britetia.data.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.britetia.alcword_pass.BuildConfig;
import com.britetia.alcword_pass.ui.App;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Copies the bundled SQLite files from assets into the files directory and opens them. Each
 * getInstance method lazily creates one instance per file.
 */
public class DBHelper extends SQLiteOpenHelper{
    private static DBHelper instance;
    private static DBHelper instanceH;
    private static DBHelper instanceP;
    private static DBHelper instanceLV;
    private static ArrayList<DBHelper> instances;
    /**
     * These are static and every constructor overwrites them. Open a file right after constructing
     * its helper, as the getInstance methods do, or the path will point to the last file
     * constructed.
     */
    private static String DB_PATH = "";
    private static String DB_NAME = "";
    private static String DB_WORD = "alcword_pass.sqlite";
    private static String DB_HISTORY = "history.sqlite";
    private static String DB_PHONETIC = "phoneticsymbol.sqlite";
    private static String DB_LEVELTEST = "leveltest.sqlite";
    /**
     * Both arrays have 17 entries, matching maxVolNo. Index i gives one range: for example, index
     * 14 covers 3001 to 6000.
     */
    public static int[] maxWno = { 520, 1120, 1120, 1120, 448, 1120, 1120, 1120, 1120, 1120, 1120,1120,784,3000,6000,9000,12000};
    public static int[] minWno = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3001, 6001, 9001};
    public static int maxVolNo = 17;
    public SQLiteDatabase db;

    private Context myContext;

    public static DBHelper getInstance(Context context){
        if(instance == null){
            boolean update = false;
            // The stored version is keyed by file name. A mismatch forces a fresh copy from
            // assets. The new version is saved before copying; a failed copy clears it again, so
            // the next launch copies once more.
            if (App.Companion.getUserDefaultInt(DB_WORD) != BuildConfig.DB_VER){
                update = true;
                App.Companion.setUserDefaultInt(BuildConfig.DB_VER, DB_WORD);
            }
            instance = new DBHelper(context, DB_WORD, update);
            instance.openDataBase();
        }
        return instance;
    }

    public static DBHelper getInstanceH(Context context){
        if(instanceH == null){
            boolean update = false;
            // A version change replaces the writable history file with the bundled copy.
            if (App.Companion.getUserDefaultInt(DB_HISTORY) != BuildConfig.HISTORY_DB_VER){
                update = true;
                App.Companion.setUserDefaultInt(BuildConfig.HISTORY_DB_VER, DB_HISTORY);
            }
            instanceH = new DBHelper(context, DB_HISTORY, update);
            // Only the history file is opened read-write.
            instanceH.openDataBaseWrite();
        }
        return instanceH;
    }

    public static DBHelper getInstanceP(Context context){
        if(instanceP == null){
            // This file has no version key, so it is copied only when it is missing.
            instanceP = new DBHelper(context, DB_PHONETIC);
            instanceP.openDataBase();
        }
        return instanceP;
    }

    public static DBHelper getInstanceLV(Context context){
        if(instanceLV == null){
            boolean update = false;
            if (App.Companion.getUserDefaultInt(DB_LEVELTEST) != BuildConfig.LEVELTEST_DB_VER){
                update = true;
                App.Companion.setUserDefaultInt(BuildConfig.LEVELTEST_DB_VER, DB_LEVELTEST);
            }
            instanceLV = new DBHelper(context, DB_LEVELTEST, update);
            instanceLV.openDataBase();
        }
        return instanceLV;
    }
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public DBHelper(Context context, String name) {
        // The helper version stays at 1. Content updates are driven by the preference version
        // keys, not by onUpgrade.
        super(context, name, null, 1);
        this.myContext = context;

        //Databases are kept in the app's files directory.
        DB_PATH = this.myContext.getFilesDir().getPath();
        DB_NAME = name;
        Log.d("database path", DB_PATH);

        try {
            createDataBase(false);
        } catch (java.io.IOException e) {
            Log.e("IOException", e.getMessage());
        }
    }

    public DBHelper(Context context, String name, boolean update) {
        super(context, name, null, 1);
        this.myContext = context;

        //Databases are kept in the app's files directory.
        DB_PATH = this.myContext.getFilesDir().getPath();
        DB_NAME = name;
        Log.d("database path", DB_PATH);

        try {
            createDataBase(update);
        } catch (java.io.IOException e) {
            Log.e("IOException", e.getMessage());
            // No version is 0: the next launch finds a mismatch and copies again.
            App.Companion.setUserDefaultInt(0, name);
        }
    }

    /**
     * Copies the bundled database from the assets when an update is requested or it doesn't exist yet.
     */
    public void createDataBase(boolean update) throws java.io.IOException{
        if(update || !checkDataBase()) {
            this.getReadableDatabase();

            copyDataBase();
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){

        SQLiteDatabase checkDB = null;

        try{
            String myPath = DB_PATH + "/" + DB_NAME;
            // Any SQLiteException counts as absent, so an unreadable file is copied over again.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

        }catch(SQLiteException e){
        }

        if(checkDB != null){

            checkDB.close();

        }

        return checkDB != null ? true : false;
    }

    /**
     * Copies your database from your local assets-folder to the files directory,
     * from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copyDataBase() throws IOException{

        // Path of the copied db
        String outFileName = DB_PATH + "/" + DB_NAME;

        //Open your local db as the input stream and the target file as the output stream; both
        //are closed on the way out, a failed copy included
        try (InputStream myInput = myContext.getAssets().open(DB_NAME);
             OutputStream myOutput = new FileOutputStream(outFileName)) {

            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // The existing file is overwritten. read returns -1 at end of stream, which ends the loop.
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        }

    }

    /**
     * Throws SQLException if the file cannot be opened, for example when the copy failed.
     */
    public void openDataBase() throws SQLException{

        //Open the database
        String myPath = DB_PATH + "/" + DB_NAME;
        db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }

    public void openDataBaseWrite() throws SQLException{

        //Open the database
        String myPath = DB_PATH + "/" + DB_NAME;
        db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {

        // This handle is opened directly, not through the helper, so it needs its own close.
        if(db != null)
            db.close();

        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    // 最後にアップデートorコンストラクタが呼ばれたデータベースと現在のデータベースのバージョンが異なったら呼ばれる
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
