package io.toro.coder.job;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs work as Eclipse jobs.
 */
public class CoderJobRunner {

    private static final CoderJobRunner INSTANCE = new CoderJobRunner();

    private final Executor executor = command -> Job.create("Coder task", monitor -> {
        command.run();
    }).schedule();

    public static CoderJobRunner getInstance() {
        return INSTANCE;
    }

    public <T> void runJob(String name, AbstractCoderJob<T> job) {
        runJob(name, job, false);
    }

    /**
     * @param user whether the job was started by the user, so that its progress is shown
     */
    public <T> void runJob(String name, AbstractCoderJob<T> job, boolean user) {
        job.setName(name);
        job.setUser(user);
        job.schedule();
    }

    public Executor getExecutor() {
        return executor;
    }
}
