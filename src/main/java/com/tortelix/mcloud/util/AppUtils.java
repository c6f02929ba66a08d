/*
 * Static helpers used across the app: pixel and number conversion, themed dialogs, keyboard
 * control, screen and network queries, recursive deletion, and settings and profile storage in
 * SharedPreferences. The "xml_setting" file is the shared state. saveUploadState writes the
 * picture size, compression value, upload token and URL there, and getPicSize, getPicPress and
 * newUploadManager read them later, so uploads go to the saved host only after saveUploadState has
 * run. Profile fields go to a separate "xml_userinfo" file. showProgressDialog and
 * createLoadingDialog return the dialog they show, and dismissAndClear or dismissDialogSafely
 * close it again.
 */
package com.tortelix.mcloud.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.UpdateStateInfo;
import com.tortelix.mcloud.bean.UserInfo;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public final class AppUtils {
    /**
     * Walks the tree depth first and removes each child before its parent, because File.delete
     * only removes an empty directory. The boolean results of delete are ignored, so an entry that
     * can't be removed stays in place and the caller gets no signal. A null or missing path
     * returns at once.
     */
    public static void deleteRecursive(File fileOrDirectory, Context mContext) {
        if (fileOrDirectory == null || !fileOrDirectory.exists())
            return;
        String absolutePath = fileOrDirectory.getAbsolutePath();
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
        } else if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            // listFiles returns null when a directory can't be read, so such a directory goes the
            // same way as an empty one: a single delete attempt.
            if (files == null || files.length == 0) {
                fileOrDirectory.delete();
                return;
            }

            for (File child : files)
                deleteRecursive(child, mContext);

            fileOrDirectory.delete();
        }
    }

    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dp at density
        // 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dp * scale + 0.5f);
    }

    public static String formatNumber(double num) {
        // Rounds to two decimals, then drops a zero fraction. 3.14159 becomes 314.159, rounds to
        // 314 and gives "3.14"; 2.999 becomes 3.0 and gives "3".
        double res = ((double) (Math.round(num * 100))) / 100;
        return res - Math.round(res) == 0 ? String.valueOf((long) res) : String.valueOf(res);
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        // Lollipop and later get the Material light alert theme and older releases the Holo light
        // theme, the same split that showProgressDialog uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
    }

    /**
     * colorStr must not be null, since trim runs before the empty check. A leading '#' is
     * optional. "#336699" parses to 0x336699, and Color.rgb sets full alpha, giving 0xFF336699. A
     * parse failure prints the stack trace and returns the initial fallback value.
     */
    public static int parseColor(String colorStr) {
        colorStr = colorStr.trim();
        int color = (int) Long.parseLong("FFFFFF", 16);
        if (TextUtils.isEmpty(colorStr))
            return color;
        if (colorStr.charAt(0) == '#') {
            colorStr = colorStr.substring(1);
        }
        try {
            color = Integer.parseInt(colorStr, 16);
            color = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    public static int getVersionCode(Context context) {
        // Returns -1 when the package manager can't find this app's own package.
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    public static String getVersionName(Context context) {
        // Same lookup as getVersionCode; the name falls back to an empty string on failure.
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    public static int getPicPress(Context context) {
        // Returns the compression value saved by saveUploadState, or 60 until one is stored.
        SharedPreferences sharedPreferences = context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("key_picpress", 60);
    }

    public static int getPicSize(Context context) {
        // Returns the picture size saved by saveUploadState, or 750 until one is stored.
        SharedPreferences sharedPreferences = context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("key_picsize", 750);
    }

    public static int getScreenHeight(Context context) {
        // An Activity on API 17 and later reports the full physical size from getRealMetrics. Any
        // other context, and any older release, asks the window service's default display instead;
        // getScreenWidth uses the same split.
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getHeight();
    }

    public static int getScreenWidth(Context context) {
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getWidth();
    }

    public static Long getCurrentTime() {
        return new Date().getTime();
    }

    /**
     * context must be an Activity, or the cast throws. With no focused view there is no window
     * token to hide the keyboard from, so the method returns early.
     */
    public static void hideKeyboard(Context context) {
        if (((Activity) context).getCurrentFocus() == null)
            return;

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Returns false for a null context or when no network is active; otherwise it reports the
     * active network's isAvailable flag.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = null;
        if (context != null) {
            connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Builds a new array and leaves the input untouched. Every "_320" anywhere in a path is
     * removed, so "a_320.jpg" becomes "a.jpg". A null array returns null, but a null element
     * throws.
     */
    public static String[] stripThumbSuffix(String[] picPaths) {
        if (null == picPaths) {
            return null;
        }
        String[] sReturn = new String[picPaths.length];
        for (int i = 0; i < sReturn.length; i++) {
            sReturn[i] = picPaths[i].replace("_320", "");
        }
        return sReturn;
    }

    public static void saveUploadState(Context context, UpdateStateInfo stateInfo) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A size that isn't positive is skipped, so the previously stored size stays in effect.
        if (stateInfo.getPicSize() > 0) {
            editor.putInt("key_picsize", stateInfo.getPicSize());
        }
        // A zero value is stored as 60, the same default that getPicPress uses.
        if (stateInfo.getPicPress() == 0) {
            editor.putInt("key_picpress", 60);
        } else {
            editor.putInt("key_picpress", stateInfo.getPicPress());
        }
        editor.putString(AppConfig.UP_TOKEN_KEY, stateInfo.getUpToken());
        editor.putString(AppConfig.UP_URL_KEY, stateInfo.getUpUrl());
        // commit writes synchronously, so the getters and newUploadManager see the new values as
        // soon as this returns.
        editor.commit();
    }

    /**
     * Uploads go to the host saved by saveUploadState; with none saved, the SDK's default hosts.
     */
    public static UploadManager newUploadManager(Context context) {
        String url = context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE)
                .getString(AppConfig.UP_URL_KEY, "");
        if (TextUtils.isEmpty(url)) {
            return new UploadManager();
        }
        String hostAndPort = Uri.parse(url).getAuthority();
        return new UploadManager(new Configuration.Builder()
                .zone(new FixedZone(new String[]{hostAndPort}))
                .useHttps(url.startsWith("https")).build());
    }

    public static void saveUserInfo(Context context, UserInfo userInfo) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(AppConfig.USER_ID, userInfo.getUserID());
        editor.putString("key_usersecret", userInfo.getUserSecret());
        editor.putString("key_phone", userInfo.getPhone());
        editor.putString("key_nickname", userInfo.getNickName());
        editor.putString("key_face", userInfo.getFace());
        editor.commit();
    }

    /**
     * The dialog can't be closed by back or by an outside touch, so the OK button is the only way
     * to close it.
     */
    public static void showErrorDialog(Context context) {
        AlertDialog.Builder alertDialogBuilder = createAlertDialogBuilder(context);
        alertDialogBuilder
                .setMessage(R.string.retry_operation)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public static ProgressDialog showProgressDialogById(Context context, int stringResId,
                                                        boolean cancelable) {
        return showProgressDialog(context, context.getResources().getString(stringResId), cancelable);
    }

    /**
     * The dialog is already showing when it is returned, so the caller owns it and must dismiss
     * it. cancelable only controls closing by a touch outside the dialog.
     */
    public static ProgressDialog showProgressDialog(Context context, final String msg,
                                                    final boolean cancelable) {
        ProgressDialog progressDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            progressDialog = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            progressDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(msg);
        progressDialog.setCanceledOnTouchOutside(cancelable);

        progressDialog.show();
        return progressDialog;
    }

    public static Dialog createLoadingDialog(Context context, Dialog dialog) {
        dialog = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT).create();
        dialog.show();
        // setContentView comes after show because AlertDialog installs its own content when it is
        // first shown, and that would replace a layout set earlier.
        dialog.setContentView(R.layout.loading_layout);
        dialog.setCancelable(false);
        return dialog;
    }

    public static void showKeyboardDelayed(final EditText editText) {
        // Runs after 200 ms on the Timer's own thread, not the main thread; the Timer is then
        // cancelled, which ends that thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, 0);
                timer.cancel();
            }
        }, 200);
    }

    public static int spToPx(float spValue, Context ctx) {
        // A null context falls back to the system-wide resources. 14 sp at a scaledDensity of 2.0
        // gives 28, plus 0.5 is 28.5, which the cast turns into 28.
        Resources res = (ctx == null) ? Resources.getSystem() : ctx.getResources();
        return (int) (spValue * res.getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * Always returns null. Assigning the result back, as in dialog = dismissAndClear(dialog), is
     * what clears the caller's reference, since setting the parameter to null does not.
     */
    public static Dialog dismissAndClear(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        return dialog;
    }

    /**
     * Dismisses only while the activity is non-null and not finishing, so no dismiss reaches a
     * window that is being torn down.
     */
    public static void dismissDialogSafely(Dialog dialog, Activity activity) {
        if (dialog != null && activity != null && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }
}
