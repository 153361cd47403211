package com.melvabex.sandbox.s.proxy;

import com.melvabex.sandbox.alt.client.AltClient;
import static com.melvabex.sandbox.utilities.SandboxIntents.decodeCallerInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtatec.assistant.UriRedirector;
import com.melvabex.sandbox.b.HostAppIds;
import com.melvabex.sandbox.hook.ActivityManagerHook;
import com.melvabex.sandbox.service.AltActivityManager;
import com.melvabex.sandbox.service.AltPackageManager;
import com.melvabex.sandbox.utilities.MyLog;
import com.melvabex.sandbox.utilities.PackageQuery;
import com.melvabex.sandbox.utilities.SandboxIntents.CallerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Lets the user choose which component handles an activity intent.
 */
public class IntentChooserActivity extends Activity implements
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private PackageManager packageManager;
    private AltPackageManager serviceHelper;
    private AltActivityManager serviceManager;

    private CallerInfo callerIdentity;
    private ChooserAdapter adapter;
    private CheckBox rememberCheckBox;
    private TextView rememberHint;

    /**
     * Copies the launching intent without FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS.
     */
    private Intent cloneIntentWithoutFlags() {
        Intent result = new Intent(getIntent());
        result.setFlags(result.getFlags() & ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return result;
    }

    private Drawable loadIcon(ActivityInfo target) {
        Drawable result = null;
        try {
            Resources targetResources = packageManager.getResourcesForApplication(target.applicationInfo);
            // noinspection deprecation
            result = targetResources.getDrawable(target.getIconResource());
        } catch (Exception e) {
            // Ignored
        }
        if (result == null) {
            // noinspection deprecation
            result = getResources().getDrawable(
                    android.R.drawable.sym_def_app_icon);
        }
        return result;
    }

    /**
     * Starts the intent through the sandbox when isAltChoice is set,
     * otherwise directly.
     */
    private void launchIntent(Intent intent, boolean isAltChoice) {
        if (isAltChoice) {
            serviceManager.startActivityAsUser(IntentChooserActivity.this,
                    callerIdentity.uid, AltClient.Stub.asInterface(callerIdentity.client), callerIdentity.binder, null, intent, null,
                    -1);
        } else {
            try {
                UriRedirector.redirectIntentUris(callerIdentity.uid, this, intent);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Indicates which component has been selected.
     */
    protected void onComponentSelected(ComponentName component) {
    }

    /**
     * Creates an intent filter based on the resolve information
     */
    protected void rememberChoiceAndLaunch(ResolveInfo info, Intent intent,
                                           boolean isFirstTimeUse, boolean isAltChoice) {
        if (isFirstTimeUse) {
            IntentFilter intents = new IntentFilter();
            String action = intent.getAction();
            if (action != null) {
                intents.addAction(action);
            }
            Set<String> categories = intent.getCategories();
            if (categories != null) {
                for (String category : categories) {
                    intents.addCategory(category);
                }
            }
            intents.addCategory(Intent.CATEGORY_DEFAULT);
            int type = info.match & IntentFilter.MATCH_CATEGORY_MASK;
            Uri data = intent.getData();
            if (type == IntentFilter.MATCH_CATEGORY_TYPE) {
                String mimeType = intent.resolveType(this);
                if (mimeType != null) {
                    try {
                        intents.addDataType(mimeType);
                    } catch (IntentFilter.MalformedMimeTypeException e) {
                        MyLog.w("ResolverActivity %s", e);
                        intents = null;
                    }
                }
            }
            if (intents != null && data != null) {
                String scheme = data.getScheme();
                if (scheme != null
                        && (type != IntentFilter.MATCH_CATEGORY_TYPE || (!"file"
                        .equals(scheme) && !"content"
                        .equals(scheme)))) {
                    intents.addDataScheme(data.getScheme());

                    Iterator<IntentFilter.AuthorityEntry> authorities = info.filter.authoritiesIterator();
                    if (authorities != null) {
                        while (authorities.hasNext()) {
                            IntentFilter.AuthorityEntry a = authorities.next();
                            if (a.match(data) >= 0) {
                                int port = a.getPort();
                                intents.addDataAuthority(a.getHost(),
                                        port >= 0 ? Integer.toString(port) : null);
                                break;
                            }
                        }
                    }
                    Iterator<PatternMatcher> paths = info.filter.pathsIterator();
                    if (paths != null) {
                        String path = data.getPath();
                        while (path != null && paths.hasNext()) {
                            PatternMatcher patternMatcher = paths.next();
                            if (patternMatcher.match(path)) {
                                intents.addDataPath(patternMatcher.getPath(),
                                        patternMatcher.getType());
                                break;
                            }
                        }
                    }
                }
            }
            if (intents != null) {
                int size = adapter.items.size();
                ComponentName[] names = new ComponentName[size];
                int maxMatch = 0;
                for (int i = 0; i < size; i++) {
                    ResolveInfo r = adapter.items.get(i).resolveInfo;
                    names[i] = new ComponentName(r.activityInfo.packageName,
                            r.activityInfo.name);
                    if (r.match > maxMatch) {
                        maxMatch = r.match;
                    }
                }
                packageManager.addPreferredActivity(intents, maxMatch, names,
                        intent.getComponent());
            }
        }
        if (intent != null) {
            launchIntent(intent, isAltChoice);
            onComponentSelected(intent.getComponent());
        }
    }

    /**
     * Show a chooser with additional intents, optionally change the title and
     * show a check box to remember the decision
     */
    protected void showChooser(Bundle icicle, Intent intent, CharSequence title,
                               Intent[] initialIntents, List<ResolveInfo> infos,
                               boolean enableRemember) {
        super.onCreate(icicle);
        try {
            callerIdentity = decodeCallerInfo(getIntent());
        } catch (Exception e) {
            MyLog.w("Unable to get caller identity %s", e);
        }
        if (callerIdentity == null) {
            finish();
            return;
        }
        serviceManager = AltActivityManager.getInstance(this);
        serviceHelper = AltActivityManager.getInstance(this).getPackageManager();
        PackageQuery pm = new PackageQuery(this, callerIdentity.uid);
        packageManager = pm;
        intent.setComponent(null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title);
        if (enableRemember) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(HostAppIds.layout.chooserHeader, null);
            builder.setView(view);
            rememberCheckBox = (CheckBox) view.findViewById(HostAppIds.id.rememberCheck);
            rememberCheckBox.setText(HostAppIds.string.rememberChoice);
            rememberCheckBox.setOnCheckedChangeListener(this);
            rememberHint = (TextView) view.findViewById(HostAppIds.id.rememberHint);
            rememberHint.setVisibility(View.GONE);
        }
        adapter = new ChooserAdapter(this, intent, initialIntents, infos);
        int cnt = adapter.getCount();
        if (cnt > 1) {
            builder.setAdapter(adapter, this);
        } else if (cnt == 1) {
            launchIntent(adapter.makeIntent(0), adapter.isAlwaysItem(0));
            finish();
            return;
        } else {
            builder.setMessage(HostAppIds.string.noApplications);
        }
        AlertDialog dialog = builder.show();
        dialog.setOnCancelListener(this);
        dialog.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (rememberHint != null) {
            if (isChecked) {
                rememberHint.setVisibility(View.VISIBLE);
            } else {
                rememberHint.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ResolveInfo info = adapter.getResolveInfo(which);
        Intent intent = adapter.makeIntent(which);
        Boolean isAltChoice = adapter.isAlwaysItem(which);
        rememberChoiceAndLaunch(info, intent, (rememberCheckBox != null)
                && rememberCheckBox.isChecked(), isAltChoice);
        finish();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle icicle) {
        showChooser(icicle, cloneIntentWithoutFlags(), getResources().getText(
                HostAppIds.string.chooserTitle), null, null, true);
    }

    /**
     * An adapter for holding options to choose from
     */
    private final class ChooserAdapter extends BaseAdapter {
        private final Intent baseIntent;
        private final LayoutInflater inflater;
        private List<ResolveTarget> items;

        /**
         * Create a new instance
         */
        public ChooserAdapter(Context context, Intent intent,
                              Intent[] initialIntents, List<ResolveInfo> infos) {
            baseIntent = new Intent(intent);
            baseIntent.setComponent(null);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (infos == null) {
                int flags = PackageManager.MATCH_DEFAULT_ONLY;
                if (rememberCheckBox != null) {
                    flags |= PackageManager.GET_RESOLVED_FILTER;
                }
                infos = packageManager.queryIntentActivities(intent, flags);
            }
            if (infos != null) {
                int cnt = infos.size();
                if (cnt > 0) {
                    ResolveInfo info0 = infos.get(0);
                    for (int i = 1; i < cnt; i++) {
                        ResolveInfo info = infos.get(i);
                        if (info0.priority != info.priority
                                || info0.isDefault != info.isDefault) {
                            while (i < cnt) {
                                infos.remove(i);
                                cnt--;
                            }
                        }
                    }
                    if (cnt > 1) {
                        Collections.sort(infos, new ResolveInfo.DisplayNameComparator(packageManager));
                    }
                    items = new ArrayList<>();
                    if (initialIntents != null) {
                        for (int i = 0; i < initialIntents.length; i++) {
                            Intent target = initialIntents[i];
                            if (target != null) {
                                ActivityInfo ai = target.resolveActivityInfo(
                                        packageManager, 0);
                                if (ai == null) {
                                    MyLog.w("No activity found for %s", target);
                                    continue;
                                }
                                ResolveInfo ri = new ResolveInfo();
                                ri.activityInfo = ai;
                                if (target instanceof LabeledIntent) {
                                    LabeledIntent labeled = (LabeledIntent) target;
                                    ri.resolvePackageName = labeled.getSourcePackage();
                                    ri.labelRes = labeled.getLabelResource();
                                    ri.nonLocalizedLabel = labeled.getNonLocalizedLabel();
                                    ri.icon = labeled.getIconResource();
                                }
                                items.add(new ResolveTarget(ri,
                                        ri.loadLabel(packageManager), null, target,
                                        false));
                            }
                        }
                    }
                    // Group consecutive entries that share a label
                    int groupStart = 0;
                    ResolveInfo groupInfo = infos.get(0);
                    CharSequence groupLabel = groupInfo.loadLabel(packageManager);
                    for (int i = 1; i < cnt; i++) {
                        if (groupLabel == null) {
                            groupLabel = groupInfo.activityInfo.packageName;
                        }
                        ResolveInfo currentInfo = infos.get(i);
                        CharSequence currentLabel = currentInfo.loadLabel(packageManager);
                        if (currentLabel == null) {
                            currentLabel = currentInfo.activityInfo.packageName;
                        }
                        if (!currentLabel.equals(groupLabel)) {
                            addLabelGroup(infos, groupStart, i - 1, groupInfo, groupLabel);
                            groupStart = i;
                            groupInfo = currentInfo;
                            groupLabel = currentLabel;
                        }
                    }
                    addLabelGroup(infos, groupStart, cnt - 1, groupInfo, groupLabel);
                }
            }
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    ResolveTarget target = items.get(i);
                    String pn = target.resolveInfo.activityInfo.applicationInfo.packageName;
                    if (pn.equals(getPackageName()) && target.resolveInfo.activityInfo.targetActivity != null
                            && target.resolveInfo.activityInfo.targetActivity.contains("ShareProxyActivity")) {
                        items.remove(i);
                        i--;
                        continue;
                    }

                    if (serviceHelper.isHiddenPackage(callerIdentity.uid, pn)) {
                        target.pinned = true;
                    } else if (serviceHelper.isPackageSandboxed(callerIdentity.uid, pn)) {
                        items.add(i, new ResolveTarget(target.resolveInfo,
                                target.label, target.extraLabel, target.intent, true));
                        i++;
                        if (target.resolveInfo != null && target.resolveInfo.activityInfo != null
                                && !target.resolveInfo.activityInfo.exported) {
                            items.remove(i);
                            i--;
                        }
                    }
                }
            }
        }

        /**
         * Add a label group
         */
        private void addLabelGroup(List<ResolveInfo> infos, int start, int end, ResolveInfo ri,
                                   CharSequence label) {
            if (end - start + 1 == 1) {
                items.add(new ResolveTarget(ri, label, null, null, false));
            } else {
                boolean needAppLabels = false;
                CharSequence appLabel = ri.activityInfo.applicationInfo.loadLabel(packageManager);
                if (appLabel == null) {
                    needAppLabels = true;
                } else {
                    HashSet<CharSequence> labels = new HashSet<>();
                    labels.add(appLabel);
                    for (int i = start + 1; i <= end; i++) {
                        ResolveInfo r = infos.get(i);
                        appLabel = r.activityInfo.applicationInfo.loadLabel(packageManager);
                        if (appLabel == null || labels.contains(appLabel)) {
                            needAppLabels = true;
                            break;
                        }
                        labels.add(appLabel);
                    }
                    labels.clear();
                }

                for (int i = start; i <= end; i++) {
                    ri = infos.get(i);
                    if (needAppLabels) {
                        items.add(new ResolveTarget(ri, label, ri.activityInfo.packageName, null,
                                false));
                    } else {
                        items.add(new ResolveTarget(ri, label, ri.activityInfo.applicationInfo
                                .loadLabel(packageManager), null, false));
                    }
                }
            }
        }

        /**
         * Get the resolve information for an entry
         */
        public ResolveInfo getResolveInfo(int index) {
            return items == null ? null : items.get(index).resolveInfo;
        }

        /**
         * Check if this is an alternate choice
         */
        public boolean isAlwaysItem(int index) {
            return items == null ? false : items.get(index).pinned;
        }

        /**
         * Create the intent for an option
         */
        public Intent makeIntent(int index) {
            if (items == null) {
                return null;
            }
            ResolveTarget target = items.get(index);
            Intent itemIntent = new Intent(target.intent != null ? target.intent : baseIntent);
            itemIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            ActivityInfo ai = target.resolveInfo.activityInfo;
            itemIntent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
            return itemIntent;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private final void bindView(View view, ResolveTarget target) {
            TextView text = (TextView) view.findViewById(HostAppIds.id.title);
            TextView text2 = (TextView) view.findViewById(HostAppIds.id.subtitle);
            ImageView icon = (ImageView) view.findViewById(HostAppIds.id.icon);
            text.setText(target.getDisplayLabel());
            if (target.extraLabel != null) {
                text2.setVisibility(View.VISIBLE);
                text2.setText(target.extraLabel);
            } else {
                text2.setVisibility(View.GONE);
            }
            if (target.icon == null) {
                target.icon = loadIcon(target.resolveInfo.activityInfo);
            }
            icon.setImageDrawable(target.icon);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = inflater.inflate(HostAppIds.layout.chooserItem, parent,
                        false);
            } else {
                view = convertView;
            }
            bindView(view, items.get(position));
            return view;
        }
    }

    /**
     * Used to put ResolveInfo objects in a list with additional information.
     */
    private final class ResolveTarget {
        ResolveInfo resolveInfo;
        CharSequence label;
        CharSequence extraLabel;
        Drawable icon;
        Intent intent;
        boolean pinned;

        ResolveTarget(ResolveInfo resolveInfo, CharSequence label,
                      CharSequence extraLabel, Intent intent, boolean pinned) {
            this.resolveInfo = resolveInfo;
            this.label = label;
            this.extraLabel = extraLabel;
            this.intent = intent;
            this.pinned = pinned;
        }

        public CharSequence getDisplayLabel() {
            return pinned ? String.format("%s%s", label,
                    ActivityManagerHook.TITLE_SUFFIX) : label;
        }
    }

}
