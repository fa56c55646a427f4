/*
 * Restarts a PushService by stopping it and then starting its loop again, keeping restarting true
 * while both steps run.
 */
package cn.jpush.android.service;

import cn.jpush.android.util.Logger;

final class PushRestartTask implements Runnable {
	final PushService service;

	PushRestartTask(PushService pushService) {
		super();
		this.service = pushService;
	}

	@Override
	public final void run() {
		this.service.restarting = true;
		PushService.stop(this.service, false, true, true);
		Logger.verbose();
		PushService.startLoop(this.service);
		this.service.restarting = false;
	}
}
