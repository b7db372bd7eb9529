/*
 * Runs one connection attempt to an Integrate instance as a job. executeJob asks the manager for
 * the instance's API factory and then a session, and on success turns on the instance's
 * auto-reconnect flag and reports it connected through the manager. Cancellation and failed
 * attempts each leave a false result and a message. handleException also records the throwable and
 * reports the instance disconnected. Callers read getMessage and getException afterwards, and a
 * scheduling rule keyed by instance name keeps two such jobs for one instance from running
 * together.
 */
package io.toro.coder.integrate.core;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.auth.Session;
import io.toro.integrate.core.auth.SessionApi;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class ConnectIntegrateInstanceJob extends AbstractCoderJob<Boolean> {

    private final IntegrateInstance instance;
    private final IntegrateInstanceManager instanceManager;

    /**
     * Message and exception are null until executeJob, jobCancelled or handleException writes
     * them; the last writer wins.
     */
    private String message;
    private Throwable exception;

    public ConnectIntegrateInstanceJob(IntegrateInstance instance, IntegrateInstanceManager instanceManager) {
        this.instance = instance;
        this.instanceManager = instanceManager;
        setSchedulingRule(new SchedulingRule(instance));
    }

    @Override
    public void jobCancelled(IProgressMonitor monitor) {
        super.jobCancelled(monitor);
        // A cancelled attempt reads as a failed connection to anyone checking the result.
        jobResult = false;
        message = "Operation cancelled";
    }

    @Override
    public Boolean executeJob(IProgressMonitor monitor) throws Exception {
        try {
            // Each map yields empty when the step before it returns null, so a missing factory and
            // a null session both fall through to the failure message below.
            Optional<Session> session = instanceManager.getApiFactory(instance)
                    .map(IntegrateApiFactory::getSessionApi)
                    .map(SessionApi::getSession);
            if (session.isPresent()) {
                instance.setAutoReconnect(true);
                instanceManager.notifyConnected(instance);
                return true;
            }
        } catch (Exception e) {
            // Only the root cause is kept; the message still gives "could not create session"
            // whatever the cause was.
            exception = ExceptionUtils.getRootCause(e);
        }
        message = String.format("Could not connect to TORO Integrate instance '%s', reason: %s", instance.getName(),
                "could not create session");
        return false;
    }

    @Override
    public Boolean handleException(IProgressMonitor monitor, Throwable jobException) {
        exception = jobException;
        String reason = "";
        if (jobException instanceof TimeoutException) {
            reason = "Operation timeout";
        } else {
            reason = jobException.getMessage();
        }
        message = String.format("Could not connect to TORO Integrate instance '%s', reason: %s", instance.getName(),
                reason);
        // Unlike the failure path in executeJob, this path also updates the stored connected flag.
        instanceManager.notifyDisconnected(instance);
        return false;
    }

    public Throwable getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }

    public IntegrateInstance getInstance() {
        return instance;
    }

    private static class SchedulingRule implements ISchedulingRule {

        private IntegrateInstance instance;

        public SchedulingRule(IntegrateInstance instance) {
            this.instance = instance;
        }

        @Override
        public boolean contains(ISchedulingRule rule) {
            if (rule instanceof SchedulingRule) {
                // Rules match on instance name, so two jobs for "dev" run one after the other
                // while "dev" and "prod" may run at once; two null names also match.
                return Objects.equals(((SchedulingRule) rule).instance.getName(), instance.getName());
            }
            return false;
        }

        @Override
        public boolean isConflicting(ISchedulingRule rule) {
            return contains(rule);
        }

    }

}
