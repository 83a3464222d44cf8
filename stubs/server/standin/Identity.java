// Part of the API stand-in (see ApiServer): proof of identity. Api_IDInstructions opens a one-off
// upload session and answers its page's URL; the page (a plain stand-in of an ID-checking
// provider's, served here on the API's host) takes the document's number and a photo of it by a
// multipart form POST, keeps them, marks the user's ID on file, and then navigates to its
// completed URL. The link a real server would also e-mail is printed.
package standin;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Identity {

    /** A document received through the upload page. */
    public static class Document {
        public String type, fileName, contentType;
        public int size;
    }

    private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
    private static final Pattern CONTENT_TYPE = Pattern.compile("(?i)content-type: *([^\\r\\n]+)");

    private final String pageUrl, completedUrl;
    private final Map<String, Accounts.Account> sessions = new HashMap<>();
    public final Map<Integer, List<Document>> documents = new HashMap<>();

    Identity(ApiServer server) {
        URI api = URI.create(server.strings.get("ApiUrl"));
        String pages = api.getScheme() + "://" + api.getRawAuthority() + "/pages/";
        pageUrl = pages + "id_upload";
        completedUrl = pages + "id_upload_complete";

        server.Route("POST", "Api_IDInstructions", true, call -> {
            if (call.user.user.get("hasID").getAsBoolean()) {
                return ApiServer.Message("Your ID is already on file. There is nothing more to upload.");
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, call.user);
            String url = pageUrl + "?session=" + session;
            server.Send(call.user.Get("email"), "upload a photo of your passport, ID card or driving licence at " + url);
            return ApiServer.Message(url);
        });
        server.RouteUrl(pageUrl, call -> sessions.containsKey(Session(call)) ? Form(call, "") : Expired());
        server.RouteUrl("POST", pageUrl, this::Upload);
        server.RouteUrl(pages + "id_documents", call -> Html("Which documents can I use?",
                "<p>A valid passport, national ID card or driving licence, with your photo, name and date of birth clearly readable.</p>"));
        server.RouteUrl(completedUrl, call -> Html("Thank you", "<p>We have received your ID. You can return to the app.</p>"));
    }

    private static String Session(ApiServer.Call call) {
        return call.query.startsWith("session=") ? call.query.substring(8) : "";
    }

    private Object Upload(ApiServer.Call call) {
        Accounts.Account account = sessions.get(Session(call));
        if (account == null) {
            return Expired();
        }
        String contentType = call.headers.getOrDefault("content-type", "");
        int b = contentType.indexOf("boundary=");
        Map<String, String> fields = new HashMap<>();
        Document document = null;
        for (String part : b < 0 ? new String[0] : call.raw.split("--" + Pattern.quote(contentType.substring(b + 9).replace("\"", "")))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = DISPOSITION.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(split + 4).replaceFirst("\r\n$", "");
            if (name.group(2) == null) {
                fields.put(name.group(1), content);
            } else if (!content.isEmpty()) {
                Matcher type = CONTENT_TYPE.matcher(part.substring(0, split));
                document = new Document();
                document.fileName = name.group(2);
                document.contentType = type.find() ? type.group(1).trim() : "";
                document.size = content.length();
            }
        }
        String number = fields.getOrDefault("number", "").trim();
        if (number.isEmpty()) {
            return Form(call, "Please enter the number of your document.");
        }
        if (document == null) {
            return Form(call, "Please choose a photo of your ID.");
        }
        if (!document.contentType.startsWith("image/")) {
            return Form(call, "Please upload a photo (JPEG or PNG) of your ID.");
        }
        document.type = fields.getOrDefault("type", "");
        documents.computeIfAbsent(account.ID(), id -> new ArrayList<>()).add(document);
        account.user.addProperty("hasID", true);
        account.user.addProperty("idNumber", number);
        sessions.remove(Session(call));
        return "<html><body><p>Uploaded.</p><script>window.location.replace('" + completedUrl + "');</script></body></html>";
    }

    private String Form(ApiServer.Call call, String error) {
        return Html("Upload your ID", (error.isEmpty() ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" enctype=\"multipart/form-data\" action=\"id_upload?" + call.query + "\">"
                + "<select name=\"type\"><option value=\"passport\">Passport</option><option value=\"idcard\">National ID card</option>"
                + "<option value=\"licence\">Driving licence</option></select><input name=\"number\" placeholder=\"Document number\">"
                + "<input type=\"file\" name=\"document\" accept=\"image/*\"><button type=\"submit\">Upload</button></form>"
                + "<p><a href=\"id_documents\">Which documents can I use?</a></p>");
    }

    private static String Expired() {
        return Html("Link expired", "<p>This upload link has expired. Please ask for a new one in the app.</p>");
    }

    private static String Html(String title, String body) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }
}
