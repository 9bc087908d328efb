/*
 * Hands a manual widget refresh from a broadcast to WidgetUpdater without blocking the receiver.
 */
package online.seldavia.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 点组件刷新按钮的接收器：用 goAsync 把手动刷新交给 WidgetUpdater 异步处理。
 */
public class RefreshReceiver extends BroadcastReceiver {

	static final String ACTION_MANUAL = "online.seldavia.widget.ACTION_MANUAL_REFRESH";

	@Override
	public void onReceive(Context context, Intent intent) {
		// goAsync() keeps the broadcast alive after onReceive returns, until the PendingResult it
		// hands over is finished.
		WidgetUpdater.manualRefreshAsync(context, goAsync());
	}
}
