/*
 * Keeps one API factory per Integrate instance name in a loading cache and keeps each instance's
 * stored connected flag in step with whether a session can be made. The loader resolves the
 * instance and its active user, builds a factory with a caching session API, and opens a session
 * up front. Removing an entry closes its factory; logouts and store events for removed, modified,
 * user-changed or disconnected instances evict entries. On activation it reads the auto-reconnect
 * preferences, starts connect jobs for eligible instances, and arms a delayed job that retries
 * disconnected instances and reschedules itself.
 */
package io.toro.coder.integrate.core;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceException;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.core.http.CoderURIBuilderImpl;
import io.toro.coder.job.CoderJobRunner;
import io.toro.integrate.core.AuthenticationException;
import io.toro.integrate.core.IntegrateApiDecorator;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.auth.CachingSessionApi;
import io.toro.integrate.core.auth.SessionApi;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link IntegrateInstanceManagerImpl} manages the different {@link IntegrateApiFactory}s used for communication with Integrate instances.
 */
@Component(service = IntegrateInstanceManager.class, immediate = true)
public class IntegrateInstanceManagerImpl implements IntegrateInstanceManager, IntegrateInstanceListener {

    /**
     * Runs only on a cache miss, and the cache hands its exceptions back wrapped, which is why
     * getApiFactory looks at the root cause.
     */
    private class IntegrateApiFactoryLoader extends CacheLoader<String, IntegrateApiFactory> {

        @Override
        public IntegrateApiFactory load(String key) throws Exception {
            Optional<IntegrateInstance> instance = instanceStore.getInstanceByName(key);
            // The precondition checks throw before the try block, so a missing instance or user is
            // not caught here and does not change the connected flag.
            Preconditions.checkArgument(instance.isPresent(), "No such instance with name %s found", key);
            Optional<IntegrateUser> user = instanceStore.getActiveUser(instance.get());
            Preconditions.checkState(user.isPresent(), "No active user set for instance %s", key);
            URI url = new CoderURIBuilderImpl().instance(instance.get()).build();
            try {
                IntegrateApiFactory factory = IntegrateApiFactory.builder().instanceUrl(url).usernameAndPassword(user.get().getName(),
                        user.get().getPassword()).decorator(new IntegrateApiDecorator() {
                    @Override
                    public SessionApi decorate(SessionApi api) {
                        return new CachingSessionApi(api);
                    }
                }).logoutCallback(() -> {
                    logger.info("Session for instance '{}' logged out", instance.get().getName());
                    cache.invalidate(instance.get().getName());
                }).build();
                // Opening a session here makes bad credentials fail inside load, so a factory that
                // cannot log in is never cached.
                factory.getSessionApi().getSession();
                return factory;
            } catch (Exception e) {
                // The flag is only written when set, so a failed load for an instance already
                // marked disconnected writes nothing to the store.
                if (instance.get().isConnected()) {
                    notifyDisconnected(instance.get());
                }
                throw new IntegrateInstanceException("Failed to establish session with Integrate instance '" + instance.get().getName() + "'",
                        e);
            }
        }

    }

    private static final Logger logger = LoggerFactory.getLogger(IntegrateInstanceManagerImpl.class);

    /**
     * Keyed by instance name, with no size or expiry limit, so an entry stays until it is
     * invalidated.
     */
    private final LoadingCache<String, IntegrateApiFactory> cache;
    @Reference
    private IntegrateInstanceStore instanceStore;
    private boolean autoReconnect = true;
    /**
     * Delay in milliseconds for Job.schedule (30000 is 30 seconds); both values are replaced from
     * preferences in init.
     */
    private long autoReconnectDelay = 30000;
    private IEclipsePreferences.IPreferenceChangeListener prefListener;
    private AutoReconnectJob autoReconnectJob;
    private AutoReconnectRule schedulingRule;
    /**
     * Auto-reconnect jobs still pending. Each run prunes finished or cancelled ones first, so each
     * instance has at most one outstanding job.
     */
    private Set<ConnectIntegrateInstanceJob> connectingJobs = new LinkedHashSet<ConnectIntegrateInstanceJob>();

    public IntegrateInstanceManagerImpl() {
        // Fires for every removal, explicit or replacement, so each evicted factory is closed;
        // close errors are only logged.
        this.cache = CacheBuilder.newBuilder().removalListener(notification -> {
            try {
                ((IntegrateApiFactory) notification.getValue()).close();
            } catch (Exception e) {
                logger.error("Failed to shutdown IntegrateApiFactory", e);
            }
        }).build(new IntegrateApiFactoryLoader());
    }

    @Activate
    public void init() {
        prefListener = this::handlePreferencesChanged;
        IEclipsePreferences pref = InstanceScope.INSTANCE.getNode("io.toro.coder");
        autoReconnect = pref.getBoolean("autoReconnect", true);
        autoReconnectDelay = pref.getLong("autoReconnectDelay", 30000);
        // Preferences must be read before connectInstances, which depends on autoReconnect.
        pref.addPreferenceChangeListener(prefListener);
        instanceStore.addIntegrateInstanceListener(this);
        // Created before connectInstances because scheduleAutoConnect may build an
        // AutoReconnectJob, which takes this rule in its constructor.
        schedulingRule = new AutoReconnectRule();
        connectInstances();
        logger.info("Initialized");
    }

