package midatec.api;

/**
 * The result of one HttpTask. taskId is the task's hashCode, so it matches cancelRequest and
 * progress ids.
 */
public final class HttpResult {
    public int taskId;
    public byte[] body;
    public String errorMsg;
    public int statusCode;
    public int requestType;

    public HttpResult(int taskId, byte[] body, int statusCode, String error, int requestType) {
        this.body = body;
        this.statusCode = statusCode;
        this.errorMsg = error;
        this.requestType = requestType;
        this.taskId = taskId;
    }
}
