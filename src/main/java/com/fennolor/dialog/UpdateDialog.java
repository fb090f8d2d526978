/*
 * A modal dialog that prompts for an app version update. The system calls onCreate on the first
 * show(), and onCreate calls init to inflate the layout, size the window and look up the text
 * views. The setters write into those views, so call them only after the dialog has been shown or
 * created; before that the fields are null. A click on the update view goes to the GeneraListener,
 * and the cancel view closes the dialog.
 */
package com.fennolor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fennolor.musiclight.R;

public class UpdateDialog extends Dialog {
    private TextView versionTV;
    private TextView updateContetTV;
    private TextView generalUpdateTV;
    private TextView progressTV;
    private TextView cancelTV;
    /**
     * Kept for init, which uses it to inflate the layout and read the screen metrics.
     */
    private Context context;
    /**
     * Can be null; a click on the update view then does nothing.
     */
    private GeneraListener generaListener;

    public UpdateDialog(@NonNull Context context) {
        // The two-argument form lets a caller pick another theme instead of this default style.
        super(context, R.style.MyDialogStyle);
        this.context = context;
    }

    public UpdateDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    protected UpdateDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views exist only after this runs, which is why every setter depends on show() or
        // create() having been called first.
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_version_update, null);
        setContentView(view);
        // The dialog starts non-cancelable, so back presses and outside taps do nothing until
        // setForceUpdate passes a value other than 1.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸

        // For a 1080x1920 screen this gives a width of 972 and a height of 960; the cast truncates
        // any fraction.
        lp.width = (int) (d.widthPixels * 0.9); // 宽度为屏幕宽度的0.9
        lp.height = (int) (d.heightPixels * 0.5); // 高度为屏幕高度的0.5

        Log.d("aaa", "widht : " + view.getWidth());
        Log.d("aaa", "heigth : " + view.getHeight());
        // The size changes made to lp apply to the window only once they are set back here.
        dialogWindow.setAttributes(lp);

        versionTV = (TextView) findViewById(R.id.version_id);
        updateContetTV = (TextView) findViewById(R.id.update_content_tv);
        generalUpdateTV = (TextView) findViewById(R.id.general_update_tv);
        cancelTV = (TextView) findViewById(R.id.cencel_tv);
        progressTV = (TextView) findViewById(R.id.progress_tv);
        // This click does not dismiss the dialog; the listener decides whether to close it.
        generalUpdateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (generaListener != null) {
                    generaListener.onClick();
                }
            }
        });
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * 设置下载进度
     */
    public void setProgressTV(String progress) {
        // Throws NullPointerException if called before onCreate, because progressTV is still null.
        progressTV.setText(progress);
    }

    /**
     * 点击立即更新回调
     */
    public void setGeneraListener(GeneraListener generaListener) {
        this.generaListener = generaListener;
    }

    /**
     * 点击更新回调
     */
    public interface GeneraListener {
        void onClick();
    }

    /**
     * 设置版本名称
     */
    public void setVersionTV(String content) {
        // A null argument is shown as empty text, not as the string "null".
        versionTV.setText(content == null ? "" : content);
    }

    /**
     * 获取版本名称
     */
    public TextView getVersionTV() {
        return versionTV;
    }

    /**
     * 获取版本更新内容
     */
    public TextView getUpdateContetTV() {
        return updateContetTV;
    }

    /**
     * 设置版本更新内容
     */
    public void setUpdateContetTV(String content) {
        updateContetTV.setText(content == null ? "" : content);
    }

    /**
     * 获取立即更新 button
     */
    public TextView getGeneralUpdateTV() {
        return generalUpdateTV;
    }

    /**
     * 设置立即更新 button 的文字
     */
    public void setGeneralUpdateTV(String content) {
        generalUpdateTV.setText(content == null ? "" : content);
    }

    /**
     * 设置是否强制更新
     */
    public void setForceUpdate(int forceUpdate) {
        // Only the value 1 locks the dialog and hides the cancel view; 0 or any other number makes
        // it cancelable and shows the cancel view.
        if (forceUpdate == 1) {
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            cancelTV.setVisibility(View.GONE);
        } else {
            setCanceledOnTouchOutside(true);
            setCancelable(true);
            cancelTV.setVisibility(View.VISIBLE);
        }
    }
}
