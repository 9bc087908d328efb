/*
 * Settings screen that reads and changes the widget's stored preferences: the content type, photos
 * imported by hand, and an optional album folder used as the photo source. Slow work (manual
 * refresh, photo import, album counting) goes to a single-thread executor, so those jobs run one
 * at a time in the order they are queued, and each posts its UI update back with runOnUiThread.
 * Every action that changes the photo source clears the current photo in WidgetPrefs before asking
 * WidgetUpdater to render, so the widget picks a new one. Results from both pickers come back
 * through onActivityResult, told apart by request code. bindCache repaints the cached item on
 * create, on resume and after loads.
 */
package online.seldavia.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设置页：切接口（三类型）、手动拉新、加/清图片、相册模式、检查升级。
 */
public class SettingsActivity extends Activity {

	/**
	 * These request codes route each picker result to its branch in onActivityResult; they only
	 * need to differ from each other.
	 */
	private static final int REQ_PICK_PHOTOS = 3301;
	private static final int REQ_PICK_TREE = 3302;

	private RadioGroup typeGroup;
	private TextView apiStatus, apiTitle, apiMeta, photoCount, albumStatus;
	/**
	 * Set and cleared only on the UI thread, so a second tap while a manual refresh is running is
	 * ignored.
	 */
	private boolean busy;

