/*
 * Receives a finished HTTP result, decides whether it failed and shows one alert chosen from the
 * connection state and the reply. It then acts by request type: ApiClient parses key and token
 * replies, while upload and startup bodies are passed on. For types 1 to 4, the task id is
 * released from UploadQueue before MainCanvas.handleResult hears the outcome.
 */
package midatec.api;

import midatec.MainCanvas;
import midatec.UploadQueue;
import midatec.UploadStrings;
import midatec.MidaTec;

public final class ResultHandler implements UploadStrings
  {
    /**
     * Request type set by ApiClient: 1 for key, 2 for token, 3 for upload and 4 for startup. Any
     * other value skips the whole switch, so the id is not released.
     */
    private int type;
    
    public ResultHandler(int type)
    {
      this.type = type;
    }
    
    /**
     * A result is an error when the body is null, errorMsg is non-empty or the status isn't 200.
     * Alerts are tried in order: connection state 0, then 1, then status 403, errorMsg, status 200
     * or 600 and above, and finally the bare status. For example, a 404 with an empty errorMsg and
     * another connection state shows the message ending "404.".
     */
    protected final void handleResponse(HttpResult result)
    {
      boolean isError;
      if ((result.body == null) || (result.errorMsg.length() > 0)
          || (result.statusCode != 200))
      {
        isError = true;
        if (HttpTask.connectionState == 0)
        {
          MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
              "Отправка фотографии невозможна, проверьте настройки доступа к Интернету.",
              "OK", null, 0);
        }
        else if(HttpTask.connectionState == 1)
        {
          MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
              "Произошла сетевая ошибка, фотография не была отправлена.",
              "OK", null, 0);
        }
        else if (result.statusCode == 403) {
          MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
              "Пожалуйста, проверьте логин и пароль и повторите попытку.",
              "OK", null, 0);
        }
        else if (result.errorMsg.length() > 0) {
          MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
              "Сетевая ошибка:<br/>" + result.errorMsg
              + (result.errorMsg.endsWith(".") ? "" : "."), "OK", null, 0);
        }
        else if (result.statusCode == 200
            || result.statusCode >= 600) {
          MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
              "Сетевая ошибка - не удалось получить ответ сервера.",
              "OK", null, 0);
        }
        else {
          MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
              "Сетевая ошибка <br/>" + Integer.toString(result.statusCode) + ".",
              "OK", null, 0);
        }
      } 
      else isError = false;
      switch (type)
      {
        case 1: // key request
          if(!isError) ApiClient.parseKeyResponse(result.body);
          UploadQueue.releaseId(result.taskId);
          MainCanvas.instance.handleResult(result.taskId, isError, null, result.requestType);
          break;
        case 2: // token request
          // A reply that arrived intact can still be a failed login, and parseTokenResponse's true
          // then marks the result as an error.
          if(!isError) isError = ApiClient.parseTokenResponse(result.body);
          UploadQueue.releaseId(result.taskId);
          MainCanvas.instance.handleResult(result.taskId, isError, null, result.requestType);
          break;
        case 3: // photo upload
          UploadQueue.releaseId(result.taskId);
          MainCanvas.instance.handleResult(result.taskId, isError, result.body, result.requestType);
          // requestStartupIfEmpty is called only after a successful upload, and only once
          // handleResult has run.
          if(!isError) MainCanvas.requestStartupIfEmpty();
          break;
        case 4: // startup info
          UploadQueue.releaseId(result.taskId);
          MainCanvas.instance.handleResult(result.taskId, isError, result.body, result.requestType);
          break;
      }
    }
  }
