/*
 * Shows a toast with a custom layout that holds a main line and an optional subtitle, placed at
 * the bottom for the short duration. Every showText overload funnels into the two-argument form,
 * which posts to the main looper so it can be called from any thread. The posted task builds the
 * toast with makeToast using the application instance.
 */
package com.ixtatec.assistant.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtatec.assistant.sdk.BoxApplication;
import com.ixtatec.assistant.sdk.R;

public class GameToast extends Toast {

    public GameToast(Context context) {
        super(context);
    }

    public static void showText(int resId) {
        showText(BoxApplication.getInstance().getResources().getString(resId), null);
    }

    public static void showText(@NonNull final CharSequence text) {
        showText(text, null);
    }

    public static void showText(@NonNull final CharSequence text, final String subtitle) {
        // The toast is built inside the posted Runnable, so inflation and show both run on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                makeToast(BoxApplication.getInstance(), text, subtitle, Toast.LENGTH_SHORT, Gravity.BOTTOM).show();
            }
        });
    }

    @TargetApi(7)
    private static GameToast makeToast(Context context, CharSequence text, CharSequence subtitle, int duration, int gravity) {
        GameToast toast = new GameToast(context);
        toast.setGravity(gravity, 0, 0);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.game_toast_layout, null);
        TextView toastTextView = (TextView) view.findViewById(R.id.toast_one);
        toastTextView.setText(text);
        TextView toastTextView2 = (TextView) view.findViewById(R.id.toast_two);
        // A null or empty subtitle hides the second line with GONE so it takes no space.
        if (!TextUtils.isEmpty(subtitle)) {
            toastTextView2.setText(subtitle);
            toastTextView2.setVisibility(View.VISIBLE);
        } else
            toastTextView2.setVisibility(View.GONE);

        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