	/**
	 * One worker thread keeps imports, refreshes and album counts from running at the same time.
	 */
	private final ExecutorService exec = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_settings);

		typeGroup = findViewById(R.id.type_group);
		apiStatus = findViewById(R.id.api_status);
		apiTitle = findViewById(R.id.api_title);
		apiMeta = findViewById(R.id.api_meta);
		photoCount = findViewById(R.id.photo_count);
		albumStatus = findViewById(R.id.album_status);

		// 接口类型（随机/直拍/ins）
		typeGroup.check(typeToId(WidgetPrefs.getType(this)));
		// The listener is attached after the initial check(), so restoring the saved type does not
		// fire it and wipe the cache.
		typeGroup.setOnCheckedChangeListener((g, id) -> {
			String t = idToType(id);
			if (t.equals(WidgetPrefs.getType(this))) return; // 类型没变就不动
			WidgetPrefs.setType(this, t);
			WidgetPrefs.clearPayload(this);     // 别把上个类型的缓存挂着
			WidgetPrefs.clearCurrentPhoto(this);
			apiStatus.setText(R.string.api_loading);
			// bindCache runs only in the completion callback, so the screen shows the new type's
			// data and not the state that was just cleared.
			WidgetUpdater.reloadAsync(this, () -> {
				bindCache();
				Toast.makeText(this, "已切换到「" + typeLabel(t) + "」", Toast.LENGTH_SHORT).show();
			});
		});

		findViewById(R.id.btn_refresh).setOnClickListener(v -> manualRefresh());
		findViewById(R.id.btn_add_photo).setOnClickListener(v -> pickPhotos());
		findViewById(R.id.btn_clear_photo).setOnClickListener(v -> confirmClearPhotos());
		findViewById(R.id.btn_check_update).setOnClickListener(v -> UpdateChecker.check(this, true));
		findViewById(R.id.btn_pick_album).setOnClickListener(v -> pickFolder());
		findViewById(R.id.btn_reset_album).setOnClickListener(v -> confirmResetAlbum());

		bindCache();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updatePhotoCount();
		updateAlbumStatus();
		bindCache(); // 刷一下显示
	}

	@Override
	protected void onDestroy() {
		// shutdownNow interrupts the running task and drops queued ones, so background work does
		// not outlive the screen.
		exec.shutdownNow();
		super.onDestroy();
	}

	/** 把当前类型的缓存铺到 UI 上。 */
	private void bindCache() {
		TodayData d = WidgetPrefs.current(this);
		// A null result means there is no cache for the current type, so empty-state texts are
		// shown instead.
		if (d == null) {
			apiStatus.setText(R.string.api_no_cache);
			apiTitle.setText(R.string.api_empty_hint);
			apiMeta.setText("");
			return;
		}
		apiStatus.setText(R.string.api_cached);
		apiTitle.setText(d.displayTitle());
		StringBuilder meta = new StringBuilder(d.metaLine());
		// Empty parts are left out. For example, metaLine "A", copy "B" and seq "7" give "A ·
		// B\nseq 7".
		if (!d.copyText().isEmpty()) meta.append(" · ").append(d.copyText());
		if (!d.seq.isEmpty()) meta.append("\nseq ").append(d.seq);
		apiMeta.setText(meta.toString());
	}

	/** 手动拉新：在后台线程拉，完成后把缓存铺上 UI，并提示结果。 */
	private void manualRefresh() {
		if (busy) return;
		busy = true;
		apiStatus.setText(R.string.api_loading);
		exec.execute(() -> {
			boolean changed = WidgetUpdater.manualRefreshBlocking(this);
			// The pinned flag is read after the refresh, on the worker thread. It decides the
			// message before changed does.
			boolean otdPinned = WidgetPrefs.isOtdPinned(this);
			runOnUiThread(() -> {
				busy = false;
				bindCache();
				String msg;
				if (otdPinned) msg = "那年今日还没点开，先不换";
				else if (changed) msg = "换到新一条了";
				else msg = "还是同一条（服务端 exclude 可能还没生效）";
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			});
		});
	}

	// ---- 加图片：系统多选 ----
	private void pickPhotos() {
		Intent i;
		// API 33 and above use the system photo picker, capped at 100 images. Older versions fall
		// back to the document picker with multiple selection.
		if (Build.VERSION.SDK_INT >= 33) {
			i = new Intent(MediaStore.ACTION_PICK_IMAGES);
			i.setType("image/*");
			i.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 100);
		} else {
			i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		try {
			startActivityForResult(i, REQ_PICK_PHOTOS);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "系统里没有可用的相册选择器", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		// A cancel or any other non-OK result is dropped for both request codes.
		if (res != RESULT_OK) return;
		if (req == REQ_PICK_TREE) {
			if (data != null && data.getData() != null) onFolderPicked(data.getData());
			return;
		}
		if (req != REQ_PICK_PHOTOS) return;
		List<Uri> uris = collectUris(data);
		if (uris.isEmpty()) return;
		Toast.makeText(this, "正在导入 " + uris.size() + " 张…", Toast.LENGTH_SHORT).show();
		exec.execute(() -> {
			int ok = 0;
			// Files are imported one by one. For example, 5 picked with 4 imported shows "导入 4
			// 张，失败 1 张".
			for (Uri u : uris) if (PhotoStore.importUri(this, u)) ok++;
			WidgetPrefs.clearCurrentPhoto(this); // 重新抽
			// The lambda needs an effectively final copy of the count.
			int finalOk = ok;
			runOnUiThread(() -> {
				updatePhotoCount();
				WidgetUpdater.renderAsync(this);
				String msg = finalOk == uris.size()
						? "已导入 " + finalOk + " 张"
						: "导入 " + finalOk + " 张，失败 " + (uris.size() - finalOk) + " 张";
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			});
		});
	}

	/** 把这次返回里所有选中的图片 uri 捞出来（多选时在 ClipData 里，单选在 data）。 */
	private List<Uri> collectUris(Intent data) {
		List<Uri> out = new ArrayList<>();
		if (data == null) return out;
		ClipData clip = data.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				Uri u = clip.getItemAt(i).getUri();
				if (u != null) out.add(u);
			}
		} else if (data.getData() != null) {
			out.add(data.getData());
		}
		return out;
	}

	private void confirmClearPhotos() {
		int n = PhotoStore.count(this);
		// With no photos there is nothing to confirm, so no dialog opens.
		if (n == 0) {
			Toast.makeText(this, "现在还没有照片", Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("清空照片")
				.setMessage("会删掉已导入的 " + n + " 张，之后组件改用站内缩略图；缩略图也没有就用纯色底。")
				.setNegativeButton("取消", null)
				.setPositiveButton("清空", (d, w) -> {
					int del = PhotoStore.clear(this);
					WidgetPrefs.clearCurrentPhoto(this);
					updatePhotoCount();
					WidgetUpdater.renderAsync(this);
					Toast.makeText(this, "已清空 " + del + " 张", Toast.LENGTH_SHORT).show();
				})
				.show();
	}

	private void updatePhotoCount() {
		photoCount.setText("已存 " + PhotoStore.count(this) + " 张");
	}

	private void pickFolder() {
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// Asks for read access that can be kept across restarts, so the folder stays readable
		// later.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		try {
			startActivityForResult(i, REQ_PICK_TREE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.album_pick_fail, Toast.LENGTH_LONG).show();
		}
	}

	private void confirmResetAlbum() {
		// With no folder set there is nothing to reset.
		if (!AlbumStore.isEnabled(this)) {
			Toast.makeText(this, "现在用的就是默认图源", Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("恢复默认图源")
				.setMessage("不再从相册文件夹取图，背景改回手动添加的照片 / 站内缩略图。")
				.setNegativeButton("取消", null)
				.setPositiveButton("恢复", (d, w) -> {
					AlbumStore.reset(this);
					WidgetPrefs.clearCurrentPhoto(this);
					updateAlbumStatus();
					WidgetUpdater.renderAsync(this);
					Toast.makeText(this, "已恢复默认图源", Toast.LENGTH_SHORT).show();
				})
				.show();
	}

	private void updateAlbumStatus() {
		if (!AlbumStore.isEnabled(this)) {
			albumStatus.setText(R.string.album_status_default);
			return;
		}
		// This placeholder shows while the count runs on the executor.
		albumStatus.setText(R.string.album_status_counting);
		exec.execute(() -> {
			int n = AlbumStore.count(this);
			boolean perm = AlbumStore.hasPermission(this);
			runOnUiThread(() -> {
				// isEnabled is checked again on the UI thread, since the folder may have been
				// reset while the count ran. The checks then go: default source, no permission,
				// empty folder, then the count.
				if (!AlbumStore.isEnabled(this)) {
					albumStatus.setText(R.string.album_status_default);
				} else if (!perm) {
					albumStatus.setText(R.string.album_status_no_perm);
				} else if (n == 0) {
					albumStatus.setText(R.string.album_status_tree_empty);
				} else {
					albumStatus.setText(getString(R.string.album_status_tree, n));
				}
			});
		});
	}

	private void onFolderPicked(Uri tree) {
		// The tree is saved before counting, so AlbumStore.count reads the new folder.
		AlbumStore.setTree(this, tree);
		WidgetPrefs.clearCurrentPhoto(this); // 换了图源，重抽
		Toast.makeText(this, "正在读取文件夹…", Toast.LENGTH_SHORT).show();
		exec.execute(() -> {
			int n = AlbumStore.count(this);
			runOnUiThread(() -> {
				// updateAlbumStatus queues its own count, so the folder is read a second time for
				// the status text.
				updateAlbumStatus();
				WidgetUpdater.renderAsync(this);
				String msg = n > 0
						? "已设为相册图源：" + n + " 张"
						: "这个文件夹里没读到图片，先用默认图源";
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			});
		});
	}

	private static String typeLabel(String t) {
		if ("fancam".equals(t)) return "直拍";
		if ("ins".equals(t)) return "ins";
		return "随机";
	}

	/**
	 * Any unknown or null type selects the random button, matching typeLabel's fallback.
	 */
	private static int typeToId(String t) {
		if ("fancam".equals(t)) return R.id.type_fancam;
		if ("ins".equals(t)) return R.id.type_ins;
		return R.id.type_random;
	}

	private static String idToType(int id) {
		if (id == R.id.type_fancam) return "fancam";
		if (id == R.id.type_ins) return "ins";
		// Any other id, including -1 when the group has no selection, maps to random.
		return "random";
	}
}
