// Stand-in for Anko's AlertBuilder (Anko is not served): the members this app calls, built on
// android.app.AlertDialog.Builder.
package org.jetbrains.anko;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Declares a dialog builder: paired getters and setters for its content, click callbacks that
 * receive the dialog, and build or show, which return D.
 */
public interface AlertBuilder<D extends DialogInterface> {
    Context getCtx();

    CharSequence getTitle();
    void setTitle(CharSequence title);

    CharSequence getMessage();
    void setMessage(CharSequence message);

    View getCustomView();
    void setCustomView(View view);

    boolean isCancelable();
    void setCancelable(boolean cancelable);

    void onCancelled(Function1<? super DialogInterface, Unit> handler);

    void positiveButton(CharSequence buttonText, Function1<? super DialogInterface, Unit> onClicked);
    void positiveButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked);
    void negativeButton(CharSequence buttonText, Function1<? super DialogInterface, Unit> onClicked);
    void negativeButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked);

    void items(List<? extends CharSequence> items, Function2<? super DialogInterface, ? super Integer, Unit> onItemSelected);

    D build();
    D show();
}
