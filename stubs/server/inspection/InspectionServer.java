/*
 * Stand-in replacement of the inspection server, which can't be had, for local runs and tests.
 * It answers the /jsp/tablet/*.jsp endpoints the app calls, from the data files below and from
 * the uploads it received; nothing else.
 *
 * Run (from the repo root):   java stubs/server/inspection/InspectionServer.java [port] [dataDir]
 *   port defaults to 8080, dataDir to stubs/server/data (relative to the current directory).
 * In tests:   InspectionServer s = InspectionServer.start(0); ... s.port() ... s.received(name) ...
 *             s.stop();
 *
 * Data files (in dataDir, UTF-8): one record a line, fields separated by a TAB; lines starting
 * with '#' and blank lines are skipped; missing trailing fields are taken as "". Each record is
 * sent as it is, fields joined by U+25CF, records by U+25C8.
 *   versions.txt            CommonDataSync: 7 fields (0 code, 2 VIN model, 3 port, 5 aged sheet,
 *                           6 battery sheet versions; 1 and 4 unused)
 *   defects.txt             CommonCodeSync_Def: DEFECT_CD DEFECT_NM P_DEFECT_CD SECT REF_TXT REF_DEF_CD
 *   aged_vin_models.txt     AgedVinModelSync, and
 *   battery_vin_models.txt  BatteryVinModelSync: VIN_MODEL MODEL_ID MODEL_CD MODEL_NM COMP_CD
 *                           SHEET_CD PIO_YN MAINTENANCE_DAY
 *   ports.txt               CommonPortSync: PORT_ID PORT_NM
 *   aged_sheet.txt          AgedMaintSheetSync, and
 *   battery_sheet.txt       BatteryMaintSheetSync: MODEL_ID ITEM_CD ITEM_NM CHECK_CD CHECK_NM
 *                           VIEW_TYPE CHECK_TYPE PHOTO_YN REQ_YN FOLD_YN DELAER SHEET_CD COMP_CD
 *                           MODEL_YEAR ODR MAINTENANCE_DAY
 *   aged_vehicles.txt       model search by VIN, and
 *   battery_vehicles.txt    the same for batteries: VIN MODEL_ID MODEL_YEAR DEALER FREE_TEXT
 *
 * Replies: status + "|" + payload + "\n" (100 data, 200 none, 300 a complete sheet exists);
 * ServerTime.jsp replies the bare yyyyMMddHHmmss. Uploaded photos are stored in a temp folder
 * (uploadDir()), made at start and removed by stop().
 */
