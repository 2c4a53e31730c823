/*
 * Forwards system broadcasts to PwAlarm. Boot completion and an update of this package call rearm,
 * and an update then also calls retoken. A time zone change calls tzMoved, while other actions and
 * any exception are ignored.
 */
package app.galnolor.cashflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Приёмник загрузки, обновления пакета и смены часового пояса:
 * передаёт событие в PwAlarm.
 */
public class PwAlarmBoot extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		try {
			String act = intent != null ? intent.getAction() : null;
			if (Intent.ACTION_BOOT_COMPLETED.equals(act)
				|| Intent.ACTION_MY_PACKAGE_REPLACED.equals(act)) {
				PwAlarm.rearm(ctx);
				if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(act)) PwAlarm.retoken(ctx);
			} else if (Intent.ACTION_TIMEZONE_CHANGED.equals(act)) {
				PwAlarm.tzMoved(ctx);
			}
		} catch (Exception e) { }
	}
}
