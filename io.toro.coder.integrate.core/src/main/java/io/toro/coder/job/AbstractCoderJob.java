package io.toro.coder.job;

import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/**
 * An Eclipse job that computes a result: {@link #executeJob} gives it, {@link #handleException} gives it
 * when the work throws, and {@link #jobCancelled} is told when the job was cancelled. Jobs are named and
 * scheduled by {@link CoderJobRunner}.
 */
public abstract class AbstractCoderJob<T> extends Job {

    protected T jobResult;
    private volatile boolean canceled;

    protected AbstractCoderJob() {
        super("");
    }

    public static AbstractCoderJob<Void> createSimpleJob(ICoreRunnable runnable) {
        return new AbstractCoderJob<Void>() {
            @Override
            public Void executeJob(IProgressMonitor monitor) throws Exception {
                runnable.run(monitor);
                return null;
            }
        };
    }

    public abstract T executeJob(IProgressMonitor monitor) throws Exception;

    public T handleException(IProgressMonitor monitor, Throwable jobException) {
        return null;
    }

    public void jobCancelled(IProgressMonitor monitor) {
        canceled = true;
    }

    public void setSchedulingRule(ISchedulingRule rule) {
        setRule(rule);
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            jobResult = executeJob(monitor);
        } catch (Exception e) {
            jobResult = handleException(monitor, e);
        }
        if (monitor.isCanceled()) {
            jobCancelled(monitor);
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }

    @Override
    protected void canceling() {
        canceled = true;
    }
}
