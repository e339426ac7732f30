/*
 * A horizontal progress dialog whose inflated layout shows a message, a bar and a percentage
 * label. Setters called before onCreate only store their values in fields, and onCreate applies
 * them once the views exist. After that, the setters act on the views directly. Progress text
 * updates are posted through a Handler and merged together, and setMessage with a delay cancels
 * the dialog once that time has passed.
 */
package com.realsil.sdk.support.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.realsil.sdk.support.R;

public class RtkProcessDialog extends AlertDialog {
    private ProgressBar progressBar;
    private TextView messageView;
    private TextView progressNumberView;

    private int progress;

    private String progressFormat = "%1d/%2d";

    private int max;
    private boolean indeterminate;
    private CharSequence mMessage;
    private Handler progressHandler, delayHandler;

    public RtkProcessDialog(@NonNull Context context) {
        super(context);
    }

    public RtkProcessDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public RtkProcessDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Created in onCreate, so it runs on the thread that builds the dialog. The label reads
        // the bar's value when the message is handled, so it shows the latest progress even after
        // several quick setProgress calls. "%2d%%" turns 7 into " 7%" and 42 into "42%".
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int progress = progressBar.getProgress();
                progressNumberView.setText(String.format("%2d%%", progress));
            }
        };

        delayHandler = new Handler();

        View view = inflater.inflate(R.layout.rtk_horizontal_progress_dialog, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        messageView = (TextView) view.findViewById(R.id.message);
        progressNumberView = (TextView) view.findViewById(R.id.progress_number);

        // setView must come before super.onCreate, which builds the AlertDialog content from
        // whatever view is set at that point.
        setView(view);

        // A stored max of zero or less is skipped, leaving the layout's own max, while
        // indeterminate is applied every time and is false by default.
        if (max > 0) {
            setMax(max);
        }
        if (progress > 0) {
            setProgress(progress);
        }
        if (mMessage != null) {
            setMessage(mMessage);
        }
        setIndeterminate(indeterminate);

        super.onCreate(savedInstanceState);
    }

    /**
     * True between onStart and onStop.
     */
    private boolean showing;

    @Override
    public void onStart() {
        super.onStart();
        showing = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        showing = false;
    }

    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            this.indeterminate = indeterminate;
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        if (progressBar != null) {
            messageView.setText(message);
        } else {
            this.mMessage = message;
        }
    }

    /**
     * The message is set at once, and after delayMillis the dialog is cancelled, which also fires
     * any cancel listener.
     */
    public void setMessage(CharSequence message, long delayMillis) {
        setMessage(message);

        if (delayHandler == null) {
            // Created here when needed, because this method can be called before onCreate has made
            // delayHandler.
            delayHandler = new Handler();
        }

        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancel();
            }
        }, delayMillis);
    }

    public void setProgress(int progress) {
        // Before onCreate the value is only kept, and onCreate applies it if positive.
        if (progressBar != null) {
            progressBar.setProgress(progress);
            sendProgressUpdate();
        } else {
            this.progress = progress;
        }
    }

    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            sendProgressUpdate();
        } else {
            this.max = max;
        }
    }

    private void sendProgressUpdate() {
        // Only one what-0 message is queued at a time, so a burst of setProgress or setMax calls
        // produces a single label update.
        if(progressHandler != null && !progressHandler.hasMessages(0)){
            progressHandler.sendEmptyMessage(0);
        }
    }
}
