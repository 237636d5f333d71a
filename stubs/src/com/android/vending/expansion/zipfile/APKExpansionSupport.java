// Stand-in for the APK expansion zip library (not served): the main expansion file lies where
// Android keeps it, <external storage>/Android/obb/<package>/main.<version>.<package>.obb.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class APKExpansionSupport {
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) {
        String packageName = ctx.getPackageName();
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        return new ZipResourceFile(new File(obb, "main." + mainVersion + "." + packageName + ".obb").getPath());
    }
}
