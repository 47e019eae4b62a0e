/*
 * Builds a window without a frame title from the common_dialog layout and looks up its four views
 * once in the constructor; the setters then fill them. Both buttons go through setButton, which
 * wraps the caller's listener.
 */
package com.huawei.optimizer.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.optimizer.common.Res;

/**
 * A dialog with a title, a message and OK and cancel buttons. A button closes the dialog, then
 * calls its listener.
 */
public class CommonDialog extends Dialog {
    private TextView mTitle;
    private TextView mMessage;
    private Button mOkBtn;
    private Button mCancelBtn;

    public CommonDialog(Context context) {
        super(context);
        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been added; with the frame title gone, the layout's own title view is
        // the only one.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.layout.common_dialog);
        mTitle = (TextView) findViewById(Res.id.title);
        mMessage = (TextView) findViewById(Res.id.message);
        mOkBtn = (Button) findViewById(Res.id.ok_btn);
        mCancelBtn = (Button) findViewById(Res.id.cancel_btn);
    }

    /**
     * Overrides Dialog.setTitle so the text lands in the layout's title view rather than in the
     * window title, which is turned off.
     */
    @Override
    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    public void setMessage(CharSequence message) {
        mMessage.setText(message);
    }

    public void setOkBtn(int textId, View.OnClickListener listener) {
        setButton(mOkBtn, textId, listener);
    }

    public void setCancelBtn(int textId, View.OnClickListener listener) {
        setButton(mCancelBtn, textId, listener);
    }

    private void setButton(Button button, int textId, final View.OnClickListener listener) {
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the listener runs after the dialog has closed; with a
                // null listener the button still closes it.
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
