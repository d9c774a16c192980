package fast.iraqian;

/**
 * The binder AudioCacheService hands its clients.
 */
final class AudioCacheBinder extends ServiceBinder {
    /**
     * Clients cast this to ServiceBinder and call getService to reach the service.
     */
    AudioCacheBinder(final AudioCacheService service) {
        super(service);
    }
}
