/*
 * Runs the service's Bluetooth check, then zeroes its one-second counter so the count toward the
 * next check starts again.
 */
package com.pg.android;

class RestartBluetoothRunnable implements Runnable{
    final GPSLoggerService service;
    RestartBluetoothRunnable(GPSLoggerService service){
        this.service = service;
    }
    @Override
    public void run() {
        service.restartCompleteBluetooth();
        service.m_nOneSecondCounter = 0;
    }
}
