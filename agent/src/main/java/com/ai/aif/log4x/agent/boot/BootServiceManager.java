/*
 * Loads every BootService implementation that ServiceLoader finds through this enum's class
 * loader. It drives them through prepare, startup and onComplete, finishing each phase for all
 * services in load order before the next phase starts. shutdown later walks the same list. In any
 * phase, an exception from one service is logged and the loop moves on, and that service still
 * takes part in the later phases.
 */
package com.ai.aif.log4x.agent.boot;

import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

public enum BootServiceManager {
    INSTANCE;

    /**
     * An empty list until boot runs, so shutdown before boot does nothing.
     */
    private List<BootService> bootedServices = Collections.emptyList();

    /**
     * boot service
     */
    public void boot() {

        // Each boot call loads a fresh set of provider instances and replaces the list before any
        // phase runs.
        bootedServices = loadAllServices();

        // Every service's prepare finishes before any startup, and every startup before any
        // onComplete.
        prepare();

        startup();

        onComplete();
    }

    /**
     * load all boot services
     */
    private List<BootService> loadAllServices() {

        // Providers must be visible to the class loader that loaded this enum, not only to the
        // thread's context loader.
        Iterator<BootService> candidates = ServiceLoader.load(BootService.class, this.getClass().getClassLoader())
                .iterator();

        List<BootService> allServices = new ArrayList<BootService>();
        while (candidates.hasNext()) {
            allServices.add(candidates.next());
        }

        return allServices;
    }

    /**
     * prepare all boot services before startup
     */
    private void prepare() {

        for (BootService service : bootedServices) {
            try {
                service.prepare();
            } catch (Exception e) {
                Logger.error(e, "BootServiceManager try to pre-start [{}] fail.", service.getClass().getName());
            }
        }
    }

    private void startup() {

        for (BootService service : bootedServices) {
            try {
                service.startup();
            } catch (Exception e) {
                Logger.error(e, "BootServiceManager try to start [{}] fail.", service.getClass().getName());
            }
        }
    }

    private void onComplete() {

        for (BootService service : bootedServices) {
            try {
                service.onComplete();
            } catch (Exception e) {
                Logger.error(e, "Service [{}] AfterBoot process fails.", service.getClass().getName());
            }
        }
    }

    public void shutdown() {

        // Services are shut down in the same order they were started, not in reverse.
        for (BootService service : bootedServices) {
            try {
                service.shutdown();
            } catch (Exception e) {
                Logger.error(e, "BootServiceManager try to shutdown [{}] fail.", service.getClass().getName());
            }
        }
    }
}
