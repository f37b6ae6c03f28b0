/*
 * An AsyncTask base that shows an indeterminate ProgressDialog while its work runs, but only if
 * the work outlasts a delay. onPreExecute posts a delayed show on a Handler. onPostExecute and
 * onCancelled both go through doFinish, which sets mFinished and dismisses the dialog, so a task
 * that ends within the delay never shows it. A cancelable dialog cancels the task when the user
 * dismisses it. Subclasses record an error with setLastException for callers to read later.
 */
package com.quavotec.cooperTest.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.quavotec.cooperTestLite.R;

public abstract class LoadingDialog<Params,Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String CLASSNAME = LoadingDialog.class.getName();
    private final ProgressDialog mProgressDialog;
    private int mDelayTime = 500;
    /**
     * Set on finish and read by the delayed runnable, so a late show is skipped once the task is
     * done.
     */
    private boolean mFinished = false;
    private Throwable mLastException;

    public LoadingDialog(Context context, boolean cancelable,
                         CharSequence message, int theme){
        // A positive theme wraps the context and is also passed as the dialog theme; 0 or a
        // negative value uses the plain context.
        if(theme > 0){
            mProgressDialog = new ProgressDialog(new ContextThemeWrapper(context, theme), theme);
        }else{
            mProgressDialog = new ProgressDialog(context);
        }
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setMessage(message);
        mProgressDialog.setIndeterminate(true);
        if(cancelable){
            mProgressDialog.setCanceledOnTouchOutside(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the task leads to onCancelled, which runs doFinish.
                    cancel(true);
                }
            });
        }
    }

    public LoadingDialog(Context context, boolean cancelable){
        // The string resource id resolves to the int messageID constructor, which loads the text
        // through context.getString.
        this(context, cancelable, R.string.text_loading);
    }
    public LoadingDialog(Context context, boolean cancelable, int messageID){
        this(context, cancelable, context.getString(messageID));
    }

    public LoadingDialog(Context context, boolean cancelable, CharSequence message){
        this(context, cancelable, message, 0);
    }

    public LoadingDialog(Context context, boolean cancelable, int messageID, int theme){
        this(context, cancelable, context.getString(messageID),  theme);
    }

    @Override
    protected void onPreExecute() {
        // The Handler is bound to the thread that runs onPreExecute. The delay is read here, so
        // setDelayTime has to be called before execute.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!mFinished){
                    try {
                        mProgressDialog.show();
                    }catch(Throwable t){
                        Log.e(CLASSNAME, "onPreExecute() - show dialog: " +t);
                    }
                }
            }
        }, getDelayTime());
    }

    @Override
    protected void onPostExecute(Result result) {
        doFinish();
    }

    @Override
    protected void onCancelled() {
        doFinish();
        super.onCancelled();
    }

    /**
     * Any Throwable from dismiss is logged rather than thrown, so finishing the task never fails
     * on the dialog.
     */
    private void doFinish(){
        mFinished = true;
        try {
            mProgressDialog.dismiss();
        }catch(Throwable th){
            Log.e(CLASSNAME, "doFinish() - dismiss dialog: " +th);
        }
    }

    public int getDelayTime() {
        return mDelayTime;
    }

    public LoadingDialog<Params,Progress, Result> setDelayTime(int delayTime) {
        // Negative values become 0, so -100 posts the show with no delay.
        this.mDelayTime = delayTime < 0 ? 0 : delayTime;
        return this;
    }

    /**
     * The value is only stored here; getLastException returns it, or null if nothing was set.
     */
    protected void setLastException(Throwable t){
        this.mLastException = t;
    }

    public Throwable getLastException(){
        return mLastException;
    }

    public void updateMessage(CharSequence message){
        mProgressDialog.setMessage(message);
    }
}
