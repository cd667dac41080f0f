package com.app.backup.backup.event;

/**
 * State of a background service, posted to the screens that started it.
 */
public class EventStatus {
    public enum ServiceStatus { start }

    private ServiceStatus serviceStatus;

    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }
}
