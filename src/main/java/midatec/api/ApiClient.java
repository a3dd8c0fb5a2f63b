/*
 * Builds and starts the uploader's HTTP calls and parses their XML replies; the calls fetch
 * startup info, fetch an RSA key, get a login token and upload a photo. Each request method starts
 * an HttpTask on a new thread with a ResultHandler of the same type number. When it starts a task,
 * it returns the task's hash code as the request id. Login needs a fixed order: requestKey's reply
 * fills the static key and request-id fields through parseKeyResponse, and requestToken then
 * RSA-encrypts the escaped credentials with that key. The parse helpers turn any parser error into
 * END_DOCUMENT so their loops just end, and failures are reported as alerts.
 */
package midatec.api;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

import midatec.CachedFile;
import midatec.MainCanvas;
import midatec.PhotoEntry;
import midatec.PhotoStore;
import midatec.RsaCipher;
import midatec.UploadQueue;
import midatec.UploadStrings;
import midatec.MidaTec;
import midatec.ui.AlertDialog;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class ApiClient implements UploadStrings
  {
    private static String postUrl = "http://upload.example:8000/post/";
    private static String keyUrl = "https://auth.example/rsa/key/";
    private static String tokenUrl = "https://auth.example/rsa/token/";
        
    private static String startupUrl = "http://photos.example/startup/?app_version=";
    private static String platformParam = "&app_platform=";

    // kXML2's lenient mode, in which the replies are read
    private static final String RELAXED = "http://xmlpull.org/v1/doc/features.html#relaxed";
    
    /**
     * Set by parseKeyResponse from the key reply and read by buildCredentials when the token
     * request is built.
     */
    private static String keyModulus;
    private static String keyExponent;
    private static String requestId;
    
    /**
     * Fetches startup info as a type 4 GET; the URL ends in
     * "?app_version=101&app_platform=midp2hs".
     */
    public static int requestStartup()
    {
      HttpTask task;
      String url = startupUrl+"101"+platformParam+"midp2hs";
      RequestParams params = new RequestParams();
      task = new HttpTask("GET", url, false, params, 4, new ResultHandler(4));
      new Thread(task).start();
      return task.hashCode();
    }
    
    /**
     * Reads a startup reply into a StartupInfo: it takes the version attributes and text from app,
     * the text from uuid, and id, url and text from news, while changelog text is read and
     * dropped. A null reply returns null with no alert. If the parser can't be opened or any step
     * throws, an alert is shown and null is returned; a non-numeric news id, for example, makes
     * parseInt throw.
     */
    public static StartupInfo parseStartup(byte[] response)
    {
      XmlPullParser xpp = null;
      StartupInfo info = null;
      if (response != null)
      {
        try {
          if(null == (xpp = openXmlParser(response))){
            MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
                "Произошла внутренняя ошибка сервиса. Повторите попытку позже.",
                "OK", null, 0);
            return null;
          }

          info = new StartupInfo();

          // readTagName moves to the next start tag at any depth, while nextChildName yields start
          // tags until the end tag of the named parent. The inner loop therefore ends at the
          // startup end tag and the outer loop resumes.
          for (String nextTag = readTagName(xpp); nextTag != null; nextTag = readTagName(xpp))
          {
            if(nextTag.compareTo("startup") == 0)
            {
              for (String subTag = nextChildName(nextTag, xpp); subTag != null; subTag = nextChildName(nextTag, xpp))
              {
                if (subTag.compareTo("app") == 0) {
                  int count = xpp.getAttributeCount();
                  for (int i = 0; i < count; i++) {
                    if(xpp.getAttributeName(i).compareTo("cur_app_version") == 0)
                      info.currentVersion = xpp.getAttributeValue(i);
                    else if (xpp.getAttributeName(i).compareTo("min_app_version") == 0)
                      info.minVersion = xpp.getAttributeValue(i);
                  }
                  // Attributes must be read before this call, because the getAttribute methods
                  // only answer while the parser sits on the start tag and readText moves it on.
                  info.appInfo = readText(xpp);
                }
                else if (subTag.compareTo("changelog") == 0) {
                  readText(xpp);
                }
                else if (subTag.compareTo("uuid") == 0) {
                  info.uuid = readText(xpp);
                }
                else if (subTag.compareTo("news") == 0) {
                  int count = xpp.getAttributeCount();
                  for (int i = 0; i < count; i++) {
                    if(xpp.getAttributeName(i).compareTo("id") == 0)
                      info.newsId = Integer.parseInt(xpp.getAttributeValue(i));
                    else if (xpp.getAttributeName(i).compareTo("url") == 0)
                      info.newsUrl = xpp.getAttributeValue(i);
                  }
                  info.newsInfo = readText(xpp);
                }
              }
            }
          }
        }
        catch (Exception ex) {
          MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
              "При авторизации произошла внутренняя ошибка сервиса. Повторите попытку позже."
              + ex.toString(),
              "OK", null, 0);
          return null;
        }
      }

      return info;
    }
    
    /**
     * Cancels a request by its id; the id is released from UploadQueue and true returned only when
     * HttpTask reports the cancel succeeded.
     */
    public static boolean finishRequest(int requestId)
    {
      if(HttpTask.cancelRequest(requestId)){
        UploadQueue.releaseId(requestId);
        return true;
      }
      return false;
    }
    /**
     * Stores the key and request id from the key reply. Anything before the first "<?xml" is cut
     * off, so parsing starts at the XML declaration; a null reply becomes an empty string.
     */
    protected static void parseKeyResponse(byte[] response)
    {
      String temp = response == null ? "" : new String(response);
      int foundAt = temp.indexOf("<?xml");
      response = foundAt < 0 ? temp.getBytes() : temp.substring(foundAt).getBytes();

      if(response == null){
        MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
            "Произошла внутренняя ошибка сервиса. Повторите попытку позже.",
            "OK", null, 0);
        return;
      }

      try
      {
        XmlPullParser xpp = new KXmlParser();
        xpp.setFeature(RELAXED, true);
        InputStreamReader isr = new InputStreamReader(
            new ByteArrayInputStream(response));
        xpp.setInput(isr);
        int eventType = xpp.next();

        // Walks every event, passing over the response wrapper and reading only key and request_id
        // start tags, wherever they are nested.
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
          if (eventType == XmlPullParser.START_TAG &&
              xpp.getName().compareTo("response") != 0){
            if(xpp.getName().compareTo("key") == 0)
            {
              // The key text has the form modulus#exponent, so "A1#B2" gives modulus "A1" and
              // exponent "B2". Without a '#', indexOf returns -1, substring throws, and the outer
              // catch shows an alert.
              String key = xpp.nextText();
              int index = key.indexOf('#');
              keyModulus = key.substring(0, index);
              keyExponent = key.substring(index+1, key.length());
            }
            else if(xpp.getName().compareTo("request_id") == 0)
            {
              requestId = xpp.nextText();
            }
          }
          // A read error here ends the loop and keeps whatever was already stored, without an
          // alert.
          try{
            eventType = xpp.next();
          }
          catch(Exception ex){
            eventType = XmlPullParser.END_DOCUMENT;
          }
        }

      }

      catch (Exception ex) {
        MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
            "При авторизации произошла внутренняя ошибка сервиса. Повторите попытку позже."
            + ex.toString(),
            "OK", null, 0);
        return;
      }
      return;
    }

    /**
     * Parses the token reply, storing the token as the session key and any error code in
     * loginErrorCode. Returns true when login failed, which ResultHandler uses as its error flag.
     * A null reply skips parsing, leaves the code at -1 and returns false.
     */
    protected static boolean parseTokenResponse(byte[] response)
    {
      // Reset first so that a code left from an earlier attempt can't mark this reply as failed.
      MidaTec.loginErrorCode = -1;
      XmlPullParser xpp = null;

      if(response != null){
        try {
          if(null == (xpp = openXmlParser(response))){
            MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
                "Произошла внутренняя ошибка сервиса. Повторите попытку позже.",
                "OK", null, 0);
            return true;
          }

          for (String nextTag = readTagName(xpp); nextTag != null; nextTag = readTagName(xpp))
            if(nextTag.compareTo("response") == 0)
              for (String subTag = nextChildName(nextTag, xpp); subTag != null; subTag = nextChildName(nextTag, xpp))
                if (subTag.compareTo("token") == 0) {
                  MidaTec.sessionKey = readText(xpp);
                }
                else if (subTag.compareTo("error") == 0) {
                  int count = xpp.getAttributeCount();
                  for (int i = 0; i < count; i++) {
                    // retry_time is skipped, while code and error_code both set the login error,
                    // with the later one in the element winning. A non-numeric value throws and
                    // ends in the catch alert.
                    if(xpp.getAttributeName(i).compareTo("retry_time") != 0)
                      if(xpp.getAttributeName(i).compareTo("code") == 0)
                        MidaTec.loginErrorCode = Integer.parseInt(xpp.getAttributeValue(i));
                      else if (xpp.getAttributeName(i).compareTo("error_code") == 0)
                        MidaTec.loginErrorCode = Integer.parseInt(xpp.getAttributeValue(i));
                  }
                  readText(xpp);
                }


        }
        catch (Exception ex) {
          MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
              "При авторизации произошла внутренняя ошибка сервиса. Повторите попытку позже."
              + ex.toString(),
              "OK", null, 0);
          return true;
        }
      }
      // Any error element carrying a code, such as code="2", moves loginErrorCode off -1 and
      // brings up the login-and-password alert.
      if (MidaTec.loginErrorCode != -1) {
        MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
                      "Пожалуйста, проверьте логин и пароль и повторите попытку.",
                      "OK", null, 0);
        return true;
      }
      return false;
    }

    /**
     * Advances to the next start tag at any depth and returns its name, or null at the end of the
     * document or on a read error.
     */
    private static String readTagName(XmlPullParser xpp){
      String result = null;
      int event = nextEventType(xpp);
      while(event != XmlPullParser.END_DOCUMENT)
      {
        if(event == XmlPullParser.START_TAG){
          result = xpp.getName();
          break;
        }
        event = nextEventType(xpp);
      }
      return result;
    }

    /**
     * Advances to the next text event and returns its content, or null if the document ends first.
     */
    private static String readText(XmlPullParser xpp){
      String result = null;
      int event = nextEventType(xpp);
      while(event != XmlPullParser.END_DOCUMENT)
      {
        if(event == XmlPullParser.TEXT){
          result = xpp.getText();
          break;
        }
        event = nextEventType(xpp);
      }
      return result;
    }

    /**
     * Fallback for when windows-1251 is unsupported. Bytes 0 to 127 map straight to chars, bytes
     * -88 and -72 get fixed code points, and any other negative byte b becomes ((b & 0x7F) - 0x30)
     * | 0x0400. For example, byte -64 (0xC0) gives 0x40 - 0x30 = 0x10, and then 0x0410.
     */
    private static String decodeCp1251(byte [] source){

      char[] result = new char[source.length];
      
      for(int i=0; i<source.length; i++){
        if(source[i] < 0){
          if(source[i] == -88){
            result[i] = 0x0401;
          } else 
          if(source[i] == -72){
            result[i] = 0x0451;
          } else {
            result[i] = (char)(((source[i]&0x7F) - 0x30) | 0x0400);  
          }       
        } else {
          result[i] = (char)source[i];
        }
      }
      
      return new String(result);
    }
    
    /**
     * Opens a relaxed kXML parser that reads the bytes as windows-1251, returning null on any
     * failure. If that charset is unsupported, decodeCp1251 converts the bytes and they are reread
     * as UTF-8.
     */
    private static XmlPullParser openXmlParser(byte[] data){
      
      XmlPullParser result = null;
      
      try {
        result = new KXmlParser();
      } catch (Exception e) {
        return null;
      }
      
      InputStreamReader isr = null;
      try {
        isr = new InputStreamReader(new ByteArrayInputStream(data), "windows-1251");
      } catch(UnsupportedEncodingException ex){
        try {
          isr = new InputStreamReader(new ByteArrayInputStream(decodeCp1251(data).getBytes("UTF-8")), "UTF-8");
        } catch (Exception e1) {
          return null;
        }
      } catch (Exception e) {
        return null;
      }
     
      try {
        result.setFeature(RELAXED, true);
        result.setInput(isr);
      } catch (Exception e) {
        return null;
      }
      
      return result;
    }
    
    /**
     * Wraps xpp.next() so that callers can loop until END_DOCUMENT without try blocks of their
     * own.
     */
    private static int nextEventType(XmlPullParser xpp) 
    {
      int result = -1;
      try{
        result = xpp.next();
      }
      catch(Exception ex){
        // a reply the parser cannot read ends the loops that wait for it
        result = XmlPullParser.END_DOCUMENT;
      }
      return result;
    }

    /**
     * Like readTagName, but returns null once it reaches the end tag named root, so it yields only
     * start tags inside that element. Depth is not tracked, so deeper start tags are returned as
     * well.
     */
    private static String nextChildName(String root, XmlPullParser xpp) 
    {
      String result = null;
      int nextEvent = nextEventType(xpp);
      while (nextEvent != XmlPullParser.END_DOCUMENT)
      {
        if (nextEvent == XmlPullParser.START_TAG)
        {
          result = xpp.getName();
          break;
        }
        else if(nextEvent == XmlPullParser.END_TAG){
          // End tags of any other element are passed over.
          if(xpp.getName().compareTo(root) == 0) break;
        }
        nextEvent = nextEventType(xpp);
      }
      return result;
    }
    
    /**
     * First login step: a type 1 GET whose reply fills keyModulus, keyExponent and requestId
     * through parseKeyResponse.
     */
    public static int requestKey()
    {
      HttpTask task;
      String url = keyUrl;
      RequestParams params = new RequestParams();
      task = new HttpTask("GET", url, false, params, 1, new ResultHandler(1));
      new Thread(task).start();
      return task.hashCode();
    }
    
    /**
     * Second login step. It must follow a completed requestKey; otherwise buildCredentials reads
     * null key fields and a null requestId.
     */
    public static int requestToken()
    {
      HttpTask task;
      String url = tokenUrl;
      RequestParams params = null;
      params = buildCredentials(MidaTec.login, MidaTec.password, requestId);
      task = new HttpTask("POST", url, false, params, 2, new ResultHandler(2));
      new Thread(task).start();
      return task.hashCode();
    }
    
    /**
     * Sends one photo as a type 3 POST with the file and its form fields. If the file can't be
     * loaded or doesn't exist, it shows an alert, reports the entry's hash to handleResult as a
     * failed upload and returns -1 without starting a task.
     */
    public static int uploadPhoto(PhotoEntry entry)
    {
      HttpTask task;
      String url = postUrl;
      RequestParams params = null;

      // An empty tag string falls back to MidaTec.defaultTags.
      String tags = (!entry.tags.equals("")) ? entry.tags : MidaTec.defaultTags;
      
      CachedFile file = PhotoStore.loadPhoto(entry.filePath, entry.name, true);
      
      if( file != null && file.exists()){
        
        // The blog-sharing flag is sent as "1" or "0".
        String strYaru = (entry.shareToBlog) ? "1" : "0";
        
        params = new RequestParams();
        
        params.formParts.addElement(new FormPart("image", entry.name, file));
        
        params.formParts.addElement(new FormPart("token", MidaTec.sessionKey));
        
        params.formParts.addElement(new FormPart("tags", tags));
        
        params.formParts.addElement(new FormPart("title", entry.title));
        
        params.formParts.addElement(new FormPart("yaru", strYaru));
        
        params.formParts.addElement(new FormPart("app_version", "j2me"));
        
        params.formParts.addElement(new FormPart("access_type", entry.access));    
        
        task = new HttpTask("POST", url, true, params, 3, new ResultHandler(3));
        // The task gets the entry's hash, the same value the failure path below passes to
        // handleResult.
        task.setHashCode(entry.hashCode());
        new Thread(task).start();
        return task.hashCode();
      }
      
      AlertDialog alert = null;
      // A null file means PhotoStore could not reach the file system. A file that is gone instead
      // gets a yes/no dialog asking whether to drop the entry, and pendingHash records which entry
      // that dialog is about.
      if(null == file){
         alert = new AlertDialog(MainCanvas.display, entry.name,
             "<b>Ошибка!</b><br/>Доступ к файловой системе запрещен.",
             "OK", null, MainCanvas.instance, 12);
      }
      else if( !file.exists()){
         MainCanvas.pendingHash = entry.hashCode();
         alert = new AlertDialog(MainCanvas.display, entry.name,
            "<b>Ошибка!</b><br/>Фотография не найдена, удалить из списка загрузок?",
            "Да", "Нет", MainCanvas.instance, 16);
      }
      if(alert != null) alert.show();
      MainCanvas.instance.handleResult(entry.hashCode(), true, null, 3);
      return -1;
    }

    /**
     * Builds the login form from a credentials element holding the escaped login and password.
     * That element is RSA-encrypted with the stored key and Base64-encoded, and the request id is
     * added as a second part.
     */
    private static RequestParams buildCredentials(
            String userLogin, String userPassword, String reqId)
    {
      RequestParams params = new RequestParams();
      String credentials = "<credentials login=\""
          + escapeXml(userLogin) + "\" password=\"" + escapeXml(userPassword) + "\"/>";
      // Rejoins the stored parts as modulus#exponent; a null field is appended as the text "null".
      String key = new StringBuffer().append(keyModulus).append("#").
                                          append(keyExponent).toString();
      String rsaEncoded = "";
      RsaCipher cipher = new RsaCipher();
      // If setting the key or encrypting throws, the exception is dropped and rsaEncoded stays
      // empty, but the form is still built and returned.
      try
      {
        cipher.setKey(key);
        rsaEncoded = Base64.getEncoder().encodeToString(cipher.encrypt(credentials));
      } 
      catch (Exception e) { }

       params.formParts.addElement(new FormPart("credentials", rsaEncoded));
       params.formParts.addElement(new FormPart("request_id", reqId));

       return params;
   }

    // Escapes characters that would break an XML attribute value
    private static String escapeXml(String value)
    {
      // Null passes through unchanged; a"b&c becomes a&quot;b&amp;c, so a quote in the password
      // can't end the attribute early.
      if (value == null) return null;
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < value.length(); i++) {
        char ch = value.charAt(i);
        switch (ch) {
          case '&': sb.append("&amp;"); break;
          case '<': sb.append("&lt;"); break;
          case '>': sb.append("&gt;"); break;
          case '"': sb.append("&quot;"); break;
          default: sb.append(ch);
        }
      }
      return sb.toString();
    }
 }
