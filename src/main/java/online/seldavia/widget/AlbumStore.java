package online.seldavia.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 本机相册(SAF 目录树)的持久化 + 图片枚举 + 随机洗牌轮播。
 *
 * 持久化记录:tree_uri(用户选的相册目录)、order(当前随机序列)、pos(游标)、last(当前图)。
 */
final class AlbumStore {
    private static final String FILE = "yujin_album";
    private static final String K_TREE = "tree_uri";   // 用户选的目录树 URI
    private static final String K_ORDER = "order";     // 当前随机序列(SEP 分隔的 docId)
    private static final String K_POS = "pos";         // 游标 int
    private static final String K_LAST = "last";       // 当前图 docId

    private static final String SEP = "\u0001";

    private static final Random RANDOM = new Random();

    private AlbumStore() {
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static Uri tree(Context context) {
        String value = sp(context).getString(K_TREE, "");
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return Uri.parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean isEnabled(Context context) {
        return tree(context) != null;
    }

    static void setTree(Context context, Uri treeUri) {
        if (treeUri == null) {
            return;
        }
        try {
            context.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
            // 已授权过 / 部分提供器不支持持久化授权:不阻断使用
        }
        sp(context).edit()
                .putString(K_TREE, treeUri.toString())
                .remove(K_ORDER)
                .remove(K_POS)
                .remove(K_LAST)
                .apply();
    }

    static void reset(Context context) {
        sp(context).edit().clear().apply();
    }

    static boolean hasPermission(Context context) {
        Uri tree = tree(context);
        if (tree == null) {
            return false;
        }
        try {
            for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
                if (permission.isReadPermission() && tree.equals(permission.getUri())) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** 枚举相册目录下的图片 docId(仅一层;image/* 且非隐藏文件)。 */
    static List<String> docIds(Context context) {
        List<String> ids = new ArrayList<>();
        Uri tree = tree(context);
        if (tree == null) {
            return ids;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri children;
        try {
            children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        } catch (Exception e) {
            return ids;
        }
        String[] projection = new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME
        };
        Cursor cursor = null;
        try {
            cursor = resolver.query(children, projection, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String mime = cursor.getString(1);
                    String name = cursor.getString(2);
                    if (mime == null || !mime.startsWith("image/")) {
                        continue;
                    }
                    if (name != null && name.startsWith(".")) {
                        continue;
                    }
                    String id = cursor.getString(0);
                    if (id != null && !id.isEmpty()) {
                        ids.add(id);
                    }
                }
            }
        } catch (Exception ignored) {
            ids.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    static int count(Context context) {
        return docIds(context).size();
    }

    /** 当前图的 content:// document URI;没有当前图或图已不在相册里返回 null。 */
    static String currentImage(Context context) {
        Uri tree = tree(context);
        if (tree == null || !hasPermission(context)) {
            return null;
        }
        SharedPreferences store = sp(context);
        String last = store.getString(K_LAST, "");
        if (last.isEmpty()) {
            return null;
        }
        // 相册里图还在才返回(被删了就当没有)
        List<String> ids = docIds(context);
        if (!ids.contains(last)) {
            return null;
        }
        try {
            return DocumentsContract.buildDocumentUriUsingTree(tree, last).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** 轮播前进一格:返回下一张图的 content:// document URI;走完一轮重新洗牌。 */
    static String nextImage(Context context) {
        Uri tree = tree(context);
        if (tree == null || !hasPermission(context)) {
            return null;
        }
        List<String> ids = docIds(context);
        if (ids.isEmpty()) {
            return null;
        }
        SharedPreferences store = sp(context);
        String last = store.getString(K_LAST, "");
        List<String> order = split(store.getString(K_ORDER, ""));
        List<String> sortedIds = new ArrayList<>(ids);
        Collections.sort(sortedIds);
        List<String> sortedOrder = new ArrayList<>(order);
        Collections.sort(sortedOrder);
        int pos;
        if (!sortedOrder.equals(sortedIds)) {
            // 相册集合变了(增删)就重新洗牌,当前图尽量不紧接着重复
            order = new ArrayList<>(ids);
            Collections.shuffle(order, RANDOM);
            if (order.size() > 1 && order.get(0).equals(last)) {
                Collections.swap(order, 0, 1 + RANDOM.nextInt(order.size() - 1));
            }
            pos = 0;
        } else {
            pos = store.getInt(K_POS, -1) + 1;
            if (pos >= order.size()) {
                // 走完一整轮重新洗牌,上一张不排在开头
                Collections.shuffle(order, RANDOM);
                if (order.size() > 1 && order.get(0).equals(last)) {
                    Collections.swap(order, 0, 1 + RANDOM.nextInt(order.size() - 1));
                }
                pos = 0;
            }
        }
        String next = order.get(pos);
        store.edit()
                .putString(K_ORDER, join(order))
                .putInt(K_POS, pos)
                .putString(K_LAST, next)
                .apply();
        try {
            return DocumentsContract.buildDocumentUriUsingTree(tree, next).toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static List<String> split(String packed) {
        List<String> result = new ArrayList<>();
        if (packed == null || packed.isEmpty()) {
            return result;
        }
        for (String part : packed.split(SEP)) {
            if (!part.isEmpty()) {
                result.add(part);
            }
        }
        return result;
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(SEP);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }
}
