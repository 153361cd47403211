/*
 * Recognizes launcher badge-count broadcasts from a guest app by action and stores the count
 * through ContextHolder.updateTask for the current virtual user. The static map ties each
 * supported action to a BadgeParser. handleIntent looks up that parser, which reads the package,
 * count and class from the extras its subclass names, then fixes relative and "pkg/cls" class
 * names. handleIntent returns true for any intent whose action is in the map and false for all
 * others.
 */
package com.ixtatec.assistant;

import android.content.Intent;
import android.text.TextUtils;

import com.melvabex.sandbox.alt.client.AltClientProcess;

import java.util.HashMap;
import java.util.Map;

public class IntentBlocker {

    /**
     * Filled once in the static block and only read afterwards. Keys are exact action strings, so
     * matching is case-sensitive.
     */
    static Map<String, BadgeParser> handlers = new HashMap<>();

    static {
        handlers.put("org.adw.launcher.counter.SEND", new AdwBadgeHandler());
        handlers.put("com.anddoes.launcher.COUNTER_CHANGED", new AnddoesBadgeHandler());
        handlers.put("android.intent.action.BADGE_COUNT_UPDATE", new AospBadgeHandler());
        handlers.put("com.htc.launcher.action.SET_NOTIFICATION", new HtcNotificationBadgeHandler());
        handlers.put("com.htc.launcher.action.UPDATE_SHORTCUT", new HtcShortcutBadgeHandler());
        handlers.put("com.majeur.launcher.intent.action.UPDATE_BADGE", new MajeurBadgeHandler());
        handlers.put("com.sonyericsson.home.action.UPDATE_BADGE", new SonyEricssonBadgeHandler());
        handlers.put("android.intent.action.APPLICATION_MESSAGE_UPDATE", new ApplicationMessageBadgeHandler());
        handlers.put("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM", new NotificationNumBadgeHandler());
        handlers.put("com.mediatek.action.UNREAD_CHANGED", new MediatekBadgeHandler());
    }

    /**
     * Returns false for a null intent, a null action or an action with no parser. A recognized
     * action returns true after the count is stored.
     */
    public static boolean handleIntent(Intent intent) {

        if (intent == null || intent.getAction() == null) {
            return false;
        }

        BadgeParser parser = handlers.get(intent.getAction());
        if (parser == null) {
            return false;
        }

        BadgerModel model = parser.parseIntent(intent);
        if (model != null) {
            ContextHolder.getInstance().updateTask(AltClientProcess.getVuid(),
                    model.getPackageName(),
                    model.getClassName(), model.getBadgeCount());
        }

        return true;
    }


    /**
     * Subclasses name the extras to read. A null or empty name means the field is left unset:
     * package and class stay null, and the count stays 0.
     */
    public static abstract class BadgeParser {

        public abstract String getPackageNameExtra();

        public abstract String getCountExtra();

        public abstract String getClassNameExtra();

        /**
         * Subclasses return true when the count extra is sent as text rather than as an int.
         */
        public boolean isCountString() {
            return false;
        }

