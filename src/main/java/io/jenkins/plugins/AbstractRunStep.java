/*
 * Common start-and-wait logic for build steps that launch an execution on the remote core service.
 * A subclass starts the execution, either directly or through execute with a function.
 * printExecutionUrl then logs a browser link, and waitForCompletion reloads the execution until it
 * has an end time or the timeout passes. Every failure ends in an AbortException, which fails the
 * Jenkins build; HTTP client errors are first turned into readable log lines. The timeout and
 * pollingInterval fields, both in seconds, come from the job form and are read only by the waiting
 * code.
 */
package io.jenkins.plugins;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ubs.xdm3.core.rest.client.api.CoreOperations;
import de.ubs.xdm3.core.rest.resource.ExecutionResource;
import de.ubs.xdm3.core.rest.resource.ValidationResultResource;
import de.ubs.xdm3.core.rest.resource.model.ExecutionStatus;
import de.ubs.xdm3.core.rest.resource.model.ForbiddenExceptionContext;

import hudson.AbortException;
import hudson.model.TaskListener;
import hudson.tasks.Builder;

import io.jenkins.plugins.util.CoreUtils;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.function.Function;

import javax.annotation.Nonnull;

import jenkins.tasks.SimpleBuildStep;

import lombok.Getter;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundSetter;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public abstract class AbstractRunStep extends Builder implements SimpleBuildStep {

    private static final ExecutionStatus STATUS_UNKNOWN = ExecutionStatus.UNKNOWN;
    private static final ExecutionStatus STATUS_WAITING = ExecutionStatus.WAITING;
    private static final ExecutionStatus STATUS_RUNNING = ExecutionStatus.RUNNING;
    private static final ExecutionStatus STATUS_CANCELED = ExecutionStatus.CANCELED;
    private static final ExecutionStatus STATUS_REJECTED = ExecutionStatus.REJECTED;
    private static final ExecutionStatus STATUS_ERROR = ExecutionStatus.ERROR;

    /**
     * Seconds to sleep between status reloads. The default of 10 stays in place unless the form
     * setter is called.
     */
    @Getter
    protected int pollingInterval = 10;
    /**
     * Overall wait limit in seconds, counted from the moment waitForCompletion starts. The default
     * of 3600 is one hour.
     */
    @Getter
    protected int timeout = 3600;

    @DataBoundSetter
    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    @DataBoundSetter
    public void setPollingInterval(final int pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    protected void printExecutionUrl(@Nonnull final TaskListener taskListener,
                                     final ExecutionResource taskExecutionResource) {
        // The REST self link is rewritten into a web UI address by swapping the configured core
        // URL prefix for the web URL plus /gen/res.
        final String selfHref = taskExecutionResource.getSelfHref();
        final String webUrl = StringUtils.stripEnd(CoreUtils.getGlobalPluginConfiguration().getWebUrl(), "/") + "/gen/res";
        final String coreUrl = StringUtils.stripEnd(CoreUtils.getGlobalPluginConfiguration().getUrl(), "/");
        final String url = StringUtils.replace(selfHref, coreUrl, webUrl);
        taskListener.getLogger().println("The execution can be viewed at: " + url);
    }

    /**
     * The start function is applied with a null argument, since its Void input carries nothing. On
     * success the link is logged and the execution is awaited, exactly as a subclass would do by
     * hand.
     */
    protected void execute(final Function<Void, ExecutionResource> executeFunction,
                           final CoreOperations coreOperations,
                           final TaskListener taskListener) throws AbortException {
        try {
            final ExecutionResource taskExecutionResource = executeFunction.apply(null);
            printExecutionUrl(taskListener, taskExecutionResource);
            waitForCompletion(taskExecutionResource, coreOperations, taskListener);
        } catch (final HttpClientErrorException e) {
            // A 412 body is read as a JSON array of validation results, and each message goes to
            // the build log as an error. If the body cannot be parsed, the messages are skipped
            // but the abort below still happens.
            if (e.getStatusCode() == HttpStatus.PRECONDITION_FAILED) {
                try {
                    final ObjectMapper objectMapper = new ObjectMapper();
                    Arrays.stream(objectMapper.readValue(e.getResponseBodyAsString(), ValidationResultResource[].class))
                            .forEach(r -> taskListener.error(r.getMessage()));
                } catch (JsonProcessingException e1) {
                    // nothing to do
                }
                throw new AbortException("Validation failed. Please check your task/task-template configuration");
            }
            // Every other client error, including 403, goes to handleExecutionException, which
            // ends by throwing.
            handleExecutionException(taskListener, e);
        }
    }

    protected void waitForCompletion(ExecutionResource taskExecutionResource,
                                     final CoreOperations coreOperations, final TaskListener taskListener) throws AbortException {
        // check the status
        final LocalDateTime timeoutDateTime = LocalDateTime.now().plusSeconds(timeout);
        taskListener.getLogger().println("Waiting for task execution to finish. Timeout time = " + timeoutDateTime
                + ", polling interval = " + pollingInterval);
        boolean running = true;
        // Each pass sleeps first and only then reloads. The last reload can therefore come up to
        // one polling interval after the deadline, and a positive timeout always gives at least
        // one reload.
        while (LocalDateTime.now().isBefore(timeoutDateTime) && running) {
            waiting();
            // reload
            taskExecutionResource = coreOperations.find(taskExecutionResource.getSelfHref(), ExecutionResource.class);
            // The presence of an end time, not the status value, decides that the execution is
            // over.
            running = taskExecutionResource.getEndTime() == null;
        }
        // handle timeout reached
        if (running) {
            throw new AbortException("Timeout reached");
        }
        // After the end time appears, the code pauses a fixed 5 seconds and reloads once more. The
        // status checked below therefore comes from this later copy.
        waiting(5000);
        taskExecutionResource = coreOperations.find(taskExecutionResource.getSelfHref(), ExecutionResource.class);
        // handle error
        final ExecutionStatus status = taskExecutionResource.getStatus();
        // Only ERROR, CANCELED and REJECTED fail the build. Any other final status, such as
        // UNKNOWN, is logged as finished.
        final boolean failed = status.equals(STATUS_ERROR) || status.equals(STATUS_CANCELED)||status.equals(STATUS_REJECTED);
        if (failed) {
            taskListener.error(taskExecutionResource.getErrorMessage());
            throw new AbortException(String.format("Task execution failed, status = %s", status));
        }

        taskListener.getLogger().printf("Task execution finished. Last status = %s%n", status);
    }

    /**
     * Multiplying by 1000L makes this long arithmetic, so a large interval cannot overflow int.
     */
    private void waiting() throws AbortException {
        // the polling interval is given in seconds
        waiting(pollingInterval * 1000L);
    }

    private void waiting(final long time) throws AbortException {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before aborting, so code further up still sees that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new AbortException("Interrupted while waiting for the execution");
        }
    }

    /**
     * On 403 the body is parsed into the forbidden context and one line is logged naming the
     * object type, display name, user and missing access types. A body that fails to parse just
     * skips that line. Every path, 403 or not, then throws with the HTTP status.
     */
    protected void handleExecutionException(final TaskListener taskListener, final HttpClientErrorException e) throws AbortException {
        if (e.getStatusCode() == HttpStatus.FORBIDDEN) {
            try {
                // actually this could be done better: check for same type of object across the paths and summarize missing privileges
                final ObjectMapper objectMapper = new ObjectMapper();
                final ForbiddenExceptionContext context = objectMapper.readValue(e.getResponseBodyAsString(), ForbiddenExceptionContext.class);
                final String accessTypes = StringUtils.join(context.getAccessTypes(), ",");
                final String message = String.format("Missing permission on %s '%s' for user '%s', [%s]", toHumanReadableString(context.getType()), context.getDisplayName(), context.getUsername(), accessTypes);
                taskListener.getLogger().println(message);
            } catch (JsonProcessingException e1) {
                // nothing to do
            }
        }
        throw new AbortException(String.format("Task execution failed, status = %s", e.getStatusCode()));
    }

    /**
     * Splits camel case, joins the parts with spaces and lowercases the result. For example,
     * 'TaskTemplate' becomes 'task template'.
     */
    private String toHumanReadableString(final String input) {
        return StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(input), ' ').toLowerCase();
    }


}
