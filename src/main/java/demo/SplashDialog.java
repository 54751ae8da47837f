/*
 * Builds a full-screen loading dialog in code: a black FrameLayout with a vertical column of tips
 * text over percent text, pinned to the bottom. The public setters change the colours, text and
 * visibility of those two views or the background, and dismissSplash hides the dialog. As Android
 * view calls, they belong on the UI thread.
 */
package demo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen loading screen shown over the game at start: a tips text and a percent text on a
 * coloured background. Its views are built in code.
 */
public class SplashDialog extends Dialog {
    final FrameLayout mRoot;
    final TextView mTipsView;
    final TextView mPercentView;

    public SplashDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Not cancelable, so the back key does not close it; it closes through dismissSplash.
        setCancelable(false);
        mRoot = new FrameLayout(context);
        mRoot.setBackgroundColor(Color.BLACK);
        mTipsView = new TextView(context);
        mTipsView.setGravity(Gravity.CENTER_HORIZONTAL);
        mPercentView = new TextView(context);
        mPercentView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(mTipsView);
        texts.addView(mPercentView);
        // Full width and content height, pinned to the bottom edge.
        mRoot.addView(texts, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // White by default so the text shows on the black background; both texts always share one
        // colour.
        setFontColor(Color.WHITE);
        setContentView(mRoot);
    }

    public void dismissSplash() {
        dismiss();
    }

    public void setFontColor(int color) {
        mTipsView.setTextColor(color);
        mPercentView.setTextColor(color);
    }

    public void showTips(String tips) {
        mTipsView.setText(tips);
    }

    public void setBackgroundColor(int color) {
        mRoot.setBackgroundColor(color);
    }

    public void setPercent(int percent) {
        // No clamping: 42 shows "42%" and 150 shows "150%".
        mPercentView.setText(percent + "%");
    }

    public void showTextInfo(boolean show) {
        // GONE also frees the views' space, and both texts always switch together.
        int visibility = show ? View.VISIBLE : View.GONE;
        mTipsView.setVisibility(visibility);
        mPercentView.setVisibility(visibility);
    }
}