    @Deactivate
    public void dispose() {
        IEclipsePreferences pref = InstanceScope.INSTANCE.getNode("io.toro.coder");
        pref.removePreferenceChangeListener(prefListener);
        instanceStore.removeIntegrateInstanceListener(this);
        if (autoReconnectJob != null) {
            autoReconnectJob.cancel();
        }
        cache.invalidateAll();
        // cleanUp runs pending cache maintenance so every factory is closed before deactivation
        // ends.
        cache.cleanUp();
    }

    @Override
    public void handleChanges(IntegrateInstanceChangedEvent event) {
        // Any change to an instance's address or user makes its cached factory stale, so these
        // entries are dropped and rebuilt on next use.
        Iterable<IntegrateInstance> instances = Iterables.concat(event.getRemoved(), event.getChangedUser(), event.getModified(),
                event.getDisconnected());
        for (IntegrateInstance instance : instances) {
            cache.invalidate(instance.getName());
        }
        // Only disconnect events arm the reconnect timer.
        if (!event.getDisconnected().isEmpty()) {
            scheduleAutoConnect();
        }
        cache.cleanUp();
    }

    public boolean connect(String instanceName) throws IntegrateInstanceException {
        IntegrateInstance instance = instanceStore.getInstanceByName(instanceName).orElseThrow(
                () -> new IntegrateInstanceException(String.format("Cannot find Integrate instance '%s'", instanceName)));
        try {
            IntegrateApiFactory apiFactory = getApiFactory(instanceName).orElseThrow(() -> new IntegrateInstanceException(
                    "Failed to retrieve API factory for Integrate instance '" + instanceName + "'"));
            // A null session returns false and leaves the connected flag alone.
            if (apiFactory.getSessionApi().getSession() == null) {
                return false;
            }
            notifyConnected(instance);
            return true;
        } catch (Exception e) {
            // Any failure, including the orElseThrow above, is rewrapped with the instance name.
            throw new IntegrateInstanceException("Failed to retrieve a session for Integrate instance '" + instanceName + "'", e);
        }
    }

    public boolean disconnect(String instanceName) throws IntegrateInstanceException {
        IntegrateInstance instance = instanceStore.getInstanceByName(instanceName).orElseThrow(
                () -> new IntegrateInstanceException(String.format("Cannot find Integrate instance '%s'", instanceName)));
        cache.invalidate(instanceName);
        // Clearing the instance's flag stops both startup connects and auto-reconnect for it until
        // a successful ConnectIntegrateInstanceJob sets it back.
        instance.setAutoReconnect(false);
        notifyDisconnected(instance);
        return true;
    }

    @Override
    public void notifyDisconnected(IntegrateInstance instance) {
        instance.setConnected(false);
        instanceStore.putInstance(instance);
    }

    @Override
    public void notifyConnected(IntegrateInstance instance) {
        instance.setConnected(true);
        instanceStore.putInstance(instance);
    }

    /**
     * Every instance at that address is updated; two instances sharing an address are both
     * flagged.
     */
    public void notifyDisconnected(String address) {
        instanceStore.getInstances().forEach(instance -> {
            if (Objects.equals(address, instance.getAddress())) {
                notifyDisconnected(instance);
            }
        });
    }

    public void notifyConnected(String address) {
        instanceStore.getInstances().forEach(instance -> {
            if (Objects.equals(address, instance.getAddress())) {
                notifyConnected(instance);
            }
        });
    }

    @Override
    public IntegrateInstanceStore getIntegrateInstanceStore() {
        return instanceStore;
    }

    @Override
    public Optional<IntegrateApiFactory> getApiFactory(IntegrateInstance instance) throws AuthenticationException {
        return getApiFactory(instance.getName());
    }

    public Optional<IntegrateApiFactory> getApiFactoryFromPath(String path) throws AuthenticationException {
        Optional<IntegrateInstance> instance = instanceStore.getInstanceByLocation(path);
        // Instances not marked connected return empty without touching the cache, so resolving a
        // path never starts a login.
        if (instance.isPresent() && instance.get().isConnected()) {
            return getApiFactory(instance.get());
        }
        return Optional.empty();
    }

    /**
     * Synchronized so concurrent callers don't interleave the invalidate and reload steps. If the
     * factory never becomes available there are four loads in all (one initial and three retries),
     * then the IllegalStateException is caught and empty is returned.
     */
    private synchronized Optional<IntegrateApiFactory> getApiFactory(String instanceName) {
        try {
            IntegrateApiFactory factory = cache.get(instanceName);
            int maxRetries = 3;
            // Reload the factory while the cached one reports itself unavailable
            for (int retried = 0; !factory.available() && retried < maxRetries; retried++) {
                cache.invalidate(instanceName);
                factory = cache.get(instanceName);
            }
            if (!factory.available()) {
                throw new IllegalStateException("IntegrateApiFactory for '" + instanceName + "' never became available");
            }
            return Optional.of(factory);
        } catch (Exception e) {
            logger.error("Unable to load IntegrateApiFactory", e.getCause());
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            // Authentication failures surface to the caller, and all other failures become empty,
            // so callers can tell bad credentials apart.
            if (rootCause instanceof AuthenticationException) {
                throw (AuthenticationException) rootCause;
            }
            return Optional.empty();
        }
    }

