/*
 * Keeps media-store traffic on redirected file paths for a content provider proxy. For inserts
 * into the audio, video or image media tables, the DATA value is passed through
 * NativeUtils.resolvePath. For queries, the returned cursors are wrapped so that each read of the
 * DATA column goes through NativeUtils.redirectMediaPath. installHooks picks the wrapper by API
 * level, because CrossProcessCursorWrapper exists only from API 15. Each hook first runs a shared
 * firstArgHook on the arguments and then defers to the base MethodHook.
 */
package com.melvabex.sandbox.hook;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;
import android.os.IInterface;
import android.provider.MediaStore;

import com.melvabex.sandbox.NativeUtils;
import com.melvabex.sandbox.utilities.MyLog;

import java.lang.reflect.Method;

public class ContentProviderHook2 extends ContentProviderHook {

    public ContentProviderHook2(Context context, IInterface origin) {
        super(context, origin);
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void installHooks() {
        // The parent's hooks are registered first. The query and insert entries put below come
        // afterwards, so they are the ones left under those keys.
        super.installHooks();
        if (Build.VERSION.SDK_INT>=15){
            methodHooks.put("query", new QueryHook());
        }else {
            methodHooks.put("query", new LegacyQueryHook());
        }
        methodHooks.put("insert", new MediaInsertHook());
    }

    private static class MediaInsertHook extends MethodHook{
        /**
         * Delegate that beforeInvoke calls first. Its boolean result is ignored, so it can only
         * act by changing args in place.
         */
        MethodHook hook=MethodHook.firstArgHook();
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            hook.beforeInvoke(receiver, method, args, context);
            if (args!=null&&args.length>0){
                // The first Uri and the first ContentValues are found by type anywhere in args, so
                // the parameter layout does not matter. Both must be present (index >= 0) or
                // nothing is rewritten.
                int uriIdx=BinderHookHandler.indexOfInstance(args, Uri.class, 0);
                int valuesIdx=BinderHookHandler.indexOfInstance(args, ContentValues.class, 0);
                if (uriIdx>=0&&valuesIdx>=0){
                    Uri target= (Uri) args[uriIdx];
                    ContentValues values= (ContentValues) args[valuesIdx];
                    //修改文件路径
                    if (MediaStore.Audio.Media.INTERNAL_CONTENT_URI.equals(target)
                            ||MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(target)
                            ||MediaStore.Video.Media.INTERNAL_CONTENT_URI.equals(target)
                            ||MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(target)
                            ||MediaStore.Images.Media.INTERNAL_CONTENT_URI.equals(target)
                            ||MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(target)){
                        // Only a String DATA value is rewritten; a missing key gives null and is
                        // skipped.
                        Object data=values.get(MediaStore.MediaColumns.DATA);
                        if (data instanceof String){
                            String newPath= NativeUtils.resolvePath((String) data);
                            // This is a reference comparison: if resolvePath returns the same
                            // instance, or null, the original value stays. The log line still
                            // runs, and may print null.
                            if (newPath!=null&&newPath!=data){
                                values.put(MediaStore.MediaColumns.DATA, newPath);
                            }
                            MyLog.i("redirected path=%s", newPath);
                        }
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, context);
        }
    }

    private static class QueryHook extends MethodHook{
        MethodHook hook=MethodHook.firstArgHook();
        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context context) {
            // Any Cursor result is wrapped; other results, including null, are returned unchanged.
            return result instanceof Cursor?new RedirectCrossProcessCursor((Cursor) result):result;
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            hook.beforeInvoke(receiver, method, args, context);
            return super.beforeInvoke(receiver, method, args, context);
        }
    }

    private static class LegacyQueryHook extends MethodHook{
        MethodHook hook=MethodHook.firstArgHook();
        @Override
        protected Object afterInvoke(Object receiver, Method method, Object[] args, Object result, Context context) {
            return result instanceof Cursor?new RedirectCursor((Cursor) result):result;
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, Context context) {
            hook.beforeInvoke(receiver, method, args, context);
            return super.beforeInvoke(receiver, method, args, context);
        }
    }

    @TargetApi(15)
    private static class RedirectCrossProcessCursor extends CrossProcessCursorWrapper{

        /**
         * Index of the DATA column, looked up once. It is -1 when the cursor has no such column,
         * and the columnIndex >= 0 checks then turn every override into plain pass-through.
         */
        private int dataColumn;
        public RedirectCrossProcessCursor(Cursor cursor) {
            super(cursor);
            dataColumn=cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        }

        @Override
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
            // Overridden because the wrapper's inherited copy delegates straight to the wrapped
            // cursor, which would bypass getString and hand out the unredirected path.
            if (columnIndex>=0&&columnIndex==this.dataColumn&&buffer!=null){
                // This calls this class's getString, so the chars copied are the redirected path.
                // A null value falls through to the wrapped cursor's own copy.
                String value=getString(columnIndex);
                if (value!=null){
                    char[] array=value.toCharArray();
                    // The buffer's array is replaced when missing or shorter than the path;
                    // otherwise the whole path is copied into it.
                    if (buffer.data==null||buffer.data.length<array.length){
                        buffer.data=array;
                    }else {
                        System.arraycopy(array, 0, buffer.data, 0, array.length);
                    }
                    // Example: a 20-char path copied into a 64-char buffer fills slots 0 to 19 and
                    // sets sizeCopied to 20; the later slots keep their old chars.
                    buffer.sizeCopied=array.length;
                    return;
                }
            }
            super.copyStringToBuffer(columnIndex, buffer);
        }

        @Override
        public String getString(int columnIndex) {
            if (columnIndex>=0&&columnIndex==this.dataColumn){
                String path=super.getString(columnIndex);
                // Each read of DATA is translated again; nothing is cached per row.
                String newPath=NativeUtils.redirectMediaPath(path);
                MyLog.i("redirected path=%s", newPath);
                return newPath;
            }
            return super.getString(columnIndex);
        }
    }

    /**
     * Same DATA-column redirect as RedirectCrossProcessCursor, over a plain CursorWrapper, for
     * releases below API 15.
     */
    private static class RedirectCursor extends CursorWrapper{

        private int dataColumn;
        public RedirectCursor(Cursor cursor) {
            super(cursor);
            dataColumn=cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        }

        @Override
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
            if (columnIndex>=0&&columnIndex==this.dataColumn&&buffer!=null){
                String value=getString(columnIndex);
                if (value!=null){
                    char[] array=value.toCharArray();
                    // As above, the buffer's array is swapped for the path when it is missing or
                    // too short.
                    if (buffer.data==null||buffer.data.length<array.length){
                        buffer.data=array;
                    }else {
                        System.arraycopy(array, 0, buffer.data, 0, array.length);
                    }
                    buffer.sizeCopied=array.length;
                    return;
                }
            }
            super.copyStringToBuffer(columnIndex, buffer);
        }

        @Override
        public String getString(int columnIndex) {
            if (columnIndex>=0&&columnIndex==this.dataColumn){
                String path=super.getString(columnIndex);
                String newPath=NativeUtils.redirectMediaPath(path);
                MyLog.i("redirected path=%s", newPath);
                return newPath;
            }
            return super.getString(columnIndex);
        }
    }
}