package inspection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class InspectionServer {

    static final String REC = "\u25c8";   // record separator
    static final String FLD = "\u25cf";   // field separator
    static final String PREFIX = "/jsp/tablet/";
    static final List<String> SAVES = List.of("SaveAgedInspectSheetPhoto_Partial", "SaveAgedInspectSheetPhoto_Cmple",
            "SaveBatteryInspectSheetPhoto_Partial", "SaveBatteryInspectSheetPhoto_Cmple");

    private final HttpServer http;
    private final Path dataDir;
    private final Path uploadDir;
    /** endpoint name (without .jsp) -> the save requests received, oldest first */
    private final Map<String, List<Map<String, String>>> uploads = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        InspectionServer s = start(port, data);
        System.out.println("Inspection server stand-in on http://localhost:" + s.port()
                + PREFIX + " (data " + data.toAbsolutePath() + ", uploads " + s.uploadDir() + ")");
    }

    /** Starts on localhost with the data in stubs/server/data; port 0 takes a free port. */
    public static InspectionServer start(int port) throws IOException {
        return start(port, Path.of("stubs/server/data"));
    }

    public static InspectionServer start(int port, Path dataDir) throws IOException {
        return new InspectionServer(port, dataDir);
    }

    private InspectionServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        // fail at start, not at the first request, when a data file is missing or malformed
        for (String f : new String[] {"versions", "defects", "aged_vin_models", "battery_vin_models",
                "ports", "aged_sheet", "battery_sheet", "aged_vehicles", "battery_vehicles"}) {
            table(f);
        }
        this.uploadDir = Files.createTempDirectory("inspection-uploads");
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PREFIX, this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Folder where the uploaded files are stored. */
    public Path uploadDir() {
        return uploadDir;
    }

    public void stop() {
        http.stop(0);
        try (Stream<Path> s = Files.walk(uploadDir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // leave the temp folder
        }
    }

    /**
     * The save requests received at an endpoint (e.g. "SaveAgedInspectSheetPhoto_Partial"), oldest
     * first: ms_string, de_cnt, de_string, ichk_cnt, ichk_string, port_cd ("" when not sent) and
     * files (the received file names joined by ";").
     */
    public List<Map<String, String>> received(String endpointName) {
        String name = endpointName.endsWith(".jsp") ? endpointName.substring(0, endpointName.length() - 4) : endpointName;
        synchronized (uploads) {
            return new ArrayList<>(uploads.getOrDefault(name, Collections.emptyList()));
        }
    }

    // ---------------------------------------------------------------- requests

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        int code = 200;
        String path = ex.getRequestURI().getPath();
        String name = path.substring(PREFIX.length());
        name = name.endsWith(".jsp") ? name.substring(0, name.length() - 4) : name;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = SAVES.contains(name)
                    ? save(name, ex, body)
                    : answer(name, form(ex.getRequestURI().getRawQuery(), body).getOrDefault("up_string", ""));
            if (reply == null) {
                code = 404;
                reply = "unknown endpoint " + path + "\n";
            }
        } catch (RuntimeException e) {
            code = 500;
            reply = "error " + e + "\n";
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + code + " "
                + (reply.length() > 60 ? reply.substring(0, 60) + "..." : reply.trim()));
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Replies of the form endpoints; null for an unknown name. */
    private String answer(String name, String up) {
        switch (name) {
            case "ServerTime":
                return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            case "CommonDataSync":
                List<String[]> v = table("versions");
                return data(v.isEmpty() ? v : v.subList(0, 1));
            case "CommonCodeSync_Def":
                return data(table("defects"));
            case "AgedVinModelSync":
                return data(table("aged_vin_models"));
            case "BatteryVinModelSync":
                return data(table("battery_vin_models"));
            case "CommonPortSync":
                return data(table("ports"));
            case "AgedMaintSheetSync":
                return data(table("aged_sheet"));
            case "BatteryMaintSheetSync":
                return data(table("battery_sheet"));
            case "AgedMaintModelSearch_Color_Partial":
                return modelSearch("aged", up);
            case "BatteryMaintModelSearch_Color_Partial":
                return modelSearch("battery", up);
            case "AgedMaintExistVinSearch":
                return existSearch("Aged", up);
            case "BatteryMaintExistVinSearch":
                return existSearch("Battery", up);
            case "AgedMaintPartialSearch":
                return partialSearch("Aged", up);
            case "BatteryMaintPartialSearch":
                return partialSearch("Battery", up);
            default:
                return null;
        }
    }

    /** The vehicle of the VIN joined with its VIN model: 10 fields, or 200. */
    private String modelSearch(String type, String vin) {
        vin = vin.trim();
        for (String[] car : table(type + "_vehicles")) {
            if (!car[0].equalsIgnoreCase(vin)) {
                continue;
            }
            String[] model = null;
            for (String[] m : table(type + "_vin_models")) {
                if (m[1].equals(car[1]) && (model == null || vin.toUpperCase().startsWith(m[0]))) {
                    model = m;
                }
            }
            if (model == null) {
                break;
            }
            // MODEL_ID, MODEL_NM, MODEL_YEAR, SHEET_CD, DEALER, COMP_CD, MODEL_CD, FREE_TEXT, PIO_YN, MAINTENANCE_DAY
            List<String[]> one = new ArrayList<>();
            one.add(new String[] {model[1], model[3], car[2], model[5], car[3], model[4], model[2], car[4], model[6], model[7]});
            return data(one);
        }
        return "200|\n";
    }

    /** 300 when a complete sheet of that VIN and maintenance day was received, else 200. */
    private String existSearch(String type, String up) {
        return lastSave("Save" + type + "InspectSheetPhoto_Cmple", up) != null ? "300|\n" : "200|\n";
    }

    /** The detail rows of the latest partial save of that VIN and day, with names and photo paths. */
    private String partialSearch(String type, String up) {
        Map<String, String> save = lastSave("Save" + type + "InspectSheetPhoto_Partial", up);
        if (save == null) {
            return "200|\n";
        }
        Map<String, String> names = new HashMap<>();
        for (String[] d : table("defects")) {
            names.put(d[0], d[1]);
        }
        String[] files = save.get("files").isEmpty() ? new String[0] : save.get("files").split(";");
        List<String[]> rows = new ArrayList<>();
        for (String[] de : records(save.get("de_string"))) {
            if (de.length < 13) {
                continue;
            }
            String item = de[2];
            List<String> paths = new ArrayList<>();
            for (String f : files) {
                if (f.contains("_" + item + "_")) {
                    paths.add("/photos/" + f);
                }
            }
            rows.add(new String[] {item, de[9], String.join(";", paths), de[10], de[11], de[12],
                    names.getOrDefault(de[9], ""), names.getOrDefault(de[10], ""),
                    names.getOrDefault(de[11], ""), names.getOrDefault(de[12], "")});
        }
        return data(rows);
    }

    /** The latest save at that endpoint whose VIN (ms field 0) and day (ms field 14) match up_string. */
    private Map<String, String> lastSave(String endpoint, String up) {
        String[] key = up.split(FLD, -1);
        String vin = key[0].trim();
        String day = key.length > 1 ? key[1].trim() : "";
        List<Map<String, String>> saves = received(endpoint);
        for (int i = saves.size() - 1; i >= 0; i--) {
            List<String[]> ms = records(saves.get(i).get("ms_string"));
            if (!ms.isEmpty() && ms.get(0).length > 14
                    && ms.get(0)[0].trim().equalsIgnoreCase(vin) && ms.get(0)[14].trim().equals(day)) {
                return saves.get(i);
            }
        }
        return null;
    }

    /** A save: multipart text fields and files; the files go to uploadDir. */
    private String save(String name, HttpExchange ex, byte[] body) throws IOException {
        Map<String, String> rec = new LinkedHashMap<>();
        for (String f : new String[] {"ms_string", "de_cnt", "de_string", "ichk_cnt", "ichk_string"}) {
            rec.put(f, "");
        }
        rec.put("port_cd", form(ex.getRequestURI().getRawQuery(), new byte[0]).getOrDefault("port_cd", ""));
        List<String> files = new ArrayList<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.toLowerCase().startsWith("multipart/form-data") || !b.find()) {
            return "200|\n";
        }
        for (Part p : multipart(body, b.group(1))) {
            if (p.fileName == null) {
                rec.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            } else if (!p.fileName.isEmpty()) {
                String fn = p.fileName.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
                if (fn.isEmpty() || fn.startsWith(".")) {
                    fn = "file" + files.size() + fn;
                }
                Files.write(uploadDir.resolve(fn), p.data);
                files.add(fn);
            }
        }
        rec.put("files", String.join(";", files));
        synchronized (uploads) {
            uploads.computeIfAbsent(name, k -> new ArrayList<>()).add(Collections.unmodifiableMap(rec));
        }
        return "100|OK\n";
    }

    // ---------------------------------------------------------------- parsing

    static final class Part {
        String name = "";
        String fileName;   // null for a text field
        byte[] data;
    }

    /** Splits a multipart/form-data body on its boundary. */
    static List<Part> multipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = {'\r', '\n', '\r', '\n'};
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;   // closing delimiter
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, crlf2, start);
            if (headEnd < 0 || headEnd > next) {
                at = next;
                continue;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next;
            if (dataEnd - 2 >= headEnd + 4 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
                dataEnd -= 2;
            }
            Part p = new Part();
            Matcher m = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head);
            if (m.find()) {
                p.name = m.group(1);
            }
            m = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (m.find()) {
                p.fileName = m.group(1);
            }
            p.data = Arrays.copyOfRange(body, headEnd + 4, dataEnd);
            parts.add(p);
            at = next;
        }
        return parts;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Form fields of the query string and a urlencoded body (UTF-8). */
    static Map<String, String> form(String query, byte[] body) {
        Map<String, String> m = new HashMap<>();
        for (String s : new String[] {query, new String(body, StandardCharsets.UTF_8)}) {
            if (s == null || s.isEmpty()) {
                continue;
            }
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                m.put(k.trim(), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** A wire string split into records (U+25C8) and fields (U+25CF); empty records dropped. */
    static List<String[]> records(String s) {
        List<String[]> out = new ArrayList<>();
        for (String r : (s == null ? "" : s).split(REC)) {
            if (!r.trim().isEmpty()) {
                out.add(r.split(FLD, -1));
            }
        }
        return out;
    }

    /** "100|" + records + "\n", or "200|\n" when there are none. */
    static String data(List<String[]> rows) {
        if (rows.isEmpty()) {
            return "200|\n";
        }
        List<String> recs = new ArrayList<>();
        for (String[] r : rows) {
            recs.add(String.join(FLD, r));
        }
        return "100|" + String.join(REC, recs) + "\n";
    }

    private static final Map<String, Integer> WIDTH = Map.of("versions", 7, "defects", 6,
            "aged_vin_models", 8, "battery_vin_models", 8, "ports", 2, "aged_sheet", 16,
            "battery_sheet", 16, "aged_vehicles", 5, "battery_vehicles", 5);

    /** A data file read afresh: tab-separated records, padded with "" to the table's width. */
    private List<String[]> table(String name) {
        Path file = dataDir.resolve(name + ".txt");
        int width = WIDTH.get(name);
        List<String[]> rows = new ArrayList<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file.toAbsolutePath() + ": " + e, e);
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).replace("\r", "");
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            if (f.length > width || line.contains(REC) || line.contains(FLD)) {
                throw new IllegalStateException(file + ":" + (i + 1) + ": more than " + width + " fields or a separator");
            }
            String[] row = Arrays.copyOf(f, width);
            Arrays.fill(row, f.length, width, "");
            rows.add(row);
        }
        return rows;
    }
}
