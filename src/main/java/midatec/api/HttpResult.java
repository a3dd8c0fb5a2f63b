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
    public int requestId;

    public HttpResult(int taskId, byte[] body, int status_code, String error, int requestId) {
        this.errorMsg = "";
        this.statusCode = 0;
        this.body = body;
        this.statusCode = status_code;
        this.errorMsg = error;
        this.requestId = requestId;
        this.taskId = taskId;
    }
}