        public BadgerModel parseIntent(Intent intent) {

            BadgerModel model = new BadgerModel();

            String packageNameExtra = getPackageNameExtra();
            if (!TextUtils.isEmpty(packageNameExtra)) {
                model.setPackageName(intent.getStringExtra(packageNameExtra));
            }

            String countExtra = getCountExtra();
            if (!TextUtils.isEmpty(countExtra)) {
                // Text counts are parsed: "5" gives 5, while "new" or "" makes parseInt throw,
                // which is swallowed and leaves the count at 0.
                if (isCountString()) {
                    String countValue = intent.getStringExtra(countExtra);
                    if (countValue != null) {
                        try {
                            model.setBadgeCount(Integer.parseInt(countValue));
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    // A missing int extra reads as 0.
                    model.setBadgeCount(intent.getIntExtra(countExtra, 0));
                }
            }


            String classNameExtra = getClassNameExtra();
            if (!TextUtils.isEmpty(classNameExtra)) {

                model.setClassName(intent.getStringExtra(classNameExtra));
            }

            String pkgName = model.getPackageName();
            String clsName = model.getClassName();
            // A class name starting with '.' is relative to the package. Example: "com.foo" with
            // ".Main" becomes "com.foo.Main".
            if (pkgName != null && clsName != null && clsName.startsWith(".")) {

                model.setClassName(pkgName + clsName);
            } else if ((pkgName == null || pkgName.length() <= 0) && clsName != null) {

                // Reached only when there is no package. The class is split at its first slash,
                // and a class with no slash, or one ending in a slash, is left as is.
                int slashIndex = clsName.indexOf('/');
                if (slashIndex >= 0 && slashIndex + 1 < clsName.length()) {
                    String subPackageName = clsName.substring(0, slashIndex);
                    String subClassName = clsName.substring(slashIndex + 1);

                    // a class name starting with '.' is relative to the package
                    if (subClassName.length() > 0 && subClassName.charAt(0) == '.') {
                        subClassName = subPackageName + subClassName;
                    }

                    model.setPackageName(subPackageName);
                    model.setClassName(subClassName);
                }
            }
            return model;
        }
    }

    /**
     * No package extra, so the package comes only from the slash split of the component string in
     * parseIntent.
     */
    public static class MediatekBadgeHandler extends BadgeParser {

        @Override
        public String getPackageNameExtra() {
            return null;
        }

        @Override
        public String getCountExtra() {
            return "com.mediatek.intent.extra.UNREAD_NUMBER";
        }

        @Override
        public String getClassNameExtra() {
            return "com.mediatek.intent.extra.UNREAD_COMPONENT";
        }
    }

    /**
     * All three fields are read from plainly named extras, with the count as an int.
     */
    public static class NotificationNumBadgeHandler extends BadgeParser {

        @Override
        public String getPackageNameExtra() {
            return "packageName";
        }

        @Override
        public String getCountExtra() {
            return "notificationNum";
        }

        @Override
        public String getClassNameExtra() {
            return "className";
        }
    }


    /**
     * The count arrives as text in the message extra and is parsed, so a non-numeric message
     * leaves 0. The package comes only from splitting the component extra.
     */
    public static class ApplicationMessageBadgeHandler extends BadgeParser {

        @Override
        public String getPackageNameExtra() {
            return null;
        }

        @Override
        public String getCountExtra() {
            return "android.intent.extra.update_application_message_text";
        }

        @Override
        public String getClassNameExtra() {
            return "android.intent.extra.update_application_component_name";
        }

        @Override
        public boolean isCountString() {
            return true;
        }


    }

    /**
     * Reads all three extras, with the count parsed from the message text.
     */
    public static class SonyEricssonBadgeHandler extends BadgeParser {

        @Override
        public String getPackageNameExtra() {
            return "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME";
        }

        @Override
        public String getCountExtra() {
            return "com.sonyericsson.home.intent.extra.badge.MESSAGE";
        }

        @Override
        public String getClassNameExtra() {
            return "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME";
        }

        @Override
        public boolean isCountString() {
            return true;
        }
    }

    public static class MajeurBadgeHandler extends BadgeParser {

        @Override
        public String getPackageNameExtra() {
            return "com.majeur.launcher.intent.extra.BADGE_PACKAGE";
        }

        @Override
        public String getCountExtra() {
            return "com.majeur.launcher.intent.extra.BADGE_COUNT";
        }

        @Override
        public String getClassNameExtra() {
            return "com.majeur.launcher.intent.extra.BADGE_CLASS";
        }
    }

    /**
     * No class extra, so only the package and count reach updateTask and the class stays null.
     */
    public static class HtcShortcutBadgeHandler extends BadgeParser {

        @Override
        public String getPackageNameExtra() {
            return "packagename";
        }

        @Override
        public String getCountExtra() {
            return "count";
        }

        @Override
        public String getClassNameExtra() {
            return null;
        }
    }

    /**
     * No package extra, so the package comes only from splitting the component extra.
     */
    public static class HtcNotificationBadgeHandler extends BadgeParser {

        @Override
        public String getPackageNameExtra() {
            return null;
        }

        @Override
        public String getCountExtra() {
            return "com.htc.launcher.extra.COUNT";
        }

        @Override
        public String getClassNameExtra() {
            return "com.htc.launcher.extra.COMPONENT";
        }
    }

    public static class AospBadgeHandler extends BadgeParser {

        @Override
        public String getPackageNameExtra() {
            return "badge_count_package_name";
        }

        @Override
        public String getCountExtra() {
            return "badge_count";
        }

        @Override
        public String getClassNameExtra() {
            return "badge_count_class_name";
        }
    }

    public static class AnddoesBadgeHandler extends BadgeParser {

        @Override
        public String getPackageNameExtra() {
            return "package";
        }

        @Override
        public String getCountExtra() {
            return "count";
        }

        @Override
        public String getClassNameExtra() {
            return "class";
        }
    }

    /**
     * Like HtcShortcutBadgeHandler, it reads no class, so the class stays null.
     */
    public static class AdwBadgeHandler extends BadgeParser {

        @Override
        public String getPackageNameExtra() {
            return "PNAME";
        }

        @Override
        public String getCountExtra() {
            return "COUNT";
        }

        @Override
        public String getClassNameExtra() {
            return null;
        }
    }


}
