/*
 * Runs one background widget tick for WorkManager and ends with a result.
 */
package online.seldavia.widget;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** WorkManager 后台任务：拉新并刷新组件，结果始终报成功。 */
public class RefreshWorker extends Worker {

	public RefreshWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	@Override
	public ListenableWorker.Result doWork() {
		// WorkManager calls doWork on a background thread, so the blocking tick is allowed here.
		WidgetUpdater.tickBlocking(getApplicationContext());
		// A success result means WorkManager never retries this run.
		return ListenableWorker.Result.success();
	}
}
