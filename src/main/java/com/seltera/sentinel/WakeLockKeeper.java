/*
 * A five-second loop for KeepAliveService. It reacquires the wake lock when it is not held and
 * counts each reacquire in reclaimCount. It logs once per new reclaim by syncing notifyCount, then
 * refreshes the notification, activation, the floating overlay and silent audio before reposting itself.
 */
package com.seltera.sentinel;

class WakeLockKeeper implements Runnable
{

/** 外部服务引用 */
final KeepAliveService service;

WakeLockKeeper(KeepAliveService service)
{
this.service = service;
}

@Override
public void run()
{
if (service.wakeLock != null && !service.wakeLock.isHeld())
{
try
{
	service.wakeLock.acquire();
	service.reclaimCount++;
} catch (Throwable ignore) { }
}
// 唤醒锁又被收回过：记一条日志
if (service.reclaimCount != service.notifyCount)
{
service.notifyCount = service.reclaimCount;
RunLog.appendLine("⚠ 系统收回后台唤醒锁 第 "
		+ service.reclaimCount + " 次（厂商省电策略，后台轮询会被压制）");
}
// 刷新常驻通知
service.postNotification();
ActivationHelper.checkActivation(service);
if (service.sampler != null)
{
service.sampler.updateVisibility();
}
// 同步静音保活播放
KeepAliveService.syncSilentAudio(service);
// If any call above throws, this repost is skipped and the loop ends.
service.handler.postDelayed(this, 5000L);
}
}
