/*
 * An empty started service: it does no work and refuses binding by returning null from onBind.
 */
package com.ixderio.haifu.haifu.base.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 下载服务, started on every launch.
 */
public class DownloadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
