/*
 * Loading dialog in the custom progress style whose only adjustable part is its message text, set
 * by resource id or by string after construction.
 */
package com.drarano.mydlink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.drarano.mydlink.R;

/**
 * 
 * 耗时操作时的等待动画和提示消息
 * <p>
 * 
 */
public class CustomProgressDialog extends Dialog {
    
    private TextView message;
    
    private Context mContext;

    public CustomProgressDialog(Context context) {
        this(context, R.layout.loading_dialog_view);
    }

    private CustomProgressDialog(Context context, int layout) {
        super(context, R.style.custom_loading_progress_dialog);
        mContext = context;
        setContentView(R.layout.loading_dialog_view);
        message = (TextView) findViewById(R.id.loading_progress_text);
    }

    public void setMessage(int text) {
        // The int overload passes a resource id straight to TextView.setText, which resolves it;
        // an id that is not a string resource throws Resources.NotFoundException.
        message.setText(text);
    }
    
    public void setMessage(String text) {
        message.setText(text);
    }

}
