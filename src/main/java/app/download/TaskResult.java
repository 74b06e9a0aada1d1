/*
 * Holds one outcome of a background computation, either an exception or a value, with the other
 * field left null.
 */
package app.download;

public final class TaskResult<Result> {
    
    private Exception error;
    private Result value;
    
    
    public TaskResult(Exception error) {
        this.error = error;
    }
    
    public TaskResult(Result value) { this.value = value; }
    
    public final Exception getError() { return error; }
    
    public final Result getValue() { return value; }
}
