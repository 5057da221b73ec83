import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Rewrites the res/ of unpacked AARs (made for aapt2) into what Debian's aapt (v1) accepts.
 * Run as a single-file program: java src/build/FixAarRes.java target/aars API framework-attrs.txt
 * (API = the API level of the framework aapt links against, framework-attrs.txt = its android:attr names).
 * Each AAR folder is done once (stamp file .aapt1-fixed).
 *  - values: <id name="x"/>                  -> <item type="id" name="x"/>
 *  - values: <attr name="android:x" format=".."/> inside declare-styleable -> drop format
 *            (aapt v1 takes it as a second definition of the framework attr)
 *  - values: <macro name="m">?attr/a</macro> -> removed; every @macro/m in that AAR -> ?attr/a
 *  - values: <dimen name="x">30%</dimen>    -> <item name="x" type="dimen" format="fraction">30%</item>
 *  - other xml: "@id/x" -> "@+id/x" (aapt2 takes ids defined later in the file or elsewhere)
 * Only for a framework older than the AARs' resources (e.g. Debian's framework-res.apk, API 29):
 *  - res/*-vNN/ with NN > API deleted;
 *  - android:X unknown to the framework: in a declare-styleable -> local attr android_X (R keeps the
 *    field Styleable_android_X that library code reads; hasValue() is then false); as a style item or
 *    an XML attribute -> dropped.
 */
public class FixAarRes {
    static final Pattern ID = Pattern.compile("<id(\\s+name=\"[^\"]+\")\\s*(/>|>\\s*</id>)");
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\b[^>]*\\bname=\"android:[^\"]*\"[^>]*>");
    static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
    static final Pattern MACRO = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    static final Pattern FRACTION_DIMEN =
            Pattern.compile("<dimen(\\s+name=\"[^\"]+\")\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");
    static final Pattern ID_REF = Pattern.compile("\"@id/");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(-|$)");
    static final Pattern ANDROID_NAME = Pattern.compile("android:([A-Za-z0-9_]+)");
    static int api = Integer.MAX_VALUE;
    static Set<String> frameworkAttrs;

    public static void main(String[] args) throws IOException {
        if (args.length > 2) {
            api = Integer.parseInt(args[1]);
            frameworkAttrs = new HashSet<>(Files.readAllLines(Paths.get(args[2])));
        }
        int done = 0;
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Paths.get(args[0]))) {
            for (Path aar : aars) {
                Path res = aar.resolve("res"), stamp = aar.resolve(".aapt1-fixed");
                if (!Files.isDirectory(res) || Files.exists(stamp)) continue;  // no res/, or done before
                fix(res);
                Files.createFile(stamp);
                done++;
            }
        }
        System.out.println("FixAarRes: rewrote res/ of " + done + " AAR(s)");
    }

    static void fix(Path res) throws IOException {
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res)) {
            for (Path dir : dirs) {
                Matcher v = VERSION_QUALIFIER.matcher(dir.getFileName().toString());
                if (v.find() && Integer.parseInt(v.group(1)) > api) deleteTree(dir);
            }
        }
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Map<String, String> macros = new HashMap<>();
        Map<Path, String> text = new LinkedHashMap<>();
        for (Path p : xmls) {
            String t = Files.readString(p, StandardCharsets.UTF_8), o = t;
            if (p.getParent().getFileName().toString().startsWith("values")) {
                t = ID.matcher(t).replaceAll("<item type=\"id\"$1/>");
                t = FRACTION_DIMEN.matcher(t).replaceAll("<item$1 type=\"dimen\" format=\"fraction\">$2</item>");
                t = replace(ANDROID_ATTR, t, tag -> FORMAT.matcher(tag).replaceAll(""));
                if (frameworkAttrs != null) {
                    t = replace(ANDROID_ATTR, t, tag -> known(tag) ? tag : tag.replace("android:", "android_")
                            .replaceFirst("\\s*/?>$", " format=\"" + ANY_FORMAT + "\"$0"));
                    t = replace(STYLE_ITEM, t, item -> known(item) ? item : "");
                }
                Matcher m = MACRO.matcher(t);
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
                t = MACRO.matcher(t).replaceAll("");
            } else {
                t = ID_REF.matcher(t).replaceAll("\"@+id/");
                if (frameworkAttrs != null) t = replace(XML_ATTR, t, a -> known(a) ? a : "");
            }
            text.put(p, t);
            if (!t.equals(o)) Files.writeString(p, t, StandardCharsets.UTF_8);
        }
        if (macros.isEmpty()) return;
        for (Map.Entry<Path, String> e : text.entrySet()) {
            String t = e.getValue(), o = t;
            for (int i = 0; i < 5 && t.contains("@macro/"); i++) {  // macros may name macros
                t = replace(MACRO_REF, t, ref -> macros.getOrDefault(ref.substring(7), ref));
            }
            if (!t.equals(o)) Files.writeString(e.getKey(), t, StandardCharsets.UTF_8);
        }
    }

    static final Pattern STYLE_ITEM = Pattern.compile("<item\\s+name=\"android:[A-Za-z0-9_]+\"[^>]*>[^<]*</item>");
    static final Pattern XML_ATTR = Pattern.compile("\\sandroid:[A-Za-z0-9_]+=\"[^\"]*\"");

    static final String ANY_FORMAT = "reference|string|integer|boolean|color|float|dimension|fraction";

    static boolean known(String s) {
        Matcher m = ANDROID_NAME.matcher(s);
        return !m.find() || frameworkAttrs.contains(m.group(1));
    }

    static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static String replace(Pattern p, String s, java.util.function.Function<String, String> f) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m.group())));
        m.appendTail(sb);
        return sb.toString();
    }
}