    private void handlePreferencesChanged(IEclipsePreferences.PreferenceChangeEvent event) {
        IEclipsePreferences pref = InstanceScope.INSTANCE.getNode("io.toro.coder");
        if ("autoReconnect".equals(event.getKey())) {
            autoReconnect = pref.getBoolean("autoReconnect", true);
            // Switching auto-reconnect on schedules a retry at once and switching it off cancels
            // the pending one. A new delay only applies from the next scheduling.
            scheduleAutoConnect();
        } else if ("autoReconnectDelay".equals(event.getKey())) {
            autoReconnectDelay = pref.getLong("autoReconnectDelay", 30000);
        }
    }

    private void connectInstances() {
        List<IntegrateInstance> instances = instanceStore.getInstances();
        for (IntegrateInstance instance : instances) {
            // The instance's own flag must be set, plus either global auto-reconnect or a
            // connected state from before. With global auto-reconnect off, a previously connected
            // instance is still reconnected, while a disconnected one is skipped.
            if ((instance.isConnected() || autoReconnect) && instance.isAutoReconnect()) {
                Optional<IntegrateUser> activeUser = instanceStore.getActiveUser(instance);
                if (activeUser.isPresent()) {
                    ConnectIntegrateInstanceJob job = new ConnectIntegrateInstanceJob(instance, this);
                    CoderJobRunner.getInstance().runJob("Connect TORO Integrate instance", job, true);
                } else {
                    // Without an active user the loader's precondition would fail, so the instance
                    // is marked disconnected instead.
                    notifyDisconnected(instance);
                }
            }
        }
        scheduleAutoConnect();
    }

    private void scheduleAutoConnect() {
        // Turning the feature off cancels any pending run but keeps the job object.
        if (!autoReconnect) {
            if (autoReconnectJob != null) {
                autoReconnectJob.cancel();
            }
            return;
        }
        if (autoReconnectJob == null) {
            autoReconnectJob = new AutoReconnectJob();
        }
        // The job is scheduled only when at least one instance is disconnected and has its
        // auto-reconnect flag set; otherwise no timer is armed.
        if (instanceStore.getInstances().stream().filter(i -> !i.isConnected() && i.isAutoReconnect()).findFirst().isPresent()) {
            autoReconnectJob.schedule(autoReconnectDelay);
        }
    }

    private class AutoReconnectJob extends Job {

        public AutoReconnectJob() {
            super("Auto reconnect");
            setPriority(Job.BUILD);
            setRule(schedulingRule);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Finished or cancelled jobs are dropped so their instances become eligible again.
            for (Iterator<ConnectIntegrateInstanceJob> jobs = connectingJobs.iterator(); jobs.hasNext();) {
                ConnectIntegrateInstanceJob job = jobs.next();
                if (job.isCanceled() || job.getResult() != null) {
                    jobs.remove();
                }
            }
            for (IntegrateInstance instance : instanceStore.getInstances()) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                // Instances that already have an outstanding job are skipped, which avoids
                // stacking attempts when connecting takes longer than the delay.
                if (!connectingJobs.stream().anyMatch(job -> Objects.equals(job.getInstance().getName(), instance.getName()))) {
                    if (!instance.isConnected() && instance.isAutoReconnect()) {
                        ConnectIntegrateInstanceJob job = new ConnectIntegrateInstanceJob(instance, IntegrateInstanceManagerImpl.this);
                        CoderJobRunner.getInstance().runJob("Connecting TORO Integrate instance '" + instance.getName() + "'", job, false);
                        connectingJobs.add(job);
                    }
                }
            }
            // Clearing the field makes scheduleAutoConnect create a fresh job for the next round
            // while this one is still running.
            autoReconnectJob = null;
            scheduleAutoConnect();
            return Status.OK_STATUS;
        }

        public boolean shouldRun() {
            // Unlike scheduleAutoConnect, this check ignores each instance's auto-reconnect flag.
            if (autoReconnect && instanceStore.getInstances().stream().filter(i -> !i.isConnected()).findFirst().isPresent()) {
                return true;
            }
            return false;
        }

        public boolean shouldSchedule() {
            return autoReconnect;
        }
    }

    /**
     * Conflicts only with itself, and every AutoReconnectJob gets the same instance, so no two
     * reconnect rounds run at once, which keeps connectingJobs single-threaded.
     */
    private class AutoReconnectRule implements ISchedulingRule {

        @Override
        public boolean isConflicting(ISchedulingRule rule) {
            if (rule == this) {
                return true;
            }
            return false;
        }

        @Override
        public boolean contains(ISchedulingRule rule) {
            if (rule == this) {
                return true;
            }
            return false;
        }

    }
}
