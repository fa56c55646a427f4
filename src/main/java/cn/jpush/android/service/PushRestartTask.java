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
		PushService.access$1100(this.service, false, true, true);
		Logger.verbose();
		PushService.access$1200(this.service);
		this.service.restarting = false;
	}
}
