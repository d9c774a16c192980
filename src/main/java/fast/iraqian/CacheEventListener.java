package fast.iraqian;

/**
 * Turns the store's status changes into the service's STATUS_CHANGE broadcast and hands them on to
 * the listener set on the service.
 */
final class CacheEventListener implements CacheListener {
    private final AudioCacheService service;

    CacheEventListener(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(final String uri, final CacheState status) {
        // The broadcast goes out first. With no listener set, only the hand-on is skipped.
        service.broadcastStatusChange(uri, status);
        if (service.listener != null) service.listener.onStatusChanged(uri, status);
    }
}
