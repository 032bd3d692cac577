package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** MIME types for the extensions that a page's file input may list in its accept attribute. */
public final class MimeTypes {
    /** Extension, lower case and without the dot, to its MIME type. */
    public static final Map<String, String> extensionMimeTypes = new HashMap<>();

    static {
        extensionMimeTypes.put("jpg", "image/jpeg");
        extensionMimeTypes.put("jpeg", "image/jpeg");
        extensionMimeTypes.put("png", "image/png");
        extensionMimeTypes.put("gif", "image/gif");
        extensionMimeTypes.put("webp", "image/webp");
        extensionMimeTypes.put("heic", "image/heic");
        extensionMimeTypes.put("bmp", "image/bmp");
        extensionMimeTypes.put("svg", "image/svg+xml");
        extensionMimeTypes.put("pdf", "application/pdf");
        extensionMimeTypes.put("txt", "text/plain");
        extensionMimeTypes.put("csv", "text/csv");
        extensionMimeTypes.put("json", "application/json");
        extensionMimeTypes.put("xml", "text/xml");
        extensionMimeTypes.put("zip", "application/zip");
        extensionMimeTypes.put("doc", "application/msword");
        extensionMimeTypes.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        extensionMimeTypes.put("xls", "application/vnd.ms-excel");
        extensionMimeTypes.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        extensionMimeTypes.put("odt", "application/vnd.oasis.opendocument.text");
        extensionMimeTypes.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
    }

    private MimeTypes() {}

    /** True when the types take images: any image type, image/*, or any file at all. */
    public static boolean acceptsImages(final Collection<String> types) {
        for (final String type : types) {
            if (type.startsWith("image/") || type.equals("*/*")) {
                return true;
            }
        }
        return false;
    }
}
