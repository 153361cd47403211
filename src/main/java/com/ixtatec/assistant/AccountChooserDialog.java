/*
 * Shows a centred, title-less dialog that lists account names and ends with an "add account" row.
 * The constructor copies the given names, sizes the window and wires the list, and AccountAdapter
 * renders that copy. The listener is read only when a click happens, so setAccountSelectListener
 * may be called after construction. A row tap reports the name and then dismisses; the footer
 * dismisses first and then asks for a new account.
 */
package com.ixtatec.assistant;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AccountChooserDialog extends Dialog {

    /**
     * The dialog's own copy of the names. The adapter and the click handler read only this list,
     * so later changes to the caller's list do not show up.
     */
    private List<String> accounts = new ArrayList<>();

    private AccountSelectListener listener;

    public AccountChooserDialog(@NonNull Context context, final List<String> accountNames) {
        super(context, R.style.account_dialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(getContext(), R.layout.dialog_account_chooser, null);
        setContentView(view);

        // Tapping outside or pressing back closes the dialog without calling the listener.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        Window window = getWindow();
        window.setWindowAnimations(R.style.dialog_anim);
        window.setGravity(Gravity.CENTER);
        double widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        double heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        WindowManager.LayoutParams lp = window.getAttributes();
        // The width is 83% of the screen width, truncated: a 1080-pixel-wide screen gives (int)
        // 896.4 = 896 pixels.
        lp.width = (int) (widthPixels * 0.83);
        window.setAttributes(lp);

        // A null list leaves the dialog with only the footer row.
        if (accountNames != null)
            accounts.addAll(accountNames);

        ListView lv_account = (ListView) view.findViewById(R.id.lv_account);
        View footerView = LayoutInflater.from(getContext()).inflate(R.layout.item_add_account, null);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onAddAccount();
                }
            }
        });
        // The footer is added before setAdapter, which older ListView versions require for header
        // and footer views.
        lv_account.addFooterView(footerView);
        lv_account.setAdapter(new AccountAdapter());
        lv_account.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The lookup uses the displayed copy rather than the caller's list. The item id equals
                    // the position, given by getItemId. Nothing happens if no listener is set, and
                    // the dialog stays open.
                    listener.onAccountSelected(accounts.get((int)id));
                    dismiss();
                }
            }
        });
    }

    public void setAccountSelectListener(AccountSelectListener listener) {
        this.listener = listener;
    }

    public interface AccountSelectListener {
        void onAccountSelected(String account);
        void onAddAccount();
    }

    private class AccountAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public AccountAdapter() {
            inflater = LayoutInflater.from(AccountChooserDialog.this.getContext());
        }

        /**
         * Positions come from the ListView and, for account rows, stay within 0..getCount()-1.
         */
        public String getAccount(int position) {
            return accounts.get(position);
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return getAccount(position);
        }

        @Override
        public long getItemId(int position) {
            // The click handler uses this id as the index into accounts.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder kept in the view's tag, so findViewById runs once
            // per inflated row.
            if (view == null) {
                view = inflater.inflate(R.layout.item_account, null);
                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.tv_account);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.label.setText(getAccount(position));

            return view;
        }
    }

    /**
     * Caches the label view of one row.
     */
    public final class ViewHolder {
        public TextView label;
    }
}
