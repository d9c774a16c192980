package fast.iraqian;

import android.app.Service;
import android.os.Binder;

/**
 * The local binder of the app's services: hands the bound client the service itself.
 */
class ServiceBinder extends Binder {

    private final Service service;

    ServiceBinder(final Service service) {
        this.service = service;
    }

    /**
     * The bound client gets the service object itself, so it can call the service directly.
     */
    Service getService() {
        return service;
    }
}
